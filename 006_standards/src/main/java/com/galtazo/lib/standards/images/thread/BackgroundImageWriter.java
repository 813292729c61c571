/*
 * Saves one image to a file and then tells each registered listener which file it was. The
 * constructor fixes the file and the image, and listeners should be added before run is called.
 * run picks PNG or JPEG from the file name through ImageUtils and works on the calling thread,
 * since the class starts no thread of its own. After run the image field is null.
 */
package com.galtazo.lib.standards.images.thread;

import com.galtazo.lib.standards.images.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BackgroundImageWriter  {

	
	public static Log log=LogFactory.getLog(BackgroundImageWriter.class);
	
private	File outputFile;
private	BufferedImage image;
	
	private List<BackgroundImageWriteListener> listeners=new ArrayList<BackgroundImageWriteListener>();
	
	public BackgroundImageWriter(File outputFile, BufferedImage image) {
		super();
		this.outputFile = outputFile;
		this.image = image;
	}

	public void addBackgroundImageWriteListener(BackgroundImageWriteListener listener){
		listeners.add(listener);
	}
	
	public void removeBackgroundImageWriteListener(BackgroundImageWriteListener listener){
		listeners.remove(listener);
	}
	
	
	public void run() {
		try {
			// A name matching neither format writes nothing, yet the listeners below are still
			// notified.
			if(ImageUtils.isPngFile(outputFile.getName())){
				ImageIO.write(image, "png", outputFile);
			}else if(ImageUtils.isJpegFile(outputFile.getName())){
				ImageIO.write(image, "jpeg", outputFile);
			}
		} catch (IOException e) {
			// Write failures are only logged, and listeners still run because they receive the
			// path, not a success flag.
			log.warn(e.getMessage());
		}
		// Listeners are called in the order they were added, on the same thread as run.
		Iterator<BackgroundImageWriteListener> iter=listeners.iterator();
		while(iter.hasNext()){
			BackgroundImageWriteListener listener=iter.next();
			listener.imageSaved(outputFile);
		}
		//release the image once it has been written
		image=null;
	}
	
	
	

}
