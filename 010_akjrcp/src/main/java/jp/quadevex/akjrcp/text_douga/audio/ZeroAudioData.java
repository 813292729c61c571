/*
 * Produces a span of silence sized in seconds by duration, or by the synch length when setSynch
 * has set the fit flag.
 */
package jp.quadevex.akjrcp.text_douga.audio;

import java.io.IOException;
import java.io.OutputStream;

import jp.quadevex.akjrcp.text_douga.AudioData;
import jp.quadevex.akjrcp.text_douga.DougaPreference;

public class ZeroAudioData implements AudioData {
	private double logicalLength;
	private double duration;
	private boolean fitLogicalLength;

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public boolean isFitLogicalLength() {
		return fitLogicalLength;
	}

	public double getLogicalLength() {
		return logicalLength;
	}

	public void setSynch(boolean fitLogicalLength) {
		this.fitLogicalLength = fitLogicalLength;
	}

	public void setSynchLength(double logicalLength) {
		this.logicalLength = logicalLength;
	}

	public long writeData(DougaPreference preference,
			OutputStream outputStream, long maxbytes) throws IOException {
		double d = duration;
		if (fitLogicalLength) {
			d = logicalLength;
		}
		// A non-positive length writes nothing. Otherwise writeZero uses the preference's rate and
		// channel count, and maxbytes is not consulted.
		if (d > 0) {
			return AudioUtils.writeZero(outputStream, d,
					preference.getAudioRate(), preference.getAudioChannel());
		} else {
			return 0;
		}
	}

	public double getTotalTime() {
		return duration;
	}

}
