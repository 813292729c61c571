/*
 * Callback given each newly read image and its key before it is cached.
 */
package com.galtazo.lib.swt.images.cashe;

import org.eclipse.swt.graphics.Image;

public interface CachedImageListener {

	public void loaded(Image image,String key);
}
