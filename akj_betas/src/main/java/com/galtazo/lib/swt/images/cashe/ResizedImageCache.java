/*
 * Shrinks each image the cache loads so that it fits within width by height, keeping its aspect
 * ratio and never enlarging it; the source image is disposed and the smaller copy is returned.
 */
package com.galtazo.lib.swt.images.cashe;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * FileImageCache holding images shrunk to fit width x height, aspect kept.
 */
public class ResizedImageCache extends FileImageCache {
	private int width = 120;
	private int height = 90;

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	protected Image imageEffected(Image img, String key) {
		Rectangle r = img.getBounds();
		// The scale is the smaller fit ratio, capped at 1: a 240x120 image into 120x90 gives
		// min(0.5, 0.75) = 0.5, so 120x60.
		double scale = Math.min(1.0, Math.min((double) width / r.width, (double) height / r.height));
		int w = Math.max(1, (int) (r.width * scale));
		int h = Math.max(1, (int) (r.height * scale));
		Image resized = new Image(img.getDevice(), w, h);
		GC gc = new GC(resized);
		gc.setInterpolation(org.eclipse.swt.SWT.HIGH);
		gc.drawImage(img, 0, 0, r.width, r.height, 0, 0, w, h);
		gc.dispose();
		img.dispose();
		return resized;
	}
}
