/*
 * Embeds a browser that opens YouTube, and after each completed navigation captures the browser's
 * visible area and saves it as a JPEG. changing only logs the target location; changed takes the
 * snapshot. debugArray echoes a string array both to stdout and to the plugin's process printer.
 */
package jp.quadevex.akjrcp.youtube;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class YoutubeViewer extends ViewPart {
	public static Log log = LogFactory.getLog(YoutubeViewer.class);

	public static final String ID = YoutubeViewer.class.getName();

	private Browser browser;

	public YoutubeViewer() {
	}



	public void createPartControl(Composite parent) {


		parent.setLayout(new FillLayout());
		browser = new Browser(parent, SWT.NONE);
		browser.setUrl("http://www.youtube.com");
		browser.addLocationListener(new LocationListener(){
			@Override
			public void changed(LocationEvent event) {
				new ImageCapture();

				System.out.println("changed:" + event.location);
				// The GC is created on the browser itself, so copyArea at (0,0) copies exactly the
				// browser's on-screen area into an image of the same size.
				GC gc = new GC(browser);
				Image image = new Image(PlatformUI.getWorkbench().getDisplay(),browser.getSize().x,browser.getSize().y);
				gc.copyArea(image,0,0);
				gc.dispose();

				ImageLoader loader = new ImageLoader();
				loader.data = new ImageData[]{image.getImageData()};
				// The Image is disposed as soon as its ImageData has been extracted, because the
				// loader works on the data alone and the Image holds a native resource.
				image.dispose();
				// Every navigation writes to this same file, so each new snapshot replaces the
				// previous one.
				loader.save("c:\\tmp\\t2.jpg",SWT.IMAGE_JPEG);
			}
			@Override
			public void changing(LocationEvent event) {
				System.out.println("changing:" + event.location);
			}

		});


	}

	public void setFocus() {
	}



	public void debugArray(String[] values){
		String value = "";
		for (int i = 0; i < values.length; i++) {
			// Each value is wrapped in quotes and followed by a space, so {"a", "b c"} prints as
			// "a" "b c" with a trailing space.
			value += "\"" + values[i] + "\" ";
		}
		System.out.println(value);
		Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(value + "\n");
	}






}
