/*
 * Renders a solid colour as a still clip of numbered frame images. writeData paints one frame with
 * bgColor and has VideoUtils.copyImage write it repeatedly from startIndex. The number of frames
 * actually written then drives two things: the attached audio's synch length, and the key frames
 * of the start and end effects, which land on the first and last written frame.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.text_douga.AudioData;
import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.VideoData;
import jp.quadevex.akjrcp.text_douga.effect.VideoEffect;

public class ColorVideoData implements VideoData {
	private double duration = 3d;
	private AudioData audioData;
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
		return "ColorVideoData:duration=" + duration + " bgColor=" + bgColor;
	}
    /**
     * The field initializer for bgColor, though declared lower down, runs before this body, so the
     * colour passed in here is the one kept.
     */
    public ColorVideoData(int bgColor) {
		super();
		this.bgColor = bgColor;
	}


	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}
    
    public int writeData(File dir, DougaPreference preference,int startIndex,int maxframe) throws IOException{
        int wf = 0;
        BufferedImage frameImage = 
            new BufferedImage(preference.getWidth(), preference.getHeight(),
                              BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D) frameImage.getGraphics();
        g2.setColor(new Color(bgColor));
        g2.fillRect(0, 0, preference.getWidth(), preference.getHeight());
        int frames = 0;
        // A duration of -1 means "fill whatever is left": the count is taken from maxframe alone,
        // so a maxframe of 0 then yields no frames. Otherwise fps times duration is truncated, and
        // a nonzero maxframe caps it. For example, 30 fps and 3 s give 90 frames, or 60 if
        // maxframe is 60.
        if(duration == -1d){
        	frames = maxframe;
        }else{
        	frames = (int)(preference.getFps() * duration);
            if(maxframe != 0 && maxframe < frames){
            	frames = maxframe;
            }
        }
        wf = VideoUtils.copyImage(frameImage, dir, startIndex, frames);
        // Audio length in seconds follows the frames really written, e.g. 90 / 30 = 3.0; this
        // happens even when wf is 0.
        if(audioData != null)audioData.setSynchLength((double)wf / (double)preference.getFps());
        if(wf > 0){
        	if(startEffect != null){
        		startEffect.setKeyFrame(startIndex);
        	}
        	if(endEffect != null){
        		// The end key frame is the last written index, e.g. startIndex 100 and wf 90 give
        		// 189.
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
	private int bgColor = 0;

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}


	/**
	 * Returns duration unchanged, so the -1 sentinel passes through to callers.
	 */
	public double getTotalTime() {
		return duration;
	}
}
