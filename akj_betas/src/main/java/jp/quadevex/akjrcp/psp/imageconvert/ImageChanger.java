package jp.quadevex.akjrcp.psp.imageconvert;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Changes one image (a file or a zip entry, read from imageInput) into images for the PSP in
 * exportDir.
 */
public interface ImageChanger {
	public void changeImage(String imageFileName, InputStream imageInput, File exportDir) throws IOException;
}
