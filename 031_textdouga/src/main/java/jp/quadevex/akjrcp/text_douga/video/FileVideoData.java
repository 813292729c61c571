/*
 * Turns a clip of an external video file into frames, either as files in a directory or through a
 * VideoWriter. It delegates to TextDougaVideoUtils.copyVideo when loop is 0, and otherwise to
 * loopVideo with the loop count, pad time, pad color and canStopInLoop. After decoding, it marks
 * the attached audio as synced to the length actually produced. getTotalTime predicts the clip
 * length from the stored fields without reading the file.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.text_douga.AudioData;
import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.DougaSystem;
import jp.quadevex.akjrcp.text_douga.VideoWriter;

public class FileVideoData extends EffectableVideoData {
	@Override
	public String toString() {
		return "start="+startTime+" duration=" + duration +" loop="+loop+" canStopInLoop="+canStopInLoop+" inputPath=" + inputPath ;
	}
	private String inputPath;
	private double startTime;
	/**
	 * A value of 0 makes getTotalTime use logicalTime minus startTime instead.
	 */
	private double duration;
	private double loopPadTime;
	private int loop;
	private boolean canStopInLoop=true;

	
	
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
	public FileVideoData(String inputPath){
		this.inputPath=inputPath;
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

	private AudioData audioData;
	private int padColor;
	/**
	 * Within this class, logicalTime is read only by getTotalTime, and only when duration is 0.
	 */
	private double logicalTime;
	@Override
	public int writeData(File dir, DougaPreference preference,final int startIndex, final int maxframe) throws IOException {
		if(startEffect!=null){
			startEffect.setKeyFrame(startIndex);
		}
		
		int wf=0;
		if(getLoop()==0){

			wf=TextDougaVideoUtils.copyVideo(preference.getFfmpegPath(), getInputPath(), getStartTime(), getDuration(), dir,startIndex, preference.getFps(),preference.getWidth(),preference.getHeight(),maxframe);
		}else{
			wf=TextDougaVideoUtils.loopVideo(preference.getFfmpegPath(), getInputPath(), getStartTime(), getDuration(), getLoop(),getLoopPadTime(),getPadColor(),isCanStopInLoop(), dir, startIndex,preference.getFps(),preference.getWidth(),preference.getHeight(),maxframe);
		}
		// Audio is left untouched when no frames came out; otherwise 90 frames at 30 fps marks it
		// synced with a 3 second length.
		if(audioData!=null){
			if(wf>0){
				audioData.setSynch(true);
				double sl=(double)wf/preference.getFps();
				DougaSystem.log.info("synchlength="+sl+" wf="+wf+" fps="+preference.getFps());
				audioData.setSynchLength(sl);
			}else{
				DougaSystem.log.info("do nothing video");
			}

		}
		return wf;
	}
	@Override
	public AudioData getAudioData() {
		return audioData;
	}
	@Override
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

	@Override
	public double getTotalTime() {
		// A loop of -1 reports -1 as the total time, so no length is predicted.
		if(loop==-1){
			return -1;
		}
		// Loop counts 0 and 1 both mean a single pass.
		int lo=1;
		if(loop>1){
			lo=loop;
		}
		double d=duration;
		if(d==0){
			d=logicalTime;
			d-=startTime;
		}
		// Each extra pass adds one pad gap. Duration 0 with logicalTime 10 and startTime 2 gives 8
		// seconds a pass, and loop 3 with loopPadTime 0.5 gives 8*3+2*0.5=25.
		return d*lo+(lo-1)*loopPadTime;
	}
	public double getLogicalTime() {
		return logicalTime;
	}
	public void setLogicalTime(double logicalTime) {
		this.logicalTime = logicalTime;
	}
	@Override
	public int writeData(VideoWriter writer, DougaPreference preference)
			throws IOException {
		// No frame budget is computed here; the writer and this object are passed to the copy
		// routines instead.
		int startIndex=writer.getWrited()+1;
		if(startEffect!=null){
			startEffect.setKeyFrame(startIndex);
		}
		int wf=0;
		if(getLoop()==0){

			wf=TextDougaVideoUtils.copyVideo(this,writer, preference.getFfmpegPath(), getInputPath(), getStartTime(), getDuration(),preference.getFps(),preference.getWidth(),preference.getHeight());
		}else{
			wf=TextDougaVideoUtils.loopVideo(this,writer, preference.getFfmpegPath(), getInputPath(), getStartTime(), getDuration(), getLoop(),getLoopPadTime(),getPadColor(),isCanStopInLoop(),preference.getFps(),preference.getWidth(),preference.getHeight());
		}
		if(audioData!=null){
			if(wf>0){
				audioData.setSynch(true);
				double sl=(double)wf/preference.getFps();
				DougaSystem.log.info(sl+",wf="+wf+"fps="+preference.getFps());
				audioData.setSynchLength(sl);
			}else{
				DougaSystem.log.info("do nothing video");
			}

		}
		
		// The end effect sits on the last frame written, startIndex+wf-1; with none written, the
		// start effect is disabled.
		if(wf>0){
			if(endEffect!=null){
				endEffect.setKeyFrame(startIndex+wf-1);
			}
		}else if(startEffect!=null){
			startEffect.setKeyFrame(-9999);//Effect to none
		}
		return wf;
	}
}
