/*
 * Gives the engine one shared SystemEnvironment through a static accessor. Through it comes one
 * ImageCasher, which decodes image files with ImageIO and keeps them by path so each file is read
 * once.
 */
package jp.quadevex.akjrcp.text_douga;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Shared objects of the engine: the cache of decoded images. */
public class SystemEnvironment {
	public static Log log = LogFactory.getLog(SystemEnvironment.class);
	private static SystemEnvironment systemEnvironment = new SystemEnvironment();
	private ImageCasher imageCasher = new ImageCasher();

	public static SystemEnvironment getSystemEnvironment() {
		return systemEnvironment;
	}

	public ImageCasher getImageCasher() {
		return imageCasher;
	}

	/** Decodes each image path once; null when the file can't be read. */
	public static class ImageCasher {
		private Map<String, BufferedImage> images = new HashMap<String, BufferedImage>();

		/**
		 * Synchronized so two threads asking for the same path decode and store it only once. A
		 * null result (unreadable or unsupported file) is not stored, so that path is read again
		 * on each call.
		 */
		public synchronized BufferedImage loadImage(String path) {
			BufferedImage img = images.get(path);
			if (img == null) {
				try {
					img = ImageIO.read(new File(path));
				} catch (IOException e) {
					log.warn("load faild:" + path, e);
				}
				if (img != null) {
					images.put(path, img);
				}
			}
			return img;
		}
	}
}
