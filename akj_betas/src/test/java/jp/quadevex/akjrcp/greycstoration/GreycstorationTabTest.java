/*
 * Runs the GREYCstoration tab on small noisy images made by ImageMagick's convert, with the tool
 * path set to the stubs script. setUp writes that path into a shared preference store and
 * constructs a plugin subclass whose store and process printer are overridden. The instance is not
 * kept. Each test builds a tab into a fresh folder, picks a mode by setting private buttons, calls
 * beforeConvert and then inconvert for each image, and checks output names and sheet sizes.
 */
package jp.quadevex.akjrcp.greycstoration;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GREYCstoration tab on the gmic stand-in (stubs/greycstoration).
 */
public class GreycstorationTabTest {
	/**
	 * The suffix for the default settings, inserted between the base name and the extension.
	 */
	static final String NAME = "_alpha(0.6)_sigma(1.1)_p(0.9)_a(0.15)_iter(1)_dt(40)";
	@TempDir
	static File dir;
	static PreferenceStore store = new PreferenceStore();
	static Shell shell;

	@BeforeAll
	static void setUp() {
		File stub = new File("../stubs/greycstoration");
		// Same fallback as elsewhere: ../stubs first, otherwise stubs under the working folder.
		store.setValue(GreycstorationPage.GREYCSTORATION_PATH, (stub.exists() ? stub : new File("stubs/greycstoration")).getAbsolutePath());
		new Akj_betasPlugin() {
			public IPreferenceStore getPreferenceStore() { return store; }
			public SimpleProcessPrinter getProcessPrinter() { return new SimpleProcessPrinter(); }
		};
		shell = new Shell(Display.getDefault());
	}

	static File image(String name) throws Exception {
		File f = new File(dir, name);
		// A 64x48 plasma with Gaussian noise added; convert picks the file format from the
		// extension.
		Process p = new ProcessBuilder("convert", "-size", "64x48", "plasma:fractal", "+noise", "Gaussian", f.getAbsolutePath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		return f;
	}

	static GreycstorationTabBuilder.GreycstorationTab tab() {
		CTabFolder folder = new CTabFolder(shell, 0);
		// No view part is passed.
		new GreycstorationTabBuilder().createTab(null, folder);
		return (GreycstorationTabBuilder.GreycstorationTab) folder.getItem(0).getControl();
	}

	/**
	 * Selects the named button and clears the other one of the pair, so only one mode is on:
	 * "beforeafter" clears changeButton, and any other name clears beforeafter.
	 */
	static void select(Object tab, String field) throws Exception {
		Field f = tab.getClass().getDeclaredField(field);
		f.setAccessible(true);
		((Button) f.get(tab)).setSelection(true);
		f = tab.getClass().getDeclaredField("beforeafter".equals(field) ? "changeButton" : "beforeafter");
		f.setAccessible(true);
		((Button) f.get(tab)).setSelection(false);
	}

	@Test
	void restoresTwoImagesWithBeforeAfterSheet() throws Exception {
		File png = image("a.png");
		File jpg = image("b.jpg");
		GreycstorationTabBuilder.GreycstorationTab tab = tab();
		assertTrue(tab.isCanConvert());
		select(tab, "beforeafter");
		tab.beforeConvert();
		tab.inconvert(png);
		tab.inconvert(jpg);
		// The restored PNG keeps the source width of 64.
		BufferedImage a = ImageIO.read(new File(dir, "a" + NAME + ".png"));
		assertEquals(64, a.getWidth());
		assertNotNull(ImageIO.read(new File(dir, "b" + NAME + ".jpg")));
		// source and result side by side: 10+64+10+64+10 wide
		BufferedImage sheet = ImageIO.read(new File(dir, "a_before_after.png"));
		assertEquals(158, sheet.getWidth());
		assertTrue(new File(dir, "b_before_after.png").exists());
	}

	@Test
	void changeValueSeriesStepsOneParameter() throws Exception {
		File png = image("c.png");
		GreycstorationTabBuilder.GreycstorationTab tab = tab();
		select(tab, "changeButton");
		tab.beforeConvert();
		tab.inconvert(png);
		// repeat 5, alpha +1.0 each time, all stacked in one sheet
		assertTrue(new File(dir, "c" + NAME + ".png").exists());
		// The fifth image has alpha raised four times by 1.0, from 0.6 to 4.6.
		assertTrue(new File(dir, "c_alpha(4.6)_sigma(1.1)_p(0.9)_a(0.15)_iter(1)_dt(40).png").exists());
		BufferedImage sheet = ImageIO.read(new File(dir, "c_repeat_alpha.png"));
		// Five 48-pixel images, four 20-pixel gaps and 40 more make 240 + 80 + 40 = 360.
		assertEquals(48 * 5 + 4 * 20 + 40, sheet.getHeight());
	}

	@Test
	void commandLineAndOutputName() {
		RestorationSetting s = new RestorationSetting("/usr/local/bin/greycstoration");
		assertEquals("x" + NAME + ".png", s.toFileName("x.png"));
		s.incrementValue("a", 0.9);
		assertEquals(1.0, s.getA());
		// Argument order: -restore and the input, the six parameters, -o and the output, then
		// -visu false.
		assertEquals("/usr/local/bin/greycstoration -restore /in.bmp -alpha 0.6 -sigma 1.1 -p 0.9 -a 1.0 -iter 1 -dt 40 -o /out.bmp -visu false",
				String.join(" ", s.toCommand(new File("/in.bmp"), new File("/out.bmp"))));
	}
}
