/*
 * Polls the system clipboard on a background thread and writes each newly seen image to a numbered
 * PNG or JPEG file. startSave sets the saving flag and starts the polling thread. run then loops
 * while the flag holds, comparing each clipboard image's pixel samples with the last saved ones
 * through ClipboardUtil and handing changed images to a short-lived ImageSaver thread. stopSave
 * only clears the flag, so the loop ends after its current pass. File names are built from a
 * directory, a prefix and a zero-padded counter that nextFile advances.
 */
package jp.quadevex.akjrcp.imageedit.clipboard;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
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
	
	// ファイルタイプ
	private String fileType = IMAGE_PNG;
	
	// 出力ファイルのプレフィックス
	private String prefix = "";

	// 出力ファイルのカウンタ
	int count = 1;

	// 出力ファイルのカウンタのけた数
	int figure = 4;
	
	// 出力ファイルのあて先ベースディレクトリ
	private String saveDirectory = System.getProperty("user.home") + "/" + "My Documents/";
	
	// クリップボードの読み込み間隔
	private int sleepTime = 200;
	
	// 前回保存したイメージピクセルデータ
	private static int[] oldPixels = null;
	
	// 保存中フラッグ
	private boolean saving;
	
	// ポーリングを実行するスレッド
	private Thread worker = this;
	
	public void startSave() {
		if (!saving) {
			log.info("start");
			saving = true;
			// A Thread cannot be started twice, so once the loop has ended a new Thread wrapping
			// this Runnable takes over.
			if (worker.getState() == Thread.State.TERMINATED) {
				worker = new Thread(this);
			}
			// If the old loop is still alive, because it was stopped but has not yet rechecked its
			// flag, nothing is started here; it sees saving as true again and keeps running.
			if (worker.getState() == Thread.State.NEW) {
				worker.start();
			}
		}
	}
	
	public void stopSave() {
		log.info("stop");
		saving = false;
	}
	
	/**
	 * Advances count past every name that already exists and returns the first free one. With
	 * prefix "cap", figure 4 and count 7 it tries cap0007.png and leaves count at 8. The file is
	 * not created here, so only the counter keeps the name from being handed out twice.
	 */
	private File nextFile() {
		File file = null;
		do {
			String filename = saveDirectory + prefix + toCounter(count) + "." + fileType;
			file = new File(filename);
			count++;
		} while (file.exists());
		return file;
	}
	
	public class ImageReference {
		// 破棄可能かどうかのフラッグ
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
	
	public static class ImageSaver extends Thread {
		private File outputFile;
		private BufferedImage image;
		final AutoClipboardSave owner;
		public ImageSaver(AutoClipboardSave autoClipboardSave, File outputFile, BufferedImage image) {
			this.owner = autoClipboardSave;
			this.outputFile = outputFile;
			this.image = image;
		}
		
		/**
		 * Picks the encoder from the owner's fileType at the moment it runs; any value other than
		 * the two constants writes nothing. A failed write is only logged.
		 */
		public void run() {
			try {
				if (owner.fileType.equals(IMAGE_PNG)) {
					ImageIO.write(image, "png", outputFile);
				} else if (owner.fileType.equals(IMAGE_JPEG)) {
					ImageIO.write(image, "jpeg", outputFile);
				}
			} catch (IOException e) {
				log.warn(e.getMessage());
			}
			image = null;
		}
	}
	
	public void run() {
		log.info("run");
		// Every 50th poll that finds no image triggers a garbage collection, after which the count
		// starts again.
		int gcindex = 0;
		int gctarget = 50;
		while (saving) {
			long startime = System.currentTimeMillis();
			BufferedImage img = ClipboardUtil.getClipboard();
			if (img != null) {
				try {
					Raster newRaster = img.getRaster();
					// Holds every band of every pixel in one flat array of width x height x bands
					// samples, and is kept as the comparison key for the next poll.
					int[] newPixels = newRaster.getPixels(0, 0, newRaster.getWidth(), newRaster.getHeight(), (int[])null);
					if ((oldPixels == null) || !ClipboardUtil.isSameImage(oldPixels, newPixels)) {
						long checkend = System.currentTimeMillis();
						log.info("time:" + (checkend - startime));
						File file = nextFile();
						log.info("save:" + file);
						// Encoding runs on its own thread and no sleep follows a save, so polling
						// resumes at once.
						new ImageSaver(this, file, img).start();
						oldPixels = null;
						oldPixels = newPixels;
					} else {
						try {Thread.sleep(sleepTime);} catch (InterruptedException e) {e.printStackTrace();}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Forgetting the last image means the same picture is saved again if it is copied
				// after the clipboard held something else.
				oldPixels = null;
				try {
					gcindex++;
					if (gcindex == gctarget) {
						System.gc();
						gcindex = 0;
					}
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
	 * Left-pads with zeros to figure digits without truncating: with figure 4, 42 becomes 0042 and
	 * 12345 stays 12345.
	 */
	private String toCounter(int index) {
		String str = "" + index;
		while(str.length() < figure) str = "0" + str;
		return str;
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

	private int waitTime = 50;

	private List imageReferenceList = new ArrayList();

	public int getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}
}
