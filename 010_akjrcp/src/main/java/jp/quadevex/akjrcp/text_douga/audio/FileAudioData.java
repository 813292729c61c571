/*
 * Describes one audio clip taken from a media file and writes its PCM bytes into a given output
 * stream. writeData chooses either a single copy through AudioUtils.copyAudio or repeated passes
 * through AudioUtils.loopAudio, based on loop. The length comes from getWriteDuration, and
 * getTotalTime reports the expected length in seconds.
 */
package jp.quadevex.akjrcp.text_douga.audio;

import java.io.IOException;
import java.io.OutputStream;

import jp.quadevex.akjrcp.text_douga.AudioData;
import jp.quadevex.akjrcp.text_douga.DougaPreference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileAudioData implements AudioData {
	public static Log log = LogFactory.getLog(FileAudioData.class);

	private double synchLength;
//	パディングは秒数
	private double loopPadTime;
	/**
	 * A loop of -1 repeats until maxbytes, positive values give the pass count, and any other
	 * non-positive value means one copy.
	 */
	private int loop;
	private double startTime;
	private double duration;
	private String inputPath;

	/**
	 * Passed to loopAudio as cutInLoop: true cuts mid-pass at maxbytes, while false finishes the
	 * current pass first.
	 */
	private boolean canStopInLoop = true;

	private double logicalTime;
	private boolean synch;

	public FileAudioData(String inputPath) {
		this.inputPath = inputPath;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public String getInputPath() {
		return inputPath;
	}

	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}

	public double getSyncLength() {
		return synchLength;
	}

	public void setSynchLength(double logicalLength) {
		this.synchLength = logicalLength;
	}

	public int getLoop() {
		return loop;
	}

	public void setLoop(int loop) {
		this.loop = loop;
	}

	public double getLoopPadTime() {
		return loopPadTime;
	}

	public void setLoopPadTime(double loopPadTime) {
		this.loopPadTime = loopPadTime;
	}

	public double getStartTime() {
		return startTime;
	}

	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	public boolean isSyncLength() {
		return synch;
	}

	public void setSynch(boolean fitLogicalLength) {
		this.synch = fitLogicalLength;
	}

	public boolean isCanStopInLoop() {
		return canStopInLoop;
	}

	public void setCanStopInLoop(boolean canStopInLoop) {
		this.canStopInLoop = canStopInLoop;
	}

	/**
	 * A positive duration wins. Otherwise synchLength is used if synch is set, else logicalTime
	 * minus startTime; for example, logical 10 s and start 2 s give 8 s. A non-positive result
	 * returns 0, which makes AudioInput emit no bytes.
	 */
	private double getWriteDuration() {
		double dr = -1;
		if (getDuration() <= 0) {
			dr = getLogicalTime() - startTime;
			if (isSyncLength()) {
				dr = getSyncLength();
			}
//			ムービーの時間が決まってない
			if (dr <= 0) {
				log.warn("duration is  0: maybe video is 0");
				return 0;
			}
		} else {
			dr = getDuration();
		}
		return dr;
	}

	public long writeData(DougaPreference preference,
			OutputStream outputStream, long maxbytes) throws IOException {
		double dr;
		long writed = 0;
//		写すのはループ無し
		if (getLoop() <= 0 && getLoop() != -1) {
			dr = getWriteDuration();
			log.info("incopy:" + "dr=" + dr + "duration=" + duration + " sync=" +
					getSyncLength() +
					" logical=" + getLogicalTime());
			writed += AudioUtils.copyAudio(preference.getFfmpegPath(),getInputPath(),
					 getStartTime(),dr, outputStream);
		} else {
			// An endless loop with no byte cap could never finish, so nothing is written.
			if (maxbytes <= 0 && getLoop() == -1) {
				log.warn("never stop:" + this);
				return 0;
			}
			dr = getWriteDuration();
			log.info("inloop:" + "writed=:" + dr + "duration=" + duration +
					" sync=" + getSyncLength() + " logical=" +
					getLogicalTime());
			writed += AudioUtils.loopAudio(preference.getFfmpegPath(),
					getInputPath(), getStartTime(), dr,
					getLoop(), getLoopPadTime(), isCanStopInLoop(), maxbytes,
					outputStream);
		}
		return writed;
	}

	public double getTotalTime() {
//		無限ループ
		if (loop == -1) {
			return -1;
		}
		int lo = 1;
		if (loop > 1) {
			lo = loop;
		}
		// A duration of exactly 0 falls back to logicalTime. For example, duration 3 s, loop 4 and
		// pad 0.5 s give 3*4 + 3*0.5 = 13.5 s.
		double d = duration;
		if(d==0){
			d=logicalTime;
		}
		return d * lo +
				(lo - 1) * loopPadTime;
	}

	public double getLogicalTime() {
		return logicalTime;
	}

	public void setLogicalTime(double logitalLength) {
		this.logicalTime = logitalLength;
	}

	@Override
	public String toString() {
		return "start=" + startTime + " duration=" + duration +
				" loop=" + loop + " canStopInLoop=" + canStopInLoop +
				" inputPath=" + inputPath + " synctime=" + synchLength +
				" logicaltime=" + logicalTime;
	}
}
