/*
 * Reads one integer per line, turns the negated running sum of those integers into 0–255 gray
 * levels, and writes them as a series of fixed-width GIF images, either as numbered files in a
 * directory or as entries of one ZIP file. parse collects values into blist. Each time imageWidth
 * × height values accumulate, they optionally pass through NoiseRemover and are laid out column by
 * column into a shared ImageData. saveImage then names that image from imageIndex and reports it
 * to the listener and the progress monitor. Leftover values are padded into a final image;
 * exportPath and zippedFile must be set before parse.
 */
package jp.quadevex.akjrcp.snack;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;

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
 * スペクトログラムの値を読み込み、横imageWidthフレームごとのGIF画像として保存する。
 * zippedFileの場合はGIF画像をまとめてZIPに書き出す。
 */
public class SpectrogramGifConverter extends AbstractParser {
	private ProgressMonitor progressMonitor;

	private int perMonitorCancel = 50;

	private int samplerate;

	private int height;

	private double permillisecond;

	private boolean removeNoise = true;

	private PaletteData paletteData;

	int imageWidth = 80;

	public static Log log = LogFactory.getLog(SpectrogramGifConverter.class);
	
	private boolean zippedFile = false;
	private String exportPath;
	
	private ZipOutputStream zipout;

	private SpectrogramGifConverter() {
		// Palette index i is the gray (i, i, i), except index 0, which is white, so a padded or
		// zero value shows as white.
		RGB[] graycolors = new RGB[256];
		for (int i = 0; i < 256; i++) {
			graycolors[i] = new RGB(i, i, i);
		}
		graycolors[0] = new RGB(255, 255, 255);
		this.paletteData = new PaletteData(graycolors);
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

	public String toLabel(int index) {
		String v = index + "";
		// Left-pads with zeros to k (5) digits: 7 becomes "00007", and a longer number is left as
		// it is.
		while (v.length() < k) {
			v = "0" + v;
		}
		return v;
	}

	/**
	 * 値の絶対値を角度とみなし、その正弦から0～255の値に変換する。
	 */
	public static int toValue256(double d) {
		// Only the magnitude counts. For example, d = 30 gives sin 0.5, times 1.1 times 256 is
		// 140.8, stored as 140; d = 90 gives 281.6, which is capped to 255.
		if (d < 0) {
			d *= -1;
		}
		double r = Math.toRadians(d);
		double v = (Math.sin(r) * 1.1);

		return Math.min(255, (int) (v * 256));
	}
	/**
	 * The public constructor must be used so that init() builds the NoiseRemover for this height.
	 */
	public SpectrogramGifConverter(int samplerate,int height, double permillisecond) {
		this();
		this.samplerate = samplerate;
		this.height = height;
		this.permillisecond = permillisecond;
		init();
	}


	/**
	 * Call this again after setHeight, because the remover keeps the column height it was built
	 * with.
	 */
	public void init() {
		noiseRemover = new NoiseRemover(height);
	}

	@Override
	public Object parse(Reader read) throws IOException {

		this.blist = new ArrayIntList();

		long spSize = 0;

		// In ZIP mode exportPath names the ZIP file; otherwise saveImage treats it as a directory.
		// Entry names are written in SJIS with compression level 0.
		if (zippedFile) {
			zipout = new ZipOutputStream(new File(exportPath));
			zipout.setEncoding("SJIS");
			zipout.setLevel(0);
		}

		int index = 0;
		BufferedReader reader = new BufferedReader(read);
		
		int prev = 0;
		// The number of values per image; with the default width of 80 and a height of 512 that is
		// 40960.
		int perpixel = imageWidth * this.height;
		// One ImageData is reused for every image, and each save writes all of its pixels.
		ImageData imageData = new ImageData(imageWidth, this.height, 8, paletteData);
		String line;
		// 画像1枚分(imageWidth×height)の値が溜まるごとに保存する
		while ((line = reader.readLine()) != null) {
			int v = 0;
			try {
				// A line that is not an integer leaves v at 0, so the running value repeats
				// instead of the read failing.
				v = Integer.parseInt(line);
			} catch (Exception e) {

			}
			prev -= v;

			blist.add(toValue256(prev));
			// Cancellation is polled every perMonitorCancel values, counted from the start of the
			// current image. It returns null without saving the partial image.
			if (progressMonitor != null && index % perMonitorCancel == 0) {
				if (progressMonitor.isCanceled()) {
					log.trace("parse-canceled");
					reader.close();
					return null;
				}
			}
			index++;
			spSize++;
			if (index == perpixel) {
				int[] rawint = blist.toArray();
				if (removeNoise)
					noiseRemover.removeNoize(rawint);
				for (int i = 0; i < rawint.length; i++) {
					// Values fill the image one column at a time, from bottom to top: with height
					// 512, i = 0 goes to (0, 511) and i = 513 goes to (1, 510).
					imageData
							.setPixel(i / this.height, this.height - 1
									- (i % this.height), rawint[i]);
				}
				saveImage(imageData);
				index = 0;
				this.blist = new ArrayIntList();
			}
		}
		reader.close();
		// 端切れのイメージも出力する。
		if (blist.size()>0) {
			int[] rawint = blist.toArray();
			if (removeNoise)
				noiseRemover.removeNoize(rawint);
			// Positions past the leftover values get palette index 0, which is white.
			for (int i = 0; i < perpixel; i++) {
				if (i < rawint.length) {
					imageData
							.setPixel(i / this.height, this.height - 1
									- (i % this.height), rawint[i]);
				} else {
					imageData
							.setPixel(i / this.height, this.height - 1
									- (i % this.height), 0);
				}
			}
			saveImage(imageData);
		}

		
		
		
		// The listener gets the ZIP path only after the file is closed.
		if (zipout != null) {
			zipout.close();
			zipout = null;
			if (spectrogramListener != null) {
				spectrogramListener.imageSaved(exportPath);
			}
		}
		// The result is the total count of values divided by 512, truncated, whatever the height
		// is.
		log.trace("spectrogram-length=" + (spSize / 512));
		if (spSize > 0) {
			return new Integer((int) (spSize / 512));
		} else {
			return new Integer(0);
		}
	}

	ImageLoader loader = new ImageLoader();

	/**
	 * gifにしたい画像を画素にするImageData
	 */
	public void saveImage(ImageData imgData) {
		// The same loader is reused, and its data holds only the image being saved.
		loader.data = new ImageData[] { imgData };
		String label=toLabel(imageIndex);
		if(!zippedFile){

			
			String path = this.exportPath + File.separator + label + ".gif";
			loader.save(path, SWT.IMAGE_GIF);
			log.trace("gif-image-save:" + path);
			if (spectrogramListener!=null) {
				spectrogramListener.imageSaved(path);
			}
		}else{
			ZipEntry entry = new ZipEntry(label + ".gif");
			try {
				ByteArrayOutputStream bout=new ByteArrayOutputStream();
				BufferedOutputStream buffer=new BufferedOutputStream(bout,10240);
				log.info("createEntry:" + entry);
				zipout.putNextEntry(entry);
				// The GIF is encoded into memory first, then copied into the current ZIP entry.
				// The buffer stream is flushed before toByteArray.
				loader.save(buffer, SWT.IMAGE_GIF);
				buffer.flush();
				zipout.write(bout.toByteArray());

				zipout.closeEntry();
				
			} catch (IOException e) {
				// An IOException while writing an entry is printed rather than thrown, so parse
				// goes on with the next image.
				e.printStackTrace();
			}
		}
		// imageIndex numbers images in save order and starts at 0 for a new converter.
		imageIndex++;

		// The monitor gets one unit of work per saved image.
		if (progressMonitor != null)
			progressMonitor.worked(1);
	}

	public byte toSignedByte(int v) {
		byte r = (byte) v;
		if (r > 127)
			r -= 256;
		return r;
	}

	private int k = 5;


	NoiseRemover noiseRemover;


	public static class NoiseRemover {
		private int sampleHeight;

		public NoiseRemover(int sampleheight) {
			this.sampleHeight = sampleheight;
		}

		/**
		 * 縦方向に連続する10個の値の差がすべて2以下なら、その範囲を255で塗りつぶす
		 */
		private void removeNoize(int[] values) {
			int vsize = 10;
			int x = values.length / sampleHeight;
			for (int i = 0; i < x; i++) {
				// last is recreated for each column so a run never crosses columns; last[0] holds
				// the newest of the previous nine values.
				int[] last = new int[vsize - 1];
				for (int j = 0; j < sampleHeight; j++) {
					int v = values[i * sampleHeight + j];

					if (v != 0) {

						// A match needs a nonzero value within 2 of last[0], and every
						// neighbouring pair in last within 2; for example, ten cells 100, 101,
						// 100, … in a column all become 255.
						if (isNear(v, last)) {
							for (int k = 0; k < last.length + 1; k++) {
								values[i * sampleHeight + j - k] = 255;
							}
							// After a fill, last is cleared to zeros, so the filled cells do not
							// count toward the next run.
							setInit(0, last);
						} else {
							setLast(v, last);
						}
					} else {
						setLast(v, last);
					}
				}
			}
		}

		/**
		 * 差が2以下の場合Trueを返します
		 */
		private boolean near(int a, int b) {
			int ch = 2;
			if (Math.abs(a - b) <= ch) {
				return true;
			}
			return false;
		}

		private boolean isNear(int v, int[] array) {
			// Checks each adjacent pair from oldest to newest, then the newest stored value
			// against v; one gap above 2 fails the whole window.
			for (int i = array.length - 1; i > 0; i--) {
				if (!near(array[i], array[i - 1]))
					return false;
			}
			return near(array[0], v);
		}

		private void setInit(int value, int[] array) {
			for (int i = 0; i < array.length; i++) {
				array[i] = value;
			}
		}

		private void setLast(int v, int[] array) {
			// Shifts the window one place toward older positions and drops the oldest value, then
			// stores v as the newest.
			for (int i = array.length - 1; i > 0; i--) {
				array[i] = array[i - 1];
			}
			array[0] = v;
		}
	};

	public ProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

	public void setProgressMonitor(ProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	ArrayIntList blist;

	int imageIndex;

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

	private SpectrogramListener spectrogramListener;

	public SpectrogramListener getSpectrogramListener() {
		return spectrogramListener;
	}

	public void setSpectrogramListener(SpectrogramListener spectrogramListener) {
		this.spectrogramListener = spectrogramListener;
	}

}
