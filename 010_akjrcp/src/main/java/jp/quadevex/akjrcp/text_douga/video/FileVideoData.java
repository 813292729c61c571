/*
 * Pulls frames from a video file through ffmpeg into numbered frame images, either as one pass or
 * as a loop. writeData chooses VideoUtils.copyVideo or VideoUtils.loopVideo depending on loop. It
 * then uses the written frame count to mark the audio as synched, set its length, and place the
 * effect key frames. getTotalTime estimates the clip's length in seconds without decoding
 * anything, falling back to logicalTime when no duration was given.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.text_douga.AudioData;
import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.DougaSystem;
import jp.quadevex.akjrcp.text_douga.VideoData;
import jp.quadevex.akjrcp.text_douga.effect.VideoEffect;

public class FileVideoData implements VideoData {
	private String inputPath;
	private double startTime;
	private double duration;
	/**
	 * Gap in seconds inserted between loop repetitions; it is also counted by getTotalTime.
	 */
	private double loopPadTime;
	private int loop;
	/**
	 * Passed to loopVideo, which decides how it limits a loop that reaches maxframe.
	 */
	private boolean canStopInLoop = true;
	private AudioData audioData;
	private int padColor;
	private VideoEffect startEffect;

	private VideoEffect endEffect;

	public VideoEffect getEndEffect() {
		return endEffect;
	}

	public void setEndEffect(VideoEffect endEffect) {
		this.endEffect = endEffect;
	}

	public VideoEffect getStartEffect() {
		return startEffect;
	}
	
	public void setStartEffect(VideoEffect startEffect) {
		this.startEffect = startEffect;
	}

	public String toString(){
		return "start=" + startTime + " duration=" + duration  + " loop=" + loop + " canStopInLoop=" + canStopInLoop +  " inputPath=" + inputPath;
	}

	public FileVideoData(String inputPath) {
		super();
		this.inputPath = inputPath;
	}

	public boolean isCanStopInLoop() {
		return canStopInLoop;
	}

	public void setCanStopInLoop(boolean canStopInLoop) {
		this.canStopInLoop = canStopInLoop;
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

	public int getLoop() {
		return loop;
	}

	public void setLoop(int loop) {
		this.loop = loop;
	}

	public double getStartTime() {
		return startTime;
	}

	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	public int writeData(File dir, DougaPreference preference,
			int startIndex,int maxframe) throws IOException {
		int wf;
		// Only a loop of 0 takes the single-copy path; every other value, including -1, goes to
		// loopVideo.
		if(getLoop() == 0){
			wf = VideoUtils
			.copyVideo(preference.getFfmpegPath(),
					getInputPath(),
					getStartTime(),
					getDuration(),
					dir,
					startIndex,
					preference.getFps(),
					preference.getWidth(),
					preference.getHeight(),
					maxframe);
		}else {
			// loopVideo also takes the loop pad time, the pad colour and canStopInLoop, which the
			// single-copy path ignores.
			wf = VideoUtils
			.loopVideo(preference.getFfmpegPath(),
					getInputPath(),
					getStartTime(),
					getDuration(),
					getLoop(),
					getLoopPadTime(),
					getPadColor(),
					isCanStopInLoop(),
					dir,
					startIndex,
					preference.getFps(),
					preference.getWidth(),
					preference.getHeight(),
			maxframe);
		}
		if(audioData != null){
			// Unlike the still-image sources, the audio is left untouched when no frames were
			// written; only a log line records it.
			if(wf > 0){
				audioData.setSynch(true);
				// Seconds of video actually produced, e.g. 45 frames at 30 fps give 1.5.
				double sl = (double)wf / (double)preference.getFps();
				DougaSystem.log.info(""+sl+",wf="+wf+"fps="+preference.getFps());
				audioData.setSynchLength(sl);
			}else{
				DougaSystem.log.info("do nothing video");
			}
		}
        if(wf > 0){
        	if(startEffect != null){
        		startEffect.setKeyFrame(startIndex);
        	}
        	if(endEffect != null){
        		endEffect.setKeyFrame(startIndex + wf - 1);
        	}
        }
		return wf;
	}

	public AudioData getAudioData() {
		return audioData;
	}

	public void setAudioData(AudioData audioData) {
		this.audioData = audioData;
	}

	public double getLoopPadTime() {
		return loopPadTime;
	}

	public void setLoopPadTime(double loopPadTime) {
		this.loopPadTime = loopPadTime;
	}

	public int getPadColor() {
		return padColor;
	}

	public void setPadColor(int padColor) {
		this.padColor = padColor;
	}


	/**
	 * A loop of -1 reports -1, an unbounded length. A loop of 0 or 1 counts as one pass. Pad time
	 * is added only between passes: duration 2, loop 3 and pad 0.5 give 2 × 3 + 2 × 0.5 = 7.0.
	 */
	public double getTotalTime() {
		if(loop == -1)return -1d;
		int lo = 1;
		if(loop > 1)lo = loop;
		double d = duration;
		// A duration of 0 is treated as "not given", and logicalTime stands in as the length of
		// one pass.
		if(d == 0d){
			d = logicalTime;
		}
		return d * lo + ((lo -1) * loopPadTime);
	}
	/**
	 * Per-pass length set from outside; it is read only by getTotalTime, when duration is 0.
	 */
	private double logicalTime;

	public double getLogicalTime() {
		return logicalTime;
	}


	public void setLogicalTime(double logicalTime) {
		this.logicalTime = logicalTime;
	}

}
