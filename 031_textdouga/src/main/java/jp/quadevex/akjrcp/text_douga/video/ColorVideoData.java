/*
 * Produces a run of frames filled with one solid color, either as numbered files in a directory or
 * through a VideoWriter. Both writeData paths paint one frame and derive a frame count from fps
 * and duration. They let TextDougaVideoUtils.copyImage repeat that frame, then set the audio sync
 * length and place the start and end effect key frames around the frames actually written.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

import jp.quadevex.akjrcp.text_douga.AudioData;
import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.VideoWriter;

public class ColorVideoData extends EffectableVideoData {

	/**
	 * Seconds of color; -1 means fill whatever frame budget remains.
	 */
	private double duration = 3;
	private AudioData audioData;

	private int bgColor=0;

	@Override
	public String toString() {
		return "ColorVideoData:duration=" + duration + " bgColor=" + bgColor;
	}
	public ColorVideoData(int bgColor){
		this.bgColor=bgColor;
	}
	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	
	@Override
	public int writeData(File dir, DougaPreference preference, final int startIndex, final int maxframe) throws IOException {
		int wf=0;

		if(startEffect!=null){
			startEffect.setKeyFrame(startIndex);
		}
		
		BufferedImage frameImage=new BufferedImage(preference.getWidth(), preference.getHeight(), BufferedImage.TYPE_INT_RGB);

		Graphics2D g2=(Graphics2D) frameImage.getGraphics();

		g2.setColor(new Color(bgColor));

		g2.fillRect(0, 0, preference.getWidth(), preference.getHeight());
		int frames=0;
		if(duration==-1){
			frames=maxframe;
		}else{
			// The BigDecimal product is truncated by intValue: 29.97 fps for 3 seconds gives
			// 89.91, so 89 frames.
			frames=new BigDecimal(preference.getFps()).multiply(new BigDecimal(duration)).intValue();


			if(maxframe!=0&&maxframe<frames){
				frames=maxframe;
			}
		}


		wf=TextDougaVideoUtils.copyImage(frameImage, dir,startIndex, frames);

		if(audioData!=null){
			// Audio is synced to the frames really written; 45 frames at 30 fps gives 1.5 seconds.
			audioData.setSynchLength((double)wf/preference.getFps());
		}
		if(wf>0){
			if(endEffect!=null){
				// The end effect lands on the last written frame: start 10 with 45 frames ends at
				// 54.
				endEffect.setKeyFrame(startIndex+wf-1);
			}
		}else if(startEffect!=null){
			// With nothing written, the start effect is moved to an index that no frame uses.
			startEffect.setKeyFrame(-9999);//Effect to none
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

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	
	@Override
	public double getTotalTime() {
		return duration;
	}
	@Override
	public int writeData(final VideoWriter writer, DougaPreference preference) throws IOException {
		// The budget and start come from the writer's counters: a limit of 300 with 250 written
		// gives maxframe 50 and startIndex 251.
		int maxframe=Math.max(0,writer.getMaxFrame()-writer.getWrited());
		int startIndex=writer.getWrited()+1;
		log.info("start writeData:maxframe="+maxframe+" startIndex="+startIndex);
		if(startEffect!=null){
			startEffect.setKeyFrame(startIndex);
		}
		
		int wf=0;

		
		BufferedImage frameImage=new BufferedImage(preference.getWidth(), preference.getHeight(), BufferedImage.TYPE_INT_RGB);

		Graphics2D g2=(Graphics2D) frameImage.getGraphics();

		g2.setColor(new Color(bgColor));

		g2.fillRect(0, 0, preference.getWidth(), preference.getHeight());
		int frames=0;
		if(duration==-1){
			frames=maxframe;
		}else{
			frames=new BigDecimal(preference.getFps()).multiply(new BigDecimal(duration)).intValue();


			// The cap applies only when the writer has a positive limit. In the example above, 90
			// frames shrink to 50, and the end effect later lands on 251+50-1=300.
			if(writer.getMaxFrame()>0&&maxframe<frames){
				frames=maxframe;
			}
		}
		log.info("copy image:"+frames+" it takes frames/60 seconds to finish copy");
		wf=TextDougaVideoUtils.copyImage(frameImage,this,writer,frames);
		
		if(audioData!=null){
			audioData.setSynchLength((double)wf/preference.getFps());
		}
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
