/*
 * Runs a background thread that polls the system clipboard and saves each new image to a numbered
 * PNG or JPEG file. startSave starts the thread, and run keeps looping until stopSave clears
 * saving. The loop sleeps sleepTime when the clipboard holds no image and waitTime when the image
 * matches the last one saved or the write fails. oldImage is static, so every instance compares
 * against the same last-saved image.
 */
package jp.quadevex.akjrcp.imageedit.clipboard;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoClipboardSave extends Thread {
	public static Log log = LogFactory.getLog(AutoClipboardSave.class);
	public static final String IMAGE_JPEG = "jpg"; 
	public static final String IMAGE_PNG = "png";
	private String fileType = IMAGE_PNG;
	private String prefix="";
	int count = 1;
	int figure = 4;
	private int waitTime = 250;
	private int sleepTime = 100;
	private static BufferedImage oldImage = null;
	private String saveDirectory = System.getProperty("user.home")+"/"+"My Documents/";
	private boolean saving;
	/**
	 * Thread.start may be called only once per Thread object, so saving again after stopSave needs
	 * a new instance.
	 */
	public void startSave(){
		if (!saving){
			log.info("start");
			saving = true;
			start();
		}
	}
	public void stopSave(){
		log.info("stop");
		saving = false;
	}
	/**
	 * With prefix "cap", figure 4 and count 1, this tries cap0001.png, then cap0002.png while
	 * names already exist; count ends one past the number returned.
	 */
	private File nextFile(){
		File file = null;
		do{
			String filename = saveDirectory + prefix+toCounter(count)+"."+fileType;
			file =  new File(filename);
			count++;
		}while(file.exists());
		return file;
	}
	public void run(){
		log.info("run");	
		while(saving){
			BufferedImage img = ClipboardUtil.getClipboard();
			if (img != null){
				// If the write fails, the counter is restored to this value so the number is
				// reused on the next attempt.
				int lastCount = count;
				try {
					if (oldImage == null || !ClipboardUtil.isSameImage(oldImage,img)){
						File file = nextFile();
						log.info("save:"+file);
						if (fileType.equals(IMAGE_PNG)){
							ImageIO.write(img, "png", file);
						}else if (fileType.equals(IMAGE_JPEG)){
							ImageIO.write(img, "jpeg", file);						
						};
						oldImage = img;
					}
					else{
						try {
							Thread.sleep(waitTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					count = lastCount;
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else{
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
	 * Left-pads the number with zeros to figure digits; longer numbers are kept whole, e.g. 12345
	 * with figure 4 stays 12345.
	 */
	private String toCounter(int count){
		String counter = count+"";
		while(counter.length() < figure){
			counter = "0"+counter;
		}
		return counter;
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
