/*
 * Makes a 120x80 picture with ImageMagick's convert, then runs PotraceExecuter with the system
 * potrace and mkbitmap to produce an SVG and a PNG in the source folder. It also checks the
 * argument lists that PotraceUtils and MkBitmapUtils build from a parameter set. Last, it checks
 * that named parameter sets survive GenericParametersFieldEditor.toStoreString followed by
 * GenericParametersTableViewer.loadList.
 */
package jp.quadevex.akjrcp.potrace;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.ui.GenericParameters;
import jp.quadevex.akjrcp.ui.GenericParametersFieldEditor;
import jp.quadevex.akjrcp.ui.GenericParametersTableViewer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The potrace tab's chain (PotraceTabBuilder.beforeConvert settings) with Debian's mkbitmap and potrace.
 */
public class PotraceTest {
	@TempDir
	File dir;

	/** the tab's built-in defaults (no saved set selected) */
	static GenericParameters defaults() {
		// One-letter keys become potrace flags and MKBITMAP_ keys become mkbitmap flags in the
		// expected command lines below. The _USE keys appear in neither command line.
		GenericParameters info = new GenericParameters();
		info.set("POTRACE_USE", "1");
		info.set("MKBITMAP_USE", "1");
		info.set("t", "2");
		info.set("a", "1");
		info.set("O", "0.2");
		info.set("u", "10");
		info.set("z", "minority");
		info.set("C", "#000000");
		info.set("MKBITMAP_t", "0.45");
		info.set("MKBITMAP_f", "4");
		info.set("MKBITMAP_s", "2");
		return info;
	}

	File image() throws Exception {
		File f = new File(dir, "pic.gif");
		// White background; a blue disc centred at 60,40 whose edge point 60,12 gives a radius of
		// 28; and a red square from 4,4 to 30,30. The test fails if convert exits non-zero.
		Process p = new ProcessBuilder("convert", "-size", "120x80", "xc:white", "-fill", "blue", "-draw", "circle 60,40 60,12",
				"-fill", "red", "-draw", "rectangle 4,4 30,30", f.getAbsolutePath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		return f;
	}

	PotraceExecuter executer(String ext, GenericParameters setting) {
		PotraceExecuter ex = new PotraceExecuter();
		ex.setPotracePath("/usr/bin/potrace");
		ex.setMkBitmapPath("/usr/bin/mkbitmap");
		ex.setOutputExtension(ext);
		ex.setGenericParameters(setting);
		// Output is written beside the input, so results are read from dir.
		ex.setSameDirectory(true);
		ex.setBackup(true);
		return ex;
	}

	@Test
	void tracesToSvgAndToPngOverTheSource() throws Exception {
		File in = image();
		GenericParameters setting = defaults();
		executer("svg", setting).execute(new File[] { in });
		String svg = new String(Files.readAllBytes(new File(dir, "pic.svg").toPath()));
		assertTrue(svg.contains("<path"), svg);

		// raster: potrace -> ps -> rendered over the source image with half transparent lines
		setting = defaults();
		setting.set("b", "postscript");
		setting.set("c", "1");
		PotraceExecuter ex = executer("png", setting);
		ex.setMixImage(true);
		ex.setLineTransparent(0.5f);
		ex.execute(new File[] { in });
		BufferedImage png = ImageIO.read(new File(dir, "pic.png"));
		assertEquals(120, png.getWidth());
		assertEquals(80, png.getHeight());
		// the red square of the source shows through, the traced lines darken the blue disc's edge
		int red = png.getRGB(17, 17);
		// 17,17 lies inside the red square, so its red channel must stay high and its blue channel
		// low.
		assertTrue((red >> 16 & 0xff) > 100 && (red & 0xff) < 80, Integer.toHexString(red));
		// 60,40 is the disc's centre and must not come out white.
		assertNotEquals(0xffffff, png.getRGB(60, 40) & 0xffffff);
	}

	@Test
	void commandLines() {
		GenericParameters p = defaults();
		p.set("b", "svg");
		// An empty value yields a bare flag: -n with no argument.
		p.set("n", "");
		// The expected order t a O u z n b C is not the order in which the keys were set, and
		// potrace receives neither the _USE keys nor the MKBITMAP_ keys.
		assertEquals("/usr/bin/potrace -t 2 -a 1 -O 0.2 -u 10 -z minority -n -b svg -C #000000 -o out.svg in.pbm",
				String.join(" ", PotraceUtils.toCommand("/usr/bin/potrace", p, "in.pbm", "out.svg")));
		// With f set to 0, the expected mkbitmap line drops -f and gains -n, and the empty g gives
		// a bare -g.
		p.set("MKBITMAP_f", "0");
		p.set("MKBITMAP_g", "");
		assertEquals("/usr/bin/mkbitmap -s 2 -n -t 0.45 -g -o out.pbm in.bmp",
				String.join(" ", MkBitmapUtils.toCommand("/usr/bin/mkbitmap", p, "in.bmp", "out.pbm")));
	}

	@Test
	void parameterSetsRoundTripThroughTheStore() {
		GenericParameters a = defaults();
		// A comma in the name and a newline in the comment exercise the escaping of the store
		// string.
		a.setName("line, art");
		a.setComment("two\nlines");
		GenericParameters b = new GenericParameters();
		b.set("POTRACE_USE", "1");
		b.setName("plain");
		String stored = GenericParametersFieldEditor.toStoreString(new GenericParameters[] { a, b });
		List<GenericParameters> list = GenericParametersTableViewer.loadList(stored);
		assertEquals(2, list.size());
		assertEquals("line, art", list.get(0).getName());
		assertEquals("two\nlines", list.get(0).getComment());
		assertEquals("0.45", list.get(0).getParameters().get("MKBITMAP_t"));
		assertEquals("plain", list.get(1).getName());
		// b never had MKBITMAP_USE, so loading must not fill it in from the other set.
		assertNull(list.get(1).getParameters().get("MKBITMAP_USE"));
	}
}
