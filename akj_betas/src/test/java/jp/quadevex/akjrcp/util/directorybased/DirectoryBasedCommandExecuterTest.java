/*
 * Runs the directory-based executer end to end with real external programs. Each test gives the
 * Executer subclass a Chain lambda, and toCommand hands back the commands that lambda builds for
 * one input and output pair. The executer picks the output path: an export tree, the input's own
 * folder, a backup of an older output, or a ".new" name when the output would replace the input.
 * The tests then check the files the chain leaves behind, and the counters and messages that
 * Executer and Listener recorded. bitmap writes the shared test image.
 */
package jp.quadevex.akjrcp.util.directorybased;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Chains of real programs (Debian's mkbitmap, potrace, cp) run through the executer.
 */
public class DirectoryBasedCommandExecuterTest {
	/**
	 * A fresh folder for each test; intermediate .pbm and .ps temp files are created inside it so
	 * they go away with it.
	 */
	@TempDir
	File dir;

	/** the chain the test executer builds for one file */
	interface Chain {
		/**
		 * Declared to throw so lambdas can call File.createTempFile directly.
		 */
		DirectoryBasedCommand[] toCommand(File in, File out) throws IOException;
	}

	/**
	 * Records what the base class reports through its hooks: processReturnValue keeps the last
	 * exit code and inFinallyAction counts the per-file cleanups; the before and after hooks do
	 * nothing.
	 */
	static class Executer extends DirectoryBasedCommandExecuter {
		Chain chain;
		int finallyCount;
		/**
		 * Starts at -1 so a test can tell whether processReturnValue was ever called.
		 */
		int lastReturn = -1;

		protected DirectoryBasedCommand[] toCommand(File in, File out) {
			try {
				return chain.toCommand(in, out);
			} catch (IOException e) {
				// A failing chain builder yields null rather than propagating the IOException.
				return null;
			}
		}
		protected void beforeExecuteCommand(DirectoryBasedCommand c) {}
		protected void afterExecuteCommand(DirectoryBasedCommand c) {}
		protected void processReturnValue(int r) { lastReturn = r; }
		protected void inFinallyAction(File in, File out) { finallyCount++; }
	}

	/**
	 * Collects the printed process lines, the last failure message and the number of finished
	 * files. askOverwrite always answers false, which is what makes a repeated run report
	 * ERROR_DONT_OVERWRITE.
	 */
	static class Listener implements DirectryBasedExecuterListener {
		StringBuffer lines = new StringBuffer();
		String failed;
		int ended;
		public void beforeConvert() {}
		public void afterConvert() {}
		public void startConvert(File f) {}
		public void endConvert(File f) { ended++; }
		public void faildConvert(File f, String m) { failed = m; }
		public void printProcess(String l) { lines.append(l); }
		public boolean askOverwrite(File f) { return false; }
	}

	/** 64x48 white with a black box at x 8-23, y 8-19 (upper left) */
	File bitmap(File parent) throws IOException {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 64, 48);
		g.setColor(Color.BLACK);
		g.fillRect(8, 8, 16, 12);
		// mkdirs lets a nested parent such as in/sub exist before ImageIO writes into it.
		parent.mkdirs();
		File f = new File(parent, "a.bmp");
		ImageIO.write(img, "bmp", f);
		return f;
	}

	@Test
	void mkbitmapChainIntoExportDirMirrorsTree() throws Exception {
		File in = new File(dir, "in");
		// The input tree is in/sub/a.bmp. With an export folder, the output keeps this path under
		// the top-level input name, giving export/in/sub/a.png.
		bitmap(new File(in, "sub"));
		File export = new File(dir, "export");
		Executer ex = new Executer();
		ex.chain = (input, output) -> {
			// mkbitmap writes a PBM into a temp file, and PbmToImageCommand turns it into the png
			// at the path the executer chose; -s 1 keeps the 64-pixel width asserted below.
			File pbm = File.createTempFile("tmp", ".pbm", dir);
			return new DirectoryBasedCommand[] {
					new DirectoryBasedRuntimeCommand("mkbitmap", new String[] { "mkbitmap", "-n", "-s", "1", "-o",
							pbm.getAbsolutePath(), input.getAbsolutePath() }),
					new PbmToImageCommand(pbm, output, "png") };
		};
		Listener l = new Listener();
		SimpleProcessPrinter printer = new SimpleProcessPrinter();
		ex.setExecuteListener(l);
		ex.setProcessPrinter(printer);
		// Replaces the .bmp extension, so a.bmp becomes a.png.
		ex.setOutputExtension("png");
		ex.setExportDir(export.getAbsolutePath());
		ex.execute(new File[] { in });

		File out = new File(export, "in/sub/a.png");
		BufferedImage img = ImageIO.read(out);
		assertEquals(64, img.getWidth());
		// (15,13) lies inside the black box and (50,40) outside it; the mask drops the alpha byte.
		assertEquals(0x000000, img.getRGB(15, 13) & 0xffffff);
		assertEquals(0xffffff, img.getRGB(50, 40) & 0xffffff);
		assertEquals(1, l.ended);
		assertEquals(1, ex.finallyCount);
		// Each runtime command is logged with its name in brackets before its arguments, and the
		// listener receives the same lines through printProcess.
		assertTrue(printer.getLog().contains("[mkbitmap] mkbitmap -n"), printer.getLog());
		assertTrue(l.lines.toString().contains("[mkbitmap]"));

		// a second run must not overwrite without the listener's consent
		ex.execute(new File[] { in });
		assertEquals(DirectryBasedExecuterListener.ERROR_DONT_OVERWRITE, l.failed);
	}

	@Test
	void potracePostScriptRenderedOverBackground() throws Exception {
		// The bitmap sits directly in dir, so with setSameDirectory the output is dir/a.png.
		File bmp = bitmap(dir);
		Executer ex = new Executer();
		ex.chain = (input, output) -> {
			File ps = File.createTempFile("tmp", ".ps", dir);
			PostScriptToImageCommand render = new PostScriptToImageCommand(ps, output, "png");
			// Red background, with traced lines drawn at half opacity over it.
			render.setBackgroundColor(0xff0000);
			render.setLineTransparent(0.5f);
			render.setWidth(64);
			render.setHeight(48);
			// potrace sizes the page to 64x48 points with no margin, so the PostScript coordinates
			// line up with the 64x48 render size set above.
			return new DirectoryBasedCommand[] {
					new DirectoryBasedRuntimeCommand("potrace", new String[] { "potrace", "-c", "-b", "postscript", "-P",
							"64x48pt", "-M", "0", "-o", ps.getAbsolutePath(), input.getAbsolutePath() }),
					render };
		};
		ex.setOutputExtension("png");
		ex.setSameDirectory(true);
		ex.execute(new File[] { bmp });
		// lastReturn moved from -1 to 0, so processReturnValue ran and reported success.
		assertEquals(0, ex.lastReturn);
		BufferedImage img = ImageIO.read(new File(dir, "a.png"));
		// half-transparent black lines over red, only inside the traced box (upper left)
		assertEquals(0x80, img.getRGB(15, 13) >> 16 & 0xff, 1);
		// Green and blue stay 0 because neither black nor red has any there; red ends up at half,
		// 0x80 within 1.
		assertEquals(0, img.getRGB(15, 13) & 0xffff);
		assertEquals(0xff0000, img.getRGB(50, 40) & 0xffffff);
		// Same x as the box but below it, so only background shows.
		assertEquals(0xff0000, img.getRGB(15, 40) & 0xffffff);
	}

	@Test
	void renameChainBesideInputWithBackupAndSameName() throws Exception {
		File txt = new File(dir, "a.txt");
		java.nio.file.Files.writeString(txt.toPath(), "one");
		Executer ex = new Executer();
		ex.chain = (input, output) -> {
			// A fixed name rather than a temp file; RenameCommand moves it away each run, which
			// the check for no leftover tmp.bin confirms.
			File tmp = new File(dir, "tmp.bin");
			return new DirectoryBasedCommand[] {
					new DirectoryBasedRuntimeCommand("cp", new String[] { "cp", input.getAbsolutePath(), tmp.getAbsolutePath() }),
					new RenameCommand(tmp, output) };
		};
		ex.setSameDirectory(true);
		ex.setBackup(true);
		ex.setOutputExtension("dat");
		ex.execute(new File[] { txt });
		java.nio.file.Files.writeString(txt.toPath(), "two");
		// a.dat now exists, and with backup on the earlier "one" copy is kept as
		// a.backup(0001).dat while the new content takes a.dat.
		ex.execute(new File[] { txt });
		assertEquals("two", java.nio.file.Files.readString(new File(dir, "a.dat").toPath()));
		assertEquals("one", java.nio.file.Files.readString(new File(dir, "a.backup(0001).dat").toPath()));
		assertFalse(new File(dir, "tmp.bin").exists());

		// output named like the input: written as a ".new" file, the input is kept
		ex.setOutputExtension("txt");
		ex.execute(new File[] { txt });
		assertEquals("two", java.nio.file.Files.readString(txt.toPath()));
		assertEquals("two", java.nio.file.Files.readString(new File(dir, "a.new(0001).txt").toPath()));
	}
}
