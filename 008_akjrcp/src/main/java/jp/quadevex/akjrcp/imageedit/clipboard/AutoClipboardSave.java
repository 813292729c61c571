/*
 * Polls the system clipboard in a background loop and saves each image found there to a new
 * numbered file. startSave sets the saving flag and starts this thread, and run keeps polling
 * until stopSave clears the flag. Between empty polls the loop sleeps sleepTime milliseconds. Each
 * image gets its name from nextFile and is written by its own ImageSaver thread, so slow writes do
 * not hold up polling.
 */
package jp.quadevex.akjrcp.imageedit.clipboard;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoClipboardSave extends Thread {
	public static Log log = LogFactory.getLog(AutoClipboardSave.class);


	public static final String IMAGE_JPEG = "jpg";
	public static final String IMAGE_PNG = "png";
	
	private String fileType = IMAGE_PNG;
	private String prefix = "";


	/**
	 * Next counter to try, which only grows.
	 */
	int count = 1;

	/**
	 * Minimum number of digits in the counter part of a file name.
	 */
	int figure = 4;
	private int waitTime = 50;
	private int sleepTime= 100;
	private static int [] oldPixels;
	
	private String saveDirectory = System.getProperty("user.home")+"/"+"My Documents/";

	private boolean saving;

	private List imageReferenceList = new ArrayList();
	
	public void startSave()
	{
		// Starts the thread only while not already saving.
		if(!saving){
		log.info("start");
		saving = true;
		this.start();
		}
	}
	
	public void stopSave()
	{
		log.info("stop");
		saving = false;
	}
	
	/**
	 * Example: with prefix "cap", figure 4 and count 1 it tries "cap0001.png", and if that exists
	 * it tries "cap0002.png". Afterwards count is one past the number returned.
	 */
	private File nextFile()
	{
		File file = null;
		do{
			String fName = saveDirectory+prefix+toCounter(count)+"."+fileType;
			file = new File(fName);
			count++;
		}while(file.exists());
		return file;
	}


	public class ImageReference
	{
		private boolean availableDispose;
		private Image image;
		public boolean isAvailableDispose() {
			return availableDispose;
		}

		public void setAvailableDispose(boolean availableDispose) {
			this.availableDispose = availableDispose;
		}

		public Image getImage() {
			return image;
		}

		public void setImage(Image image) {
			this.image = image;
		}
		
	}

	/**
	 * Reads fileType when it runs, not when it is created, and writes nothing for a type other
	 * than png or jpg.
	 */
	public class ImageSaver extends Thread
	{
		private File outputFile;
		private BufferedImage image;
		public ImageSaver(File outputFile,BufferedImage image)
		{
			this.outputFile = outputFile;
			this.image = image;

		}
		public void run() {
			try {
				if(fileType.equals(IMAGE_PNG))
					ImageIO.write(image,"png",outputFile);
				else if(fileType.equals(IMAGE_JPEG)){
					ImageIO.write(image,"jpeg",outputFile);
				}
			} catch (IOException ee) {
				log.warn(ee.getMessage());
			}
			// Drops the image reference once the write has finished or failed.
			this.image = null;
		}

	}
	
	 public void run() {
		 log.info("run");
		 // The flag is checked once per pass, so stopSave takes effect only after the current poll
		 // or sleep.
		 while(saving){

		 BufferedImage img = ClipboardUtil.getClipboard();

		 if(img!=null)
		 {
			 // save, then clear the clipboard so the same image is not saved twice
			 File outFile = nextFile();
			 log.info("save:"+outFile);
			 ImageSaver saver = new ImageSaver(outFile,img);
			 saver.start();
			 StringSelection trns = new StringSelection("");
			 Toolkit.getDefaultToolkit().getSystemClipboard().setContents(trns, trns);
		 }
		 else{
			 try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		 }
		 }
		 log.info("done");
	 }

	public int getWaitTime() {
		return waitTime;
	}
	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}
	public String getSaveDirectory() {
		return saveDirectory;
	}
	public void setSaveDirectory(String baseDirectory) {
		this.saveDirectory = baseDirectory;
	}
	/**
	 * Left-pads with zeros up to figure digits: 7 with figure 4 gives "0007", and 12345 stays
	 * "12345".
	 */
	private String toCounter(int i)
	{
		String count = ""+i;
		while(count.length()<figure)
			count = "0"+count;
		return count;
			
	}
	public int getFigure() {
		return figure;
	}
	public void setFigure(int figure) {
		this.figure = figure;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public boolean isSaving() {
		return saving;
	}
	public void setSaving(boolean saving) {
		this.saving = saving;
	}
	public int getSleepTime() {
		return sleepTime;
	}
	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}
}
