/*
 * Callback that receives the file a BackgroundImageWriter has just handled.
 */
package com.galtazo.lib.standards.images.thread;

import java.io.File;

public interface BackgroundImageWriteListener {
	public void imageSaved(File outputFile);
}
