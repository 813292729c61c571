/*
 * Turns a stream of integer lines into a series of greyscale GIF images, written as numbered files
 * in a directory or as entries in one zip archive. parse keeps a running negative sum of the input
 * and maps each sum to a 0..255 grey level. It collects imageWidth*height levels per image, can
 * whiten flat runs with NoiseRemover, lays the levels out column by column from the bottom up and
 * hands each frame to saveImage. Frame numbering, the zip stream and progress reporting are shared
 * state between parse and saveImage.
 */
package jp.quadevex.akjrcp.snack;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.zip.Deflater;

import jp.quadevex.akjrcp.ui.ProgressMonitor;

import org.apache.commons.collections.primitives.ArrayIntList;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * SpectrogramGifConverter.java
 * 
 * jp/quadevex/akjrcp/snack spectrogram の値から gif ファイルを生成する
 */
public class SpectrogramGifConverter  extends AbstractParser {
	private ProgressMonitor progressMonitor;
	/**
	 * parse checks for cancellation once every this many input values, not on each line.
	 */
	private int perMonitorCancel = 50;

	private int samplerate;
	private int height;
	private double permillisecond;
	private boolean removeNoise = true;
	
	private PaletteData paletteData;
	
	int imageWidth = 80;
	int imageIndex;
	public static Log log = LogFactory.getLog(SpectrogramGifConverter.class);

	private boolean zippedFile = false;
	private String exportPath;
	private ZipOutputStream zipout;
	/**
	 * Digit count for file labels, so the images sort in order.
	 */
	private int k = 5; // 連番長さ
	private SpectrogramListener spectrogramListener;

	ArrayIntList blist;
	NoiseRemover noiseRemover;
	
	/**
	 * Palette index i is grey (i,i,i), but index 0 is made white so padding and zero values become
	 * background; index 255 is also white.
	 */
	private SpectrogramGifConverter() {
		RGB[] graycolors = new RGB[256]; // palette
		for (int i=0;i<256;i++) {
			graycolors[i] = new RGB(i, i, i);
		}
		graycolors[0] = new RGB(255, 255, 255); // 0 is white
		
		paletteData = new PaletteData(graycolors);
	}
	
	
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public double getPermillisecond() {
		return permillisecond;
	}

	public void setPermillisecond(double permillisecond) {
		this.permillisecond = permillisecond;
	}

	public boolean isRemoveNoise() {
		return removeNoise;
	}

	public void setRemoveNoise(boolean removeNoise) {
		this.removeNoise = removeNoise;
	}

	public int getSamplerate() {
		return samplerate;
	}
	
	public void setSamplerate(int samplerate) {
		this.samplerate = samplerate;
	}
	
	/**
	 * Left-pads with zeros to k digits: 7 becomes "00007"; numbers already k digits or longer are
	 * returned unchanged.
	 */
	public String toLabel(int index) {
		String v = index + "";
		while(v.length() < k) {
			v = "0" + v;
		}
		return v;
	}
	
	/**
	 * @param d  0-180
	 * @return  0-255
	 */
	public static int toValue256(double d) {
		// Uses the absolute value, then scales the sine by 1.1 so values near 90 clip: 90 gives
		// 281.6, clamped to 255; 30 gives 0.55*256 = 140. An input in 0..180 gives a result in
		// 0..255.
		if (d < 0) d *= -1;
		double r = Math.toRadians(d);
		double v = Math.sin(r) * 1.1;
		return Math.min(255, (int)(v * 256.0));
	}
	
	
	public SpectrogramGifConverter(int samplerate, int height, double permillisecond) {
		this();
		this.samplerate = samplerate;
		this.height = height;
		this.permillisecond = permillisecond;
		init();
	}
	
	/**
	 * NoiseRemover copies height here, so after setHeight on an existing instance init must be
	 * called again for noise removal to use the new height.
	 */
	public void init() {
		noiseRemover = new NoiseRemover(height);
	}
	
	@Override
	public Object parse(Reader read) throws IOException {
		blist = new ArrayIntList();
		long spSize = 0;
		
		// Entry names are written in SJIS and stored without compression; the archive stays open
		// across saveImage calls and is closed after the last frame.
		if (zippedFile) {
			
			zipout = new ZipOutputStream(new File(exportPath));  
	        
			zipout.setEncoding("SJIS");
			zipout.setLevel(Deflater.NO_COMPRESSION);
	        
		}

		int index = 0;
		BufferedReader reader = new BufferedReader(read);
		String line;
		// Running value: each line is subtracted, so inputs 10, 5 give -10 then -15, and
		// toValue256 turns those into grey levels.
		int prev = 0;
		
		// Values per image, for example 80*16 = 1280; one column holds height values.
		int perpixel = imageWidth * height;
		ImageData imageData = new ImageData(imageWidth, height, 8, paletteData);
		while ((line = reader.readLine()) != null) {
			int v = Integer.parseInt(line);
			prev -= v;
			blist.add(toValue256(prev));
			
			if (progressMonitor != null) {
				if (index % perMonitorCancel == 0) {
					if (progressMonitor.isCanceled()) {
						log.trace("parse-canceled");
						reader.close();
						return null;
					}
				}
			}
			index++;
			spSize ++ ;
			
			// A full frame is flushed and the buffer restarted; imageData is reused, so each frame
			// overwrites every pixel of the last one.
			if (index == perpixel) {
				int[] rawint = blist.toArray();
				if (removeNoise) {
					noiseRemover.removeNoize(rawint);
				}
				for(int i=0;i < rawint.length;i++) {
					// 列ごとに下から上へ並べる
					imageData.setPixel(i/ height, height - 1 - (i % height), rawint[i]);
				}
				saveImage(imageData);
				index = 0;
				blist = new ArrayIntList();
			}
		}
		reader.close();
		
		// The last partial frame is padded with 0 (white) so pixels left from the previous frame
		// do not show through.
		if (blist.size() > 0) {
			int[] rawint = blist.toArray();
			if (removeNoise) {
				noiseRemover.removeNoize(rawint);
			}
			for(int i=0;i < perpixel;i++) {
				if (i < rawint.length) {
					imageData.setPixel(i/ height, height - 1 - (i % height), rawint[i]);
				} else {
					imageData.setPixel(i / height, height - 1 - (i % height), 0);
				}
			}
			saveImage(imageData);
		}

		// In zip mode the listener gets one call with the archive path, not one per image.
		if (zipout!=null) {
			zipout.close();
			zipout = null;
			if (spectrogramListener != null) {
				spectrogramListener.imageSaved(exportPath);
			}
		}	
		log.trace("spectrogram-length="+(spSize/512));
		if (spSize > 0) {
			// Result is the total value count divided by 512 with integer division, so 2047 values
			// give 3.
			return new Integer((int)(spSize/512));
		}
		return new Integer(0);
	}

	ImageLoader loader = new ImageLoader();
	
	/**
	 * Numbering comes from imageIndex, which parse never resets, so a second parse run continues
	 * the sequence. Each saved frame reports one unit of work.
	 */
	public void saveImage(ImageData imgData) {
		loader.data = new ImageData[] { imgData };
		
		String label = toLabel(imageIndex);

		if (!zippedFile) {
			String path = exportPath + File.separator + label + ".gif";
			loader.save(path, SWT.IMAGE_GIF);
			log.warn("gif-image-save:"+path);
			// spectrogramListener にパスを渡す
			if (spectrogramListener !=null) {
				spectrogramListener.imageSaved(path);
			}
		} else {
			ZipEntry entry = new ZipEntry(label + ".gif");
			
			try {
				// The GIF is encoded into memory first, then copied into the current zip entry in
				// one write.
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				BufferedOutputStream buffer = new BufferedOutputStream(bout,10 * 1024);
				log.info("createEntry:"+entry);
				zipout.putNextEntry(entry);
				loader.save(buffer, SWT.IMAGE_GIF);
				buffer.flush();
				zipout.write(bout.toByteArray());
				zipout.closeEntry();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		imageIndex++;
		if (progressMonitor !=null) progressMonitor.worked(1);
	}
	
	public byte toSignedByte(int v) {
		byte r = (byte) v;
		if (r > 127) {
			r -= 256;
		}
		return r;
	}
	
	/**
	 * Works one column at a time on a flat array of sampleHeight values per column; values after
	 * the last whole column are not examined.
	 */
	public static class NoiseRemover {
		private int sampleHeight;
		/**
		 * @param sampleheight  height of Y ex 16
		 */
		public NoiseRemover(int sampleheight) {
			this.sampleHeight = sampleheight;
		}

		// もし 同じような値が値があれば白で塗りつぶす
		private void removeNoize(int[] values2) {
			int vsize = 10;
			int x = values2.length / sampleHeight;
			for(int i=0;i < x ;i ++) {
				int[] last = new int[vsize - 1];
				for(int j=0;j < sampleHeight ;j ++) {
					int v =  values2[i * sampleHeight +  j];
					// 白は背景
					if (v != 0) {
						if (isNear(v, last)) {
							// 手前の10ピクセルを塗りつぶす
							for(int k=0;k < last.length + 1; k ++) {
								values2[i * sampleHeight + j - k] = 255;
							}
							setInit(0, last);
						} else {
							setLast(v, last);
						}
					} else { setLast(v, last);}
				}
			}
		}

		private boolean near(int a, int b) {
			int ch = 2;
			if (Math.abs(a - b) <= ch) return true;
			return false;
		}

		// near のみチェック
		private boolean isNear(int v, int[] array) {
			// Walks the window from oldest to newest, so one gap larger than 2 anywhere breaks the
			// run.
			for (int i = array.length - 1; i > 0; i--) {
				if (!near(array[i], array[i - 1])) {
					return false;
				}
			}
			return near(array[0], v);
		}

		private void setInit(int value, int[] array) {
			for(int i=0;i < array.length ;i ++) { array[i] = value; }
		}

		// last は先頭
		private void setLast(int v, int[] array) {
			for (int i = array.length - 1; i > 0; i--) {
				array[i] = array[i - 1];
			}
			array[0] = v;
		}

	}

	public ProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

	public void setProgressMonitor(ProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}


	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public String getExportPath() {
		return exportPath;
	}

	public void setExportPath(String exportPath) {
		this.exportPath = exportPath;
	}

	public boolean isZippedFile() {
		return zippedFile;
	}

	public void setZippedFile(boolean zippedFile) {
		this.zippedFile = zippedFile;
	}


	public SpectrogramListener getSpectrogramListener() {
		return spectrogramListener;
	}


	public void setSpectrogramListener(SpectrogramListener spectrogramListener) {
		this.spectrogramListener = spectrogramListener;
	}
	
}
