/*
 * Extends the picture by repeating the last frame already produced for a set duration. The
 * directory path reads the preceding numbered JPEG back from disk, while the writer path asks a
 * PipedVideoWriter for its last image. Either way the frame is repeated through
 * TextDougaVideoUtils.copyImage, and the audio sync length and effect key frames are set from the
 * count written.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.text_douga.AudioData;
import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.VideoWriter;

public class CopyVideoData extends EffectableVideoData {

	private double duration = 3;
	private AudioData audioData;
	private boolean fitSize=true;

	private int bgColor=0;
	@Override
	public String toString() {
		return "duration=" + duration;
	}
	public double getDuration() {
		return duration;
	}
	public void setDuration(double duration) {
		this.duration = duration;
	}
	@Override
	public int writeData(File dir, DougaPreference preference, int startIndex,
			int maxframe) throws IOException {
		int wf=0;

		if(startEffect!=null){
			startEffect.setKeyFrame(startIndex);
		}
		if(startIndex>0){//copy only exist index
			// The frame just before startIndex is the one repeated. A file that ImageIO cannot
			// decode returns null and leaves wf at 0.
			File jpegFile=new File(dir,TextDougaVideoUtils.toFileName("", startIndex-1, 5, "jpg"));

			BufferedImage bgImage=ImageIO.read(jpegFile);
			if(bgImage!=null){
				int frames=0;
				if(duration==-1){
					frames=maxframe;
				}else{
					// The cast truncates, so 29.97 fps for 3 seconds gives 89 frames; a maxframe
					// of 0 leaves that count uncapped.
					frames=(int) (preference.getFps()*duration);
					if(maxframe!=0&&maxframe<frames){
						frames=maxframe;
					}
				}


				wf=TextDougaVideoUtils.copyImage(bgImage, dir,startIndex, frames);
			}
		}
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
	public boolean isFitSize() {
		return fitSize;
	}
	public void setFitSize(boolean fitSize) {
		this.fitSize = fitSize;
	}
	@Override
	public double getTotalTime() {
		return duration;
	}
	@Override
	public int writeData(VideoWriter writer, DougaPreference preference)
			throws IOException {
		int maxframe=Math.max(0,writer.getMaxFrame()-writer.getWrited());
		int startIndex=writer.getWrited()+1;

		
		if(startEffect!=null){
			startEffect.setKeyFrame(startIndex);
		}
		int wf=0;
		// A startIndex above 1 means the writer already holds at least one frame.
		if(startIndex>1){//copy only exist index
			
			
			BufferedImage bgImage=null;
			// Only a PipedVideoWriter supplies its last image. With any other writer, bgImage
			// stays null, nothing is written and the start effect is disabled below.
			if(writer instanceof PipedVideoWriter){
				bgImage=((PipedVideoWriter) writer).getLastImage();
			}
			if(bgImage!=null){
				int frames=0;
				if(duration==-1){
					frames=maxframe;
				}else{
					frames=(int) (preference.getFps()*duration);
					if(maxframe!=0&&maxframe<frames){
						frames=maxframe;
					}
				}


				wf=TextDougaVideoUtils.copyImage(bgImage, this,writer, frames);
			}
		}else{
			log.warn("dont start copy first");
		}
		if(audioData!=null){
			// When nothing was copied, the sync length is set to 0.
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
