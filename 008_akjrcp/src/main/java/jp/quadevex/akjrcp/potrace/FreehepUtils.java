/*
 * Renders the first page of a PostScript file onto a given Graphics2D. It wraps the graphics in a
 * FreeHepGraphicsDevice and runs the FreeHEP Processor at unit scale with no translation.
 */
package jp.quadevex.akjrcp.potrace;

import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;

import org.freehep.postscript.PSDebugger;
import org.freehep.postscript.PSInputFile;
import org.freehep.postscript.Processor;

public class FreehepUtils {

	
	public static void drawPostScript(final Graphics2D g, final int w, final int h, final File psFile) throws IOException {
		FreeHepGraphicsDevice device = new FreeHepGraphicsDevice(g, w, h);
		final int page = 1;
		double scale = 1.0;
		int tx = 0, ty = 0;
		final boolean debug = false;
		final Processor processor = new Processor(device, false);

		processor.setData(new PSInputFile(psFile.getAbsolutePath()));
		processor.setPageNo(page);
		processor.setScale(scale, scale);
		processor.setTranslation(tx, ty);

		// debug is a constant false, so processing always runs directly and the debugger frame is
		// never shown.
		if (debug) {
			final PSDebugger debugger = new PSDebugger();
			processor.attach(debugger);
			debugger.showInFrame();
			processor.reset();
		} else {
			processor.process();
		}
		
	}
}
