/*
 * Holds SWT images in memory as JPEG-encoded bytes keyed by a string id. putImage encodes an image
 * and stores it, replacing any earlier entry with the same id. getImage decodes a fresh Image on
 * every call.
 */
package jp.quadevex.akjrcp.imageedit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

public class BufferImageCasher {

	private Map map = new HashMap();

	
	public void clear() {
		map.clear();
	}
	
	public void putImage(Image img, String podId) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[]{img.getImageData()};
		// JPEG is lossy, so the image read back can differ from the one stored.
		loader.save(bout, SWT.IMAGE_JPEG);
		map.put(podId, bout.toByteArray());
	}
	
	/**
	 * 呼び出し元で、Image#disposeしてください
	 */
	public Image getImage(String podId) {
		Image ret = null;
		// An unknown id gives null.
		byte[] bs = (byte[])map.get(podId);
		if (bs != null) {
			// Each call builds a new Image from the bytes.
			ret = new Image(null, new ByteArrayInputStream(bs));
		}
		return ret;
	}
}
