/*
 * Extends the preceding clip by repeating its last frame. writeData reads the image at index
 * startIndex - 1 from dir and has VideoUtils.copyImage write it for fps times duration frames,
 * capped by a nonzero maxframe. The written count then sets the audio synch length and the start
 * and end effect key frames, in the same way as the other still-image sources.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.text_douga.AudioData;
import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.VideoData;
import jp.quadevex.akjrcp.text_douga.effect.VideoEffect;

public class CopyVideoData implements VideoData {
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
		return "duration=" + duration;
	}


	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}
    
    public int writeData(File dir, DougaPreference preference,int startIndex,int maxframe) throws IOException{
    	int wf = 0;
    	// At index 0 there is no earlier frame, so nothing is written and 0 is returned.
    	if(startIndex > 0){
			File jpegFile = 
				new File(dir,VideoUtils.toFileName("",startIndex-1,5,"jpg"));
			BufferedImage bgImage = ImageIO.read(jpegFile);
			// ImageIO.read returns null when no installed reader can decode the file; that case
			// also writes nothing.
			if(bgImage != null){
	            // Unlike the colour and image sources, there is no -1 sentinel here. The count is
	            // simply fps times duration, truncated, e.g. 30 × 2.5 = 75.
	            int frames = (int)(preference.getFps() * duration);
	            if(maxframe != 0 && maxframe < frames)frames = maxframe;
				wf = VideoUtils.copyImage(bgImage,dir,startIndex,frames);
			}
        }
        // Runs even when wf is 0, so the audio's synch length is then set to 0.
        if(audioData != null)audioData.setSynchLength((double)wf / (double)preference.getFps());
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
	private int bgColor = 0;

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}
	
	private boolean fitSize = true;

	public boolean isFitSize() {
		return fitSize;
	}

	public void setFitSize(boolean fitSize) {
		this.fitSize = fitSize;
	}


	public double getTotalTime() {
		return duration;
	}
}
