/*
 * Static helpers that create SWT images, either from a classpath resource on the current thread's
 * Display or from a file inside a plug-in given by its ID.
 */
package jp.quadevex.akjrcp.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ImageUtils {

	public static Image loadImage(Class cl,String resource)
	{
		Image ret = new Image(Display.getCurrent(),cl.getClassLoader().getResourceAsStream(resource));
		return ret;
	}
	
	public static Image loadImage(String pluginID,String name)
	{
		ImageDescriptor id = AbstractUIPlugin.imageDescriptorFromPlugin(pluginID, name);
		return id.createImage();
	}

}
