/*
 * Returns an image for a string key, which FileImageCache treats as a file path.
 */
package com.galtazo.lib.swt.images.cashe;

import org.eclipse.swt.graphics.Image;

public interface CachedImageLoader {
	public Image loadImage(String key);
}
