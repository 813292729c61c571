package jp.quadevex.akjrcp.util.directorybased;

import java.io.File;

/**
 * Greymap (mkbitmap -g) to png/jpg/bmp; the reader tells P4 from P5 by the header.
 */
public class PgmToImageCommand extends PbmToImageCommand {
	/**
	 * Adds nothing to its parent, so greymaps are read and written exactly as bitmaps are.
	 */
	public PgmToImageCommand(File input, File output, String extension) {
		super(input, output, extension);
	}
}
