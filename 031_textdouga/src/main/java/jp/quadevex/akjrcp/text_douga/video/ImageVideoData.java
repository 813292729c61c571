/*
 * Renders a still image file into a run of frames. The image is fetched through the environment's
 * image casher, scaled to fit inside the output size with its aspect ratio kept, and centered on a
 * bgColor fill. The result is repeated for duration seconds, either as numbered files from
 * startIndex or through a writer whose counters give the start and budget. Both paths then set the
 * audio sync length and the effect key frames, and a failed load raises IOException.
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
import jp.quadevex.akjrcp.text_douga.VideoWriter;

public class ImageVideoData extends EffectableVideoData {
	@Override
	public String toString() {
		return "ImageVideoData:duration=" + duration+" inputPath=" + inputPath;
	}
	/**
	 * Seconds to show the image; -1 means use whatever frame budget remains.
	 */
	private double duration=3;
	private String inputPath;
	private AudioData audioData;
	private boolean fitSize=true;

	private int bgColor=0;

	public ImageVideoData(String inputPath){
		this.inputPath=inputPath;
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

	@Override
	public int writeData(File dir, DougaPreference preference,final int startIndex, final int maxframe) throws IOException {

		int wf=0;

		if(startEffect!=null){
			startEffect.setKeyFrame(startIndex);
		}

		BufferedImage bgImage=SystemEnvironment.getSystemEnvironment().getImageCasher().loadImage(inputPath);
		if(bgImage!=null){
			double ratioW=(double)preference.getWidth()/bgImage.getWidth();
			double ratioH=(double)preference.getHeight()/bgImage.getHeight();

			boolean useW=true;

			// The smaller ratio wins so that the whole image fits; on a tie, the width ratio is
			// used.
			if(ratioW>ratioH){
				useW=false;
			}

			// For a 320x240 output and a 640x360 image, ratioW 0.5 is below ratioH 0.667, giving
			// dw 320, dh 180, dx 0 and dy 30, with bars above and below.
			int dw,dh;
			if(useW){
				dw=preference.getWidth();
				dh=(int) (bgImage.getHeight()*ratioW);
			}else{
				dw=(int) (bgImage.getWidth()*ratioH);
				dh=preference.getHeight();
			}
			int dx=(preference.getWidth()-dw)/2;
			int dy=(preference.getHeight()-dh)/2;



			//bgcolorで塗りつぶしてから画像を中央に描画

			BufferedImage frameImage=new BufferedImage(preference.getWidth(), preference.getHeight(), BufferedImage.TYPE_INT_RGB);

			Graphics2D g2=(Graphics2D) frameImage.getGraphics();

			g2.setColor(new Color(bgColor));

			g2.fillRect(0, 0, preference.getWidth(), preference.getHeight());


			// Scales the full source rectangle into the computed destination box.
			g2.drawImage(bgImage, dx, dy, dx+dw, dy+dh, 0, 0,bgImage.getWidth(),bgImage.getHeight(), null);



			int frames=0;
			if(duration==-1){
				frames=maxframe;
			}else{
				// The cast truncates, so 29.97 fps for 3 seconds gives 89 frames; a maxframe of 0
				// means no cap.
				frames=(int) (preference.getFps()*duration);

				if(maxframe!=0&&maxframe<frames){
					frames=maxframe;
				}
			}

			wf=TextDougaVideoUtils.copyImage(frameImage, dir,startIndex, frames);

			if(audioData!=null){
				// Audio length follows the frames written: 45 frames at 30 fps gives 1.5 seconds.
				audioData.setSynchLength((double)wf/preference.getFps());
			}
			if(wf>0){
				if(endEffect!=null){
					// The end effect lands on the last written frame, startIndex+wf-1.
					endEffect.setKeyFrame(startIndex+wf-1);
				}
			}else if(startEffect!=null){
				startEffect.setKeyFrame(-9999);//Effect to none
			}

			return wf;

		}else{
			// A null from the image loader becomes an IOException, so no frames, audio sync or end
			// key frame are set.
			throw new IOException("bgimage can't load:"+inputPath);
		}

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
	public int writeData(final VideoWriter writer, DougaPreference preference) throws IOException {

		// A limit of 300 with 250 written gives maxframe 50 and startIndex 251. A limit of 0
		// yields maxframe 0, which the check below treats as no cap.
		int maxframe=Math.max(0,writer.getMaxFrame()-writer.getWrited());
		int startIndex=writer.getWrited()+1;
		
		if(startEffect!=null){
			startEffect.setKeyFrame(startIndex);
		}
		
		int wf=0;

		BufferedImage bgImage=SystemEnvironment.getSystemEnvironment().getImageCasher().loadImage(inputPath);
		if(bgImage!=null){
			double ratioW=(double)preference.getWidth()/bgImage.getWidth();
			double ratioH=(double)preference.getHeight()/bgImage.getHeight();

			boolean useW=true;

			// Same fit rule as the directory path: the smaller of the two ratios scales the image.
			if(ratioW>ratioH){
				useW=false;
			}

			int dw,dh;
			if(useW){
				dw=preference.getWidth();
				dh=(int) (bgImage.getHeight()*ratioW);
			}else{
				dw=(int) (bgImage.getWidth()*ratioH);
				dh=preference.getHeight();
			}
			int dx=(preference.getWidth()-dw)/2;
			int dy=(preference.getHeight()-dh)/2;



			//bgcolorで塗りつぶしてから画像を中央に描画

			BufferedImage frameImage=new BufferedImage(preference.getWidth(), preference.getHeight(), BufferedImage.TYPE_INT_RGB);

			Graphics2D g2=(Graphics2D) frameImage.getGraphics();

			g2.setColor(new Color(bgColor));

			g2.fillRect(0, 0, preference.getWidth(), preference.getHeight());


			g2.drawImage(bgImage, dx, dy, dx+dw, dy+dh, 0, 0,bgImage.getWidth(),bgImage.getHeight(), null);



			int frames=0;
			if(duration==-1){
				frames=maxframe;
			}else{
				frames=(int) (preference.getFps()*duration);

				if(maxframe!=0&&maxframe<frames){
					frames=maxframe;
				}
			}

			// The framed image is repeated through the writer, which advances its own counters.
			wf=TextDougaVideoUtils.copyImage(frameImage, this,writer, frames);

			if(audioData!=null){
				audioData.setSynchLength((double)wf/preference.getFps());
			}
			if(wf>0){
				if(endEffect!=null){
					endEffect.setKeyFrame(startIndex+wf-1);
				}
			}else if(startEffect!=null){
				// With zero frames written, the start effect is pushed to an index no frame uses.
				startEffect.setKeyFrame(-9999);//Effect to none
			}

			return wf;

		}else{
			throw new IOException("bgimage can't load:"+inputPath);
		}

	}
}
