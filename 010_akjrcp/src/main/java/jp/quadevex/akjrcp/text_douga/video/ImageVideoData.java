/*
 * Turns one picture into a still clip. The image is loaded through the system's image cache,
 * scaled to fit inside the output frame while keeping its aspect ratio, centred on a bgColor
 * background, and written as repeated frames. Frame count, audio synch length and effect key
 * frames follow the same rules as the solid-colour source. When the image cannot be loaded, an
 * IOException is thrown instead of returning 0.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.text_douga.AudioData;
import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.SystemEnvironment;
import jp.quadevex.akjrcp.text_douga.VideoData;
import jp.quadevex.akjrcp.text_douga.effect.VideoEffect;

public class ImageVideoData implements VideoData {
	private String inputPath;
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
		return "ImageVideoData:duration=" + duration  + " inputPath=" + inputPath;
	}
    public ImageVideoData(String inputPath) {
		super();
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

    public int writeData(File dir, DougaPreference preference,int startIndex,int maxframe) throws IOException{
        int wf = 0;
        // A null result from the cache skips to the IOException at the end of the method.
        BufferedImage bgImage = SystemEnvironment.getSystemEnvironment().getImageCasher().loadImage(inputPath);
        if(bgImage != null){
            // The smaller of the two ratios wins, so the whole image fits. For a 640×480 frame and
            // an 800×400 image, ratioW is 0.8 and ratioH is 1.2. Width is therefore used: dw =
            // 640, dh = 320, and the image is drawn at dx 0, dy 80.
            double ratioW =
                (double)preference.getWidth() / bgImage.getWidth();
            double ratioH =
                (double)preference.getHeight() / bgImage.getHeight();
            // fit the image inside the frame using the smaller ratio
            boolean useW = true;
            // When the ratios are equal, width is kept, and both choices give the same size.
            if(ratioW > ratioH)useW = false;
            int dw,dh;
            if(useW){
                dw = preference.getWidth();
                dh = (int)(bgImage.getHeight() * ratioW);
            }
            else{
                dw = (int)(bgImage.getWidth() * ratioH);
                dh = preference.getHeight();
            }
            // Integer division centres the image; an odd leftover leaves the extra pixel on the
            // right or bottom.
            int dx = (preference.getWidth() - dw) / 2;
            int dy = (preference.getHeight() - dh) / 2;
            BufferedImage frameImage = 
                new BufferedImage(preference.getWidth(), preference.getHeight(),
                                  BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = (Graphics2D) frameImage.getGraphics();
            // bgColor is a packed RGB int. It shows in the bars left on the two sides the image
            // does not reach.
            g2.setColor(new Color(bgColor));
            g2.fillRect(0, 0, preference.getWidth(), preference.getHeight());
            // This drawImage overload scales the whole source rectangle into the destination
            // rectangle in one call.
            g2.drawImage(bgImage,dx,dy,dw,dh,
                         0,0,bgImage.getWidth(),bgImage.getHeight(),null);
            int frames = 0;
            // A duration of -1 takes the count straight from maxframe. Otherwise fps times
            // duration is truncated and capped by a nonzero maxframe, e.g. 24 fps × 3 s = 72
            // frames.
            if(duration == -1d){
            	frames = maxframe;
            }else{
            	frames = (int)(preference.getFps() * duration);
                if(maxframe != 0 && maxframe < frames){
                	frames = maxframe;
                }
            }
            wf = VideoUtils.copyImage(frameImage, dir, startIndex, frames);
            // Runs even for 0 written frames, which sets an audio length of 0.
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
        throw new IOException("bgimage can't load:" + inputPath);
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
