/*
 * Reads one integer per line, keeps the negated running sum of them, and packs all values into a
 * Spectrogram whose data is laid out column by column, height values per column. After reading,
 * every value is mapped to 0–255 by toValue256. When removeNoise is set, flat vertical runs are
 * then replaced by 255 through NoiseRemover. An optional ProgressMonitor receives progress and can
 * cancel during reading.
 */
package jp.quadevex.akjrcp.snack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import jp.quadevex.akjrcp.ui.ProgressMonitor;

import org.apache.commons.collections.primitives.ArrayIntList;

/**
 * spectrogramは生の値をそのまゝ変換して送ってくれるのでそれを束ねるのが主な仕事です。
 */
public class SpectrogramParser extends AbstractParser {

	private ProgressMonitor progressMonitor;

	private int perProgress = 100;
	
	private int samplerate;
	
	private int height;
	
	private int permillisecond;
	
	private boolean removeNoise=true;
	
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getPermillisecond() {
		return permillisecond;
	}
	public void setPermillisecond(int permillisecond) {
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
		this.samplerate= samplerate;
	}

	/**
	 * 値の絶対値を角度とみなし、その正弦から0～255の値に変換する。
	 */
	public static int toValue256(double d){
		if (d<0) {
			d*=-1;
		}
		double r = Math.toRadians(d);
		double v = (Math.sin(r)*1.1);
		
		return Math.min(255,(int) (v * 256));
	}
	public SpectrogramParser(int samplerate,int height,int permillisecond){
		this.samplerate=samplerate;
		this.height=height;
		this.permillisecond=permillisecond;
	}
	@Override
	public Object parse(Reader read) throws IOException {
		ArrayIntList blist = new ArrayIntList();
		final Spectrogram spectrogram = new Spectrogram();
		spectrogram.setHeight(height);
		spectrogram.setSamplerate(samplerate);
		// The permillisecond value is stored as the spectrogram's per-sample value.
		spectrogram.setPerSample(permillisecond);

		int index = 0;
		// Progress is checked once every perProgress columns' worth of values, that is every 100 ×
		// height values, and each check reports perProgress units of work.
		int tmpPer = perProgress * height;

		BufferedReader reader = new BufferedReader(read);

		int prev=0;
		String line;
		while ((line = reader.readLine()) != null) {
			// A non-numeric line throws NumberFormatException out of parse.
			int v = Integer.parseInt(line);
			prev-=v;
			
			blist.add(prev);

			if (progressMonitor != null && index % tmpPer == 0) {
				if (progressMonitor.isCanceled()) {
					reader.close();
					// A cancel returns null and discards everything read so far.
					return null;
				}
				progressMonitor.worked(perProgress);
			}
			index++;
		}
		reader.close();
		int[] rawint = blist.toArray();
		// The array is handed over before conversion; since setRawInt only keeps the reference,
		// the in-place conversion and noise removal below change the spectrogram's data.
		spectrogram.setRawInt(rawint);
		for (int i = 0; i < rawint.length; i++) {
			rawint[i] = toValue256(rawint[i]) ;
		
		}
		if (removeNoise) {
			new NoiseRemover(height).removeNoize(spectrogram.getRawInt());
		}
		
		return spectrogram;
	}

	public byte toSignedByte(int v) {
		byte r = (byte) v;
		if (r > 127)
			r -= 256;
		return r;
	}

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
				int[] last = new int[vsize - 1];
				for (int j = 0; j < sampleHeight; j++) {
					int v = values[i * sampleHeight + j];

					if (v != 0) {

						// The j >= last.length check means a run is filled only once nine earlier
						// cells of the same column exist, so the ten filled cells stay inside the
						// column.
						if (j >= last.length && isNear(v, last)) {
							for (int k = 0; k < last.length + 1; k++) {
								values[i * sampleHeight + j - k] = 255;
							}
							// Clearing last means the filled cells do not count toward the next
							// run.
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
			int ch=2;
			if (Math.abs(a - b) <= ch) {
				return true;
			}
			return false;
		}

		private boolean isNear(int v, int[] array) {
			// Checks each adjacent pair from oldest to newest, then the newest stored value
			// against v; one gap above 2 fails the window.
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
}
