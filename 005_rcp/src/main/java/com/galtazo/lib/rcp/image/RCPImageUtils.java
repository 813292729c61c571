/*
 * Loads an SWT Image from a path inside the named plug-in; the caller must dispose the returned
 * Image.
 */
package com.galtazo.lib.rcp.image;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class RCPImageUtils {
	public static Image loadImage(String pluginId,String path){
		return AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, path).createImage();
	}

}
