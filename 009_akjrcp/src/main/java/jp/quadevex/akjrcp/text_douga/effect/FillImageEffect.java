/*
 * Stretches a stored image over the whole target frame. It is drawn opaque at the key frame and in
 * all-frames mode, and with a fading alpha in the before and after windows. When no image is set,
 * each drawing method logs a warning and returns, leaving the frame untouched. FrameImageEffect
 * extends this class and fills the image field from an exported frame file before delegating here.
 */
package jp.quadevex.akjrcp.text_douga.effect;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import jp.quadevex.akjrcp.text_douga.DougaPreference;

public class FillImageEffect extends VideoEffect {
	
	protected BufferedImage image;

	/**
	 * This is the window of |t|, in seconds, near the key frame where the image is drawn at a
	 * fixed alpha of 0.97 instead of the linear fade. It is this class's own counterpart of the
	 * base fullEffectTime, which it does not read.
	 */
	protected double fullPaintTime = 0.1;
	public FillImageEffect() {

	}
	public String toString() {
		return "FillImageEffect" +  ":image="+image+" " + super.toString();
	}
	public FillImageEffect(BufferedImage image) {
		this.image = image;
	}
	/**
	 * Unlike the colour fill, the fade is measured from 0 rather than from fullPaintTime. With
	 * maxtime 0.2 and t 0.15 the alpha is 1 - 0.15/0.2 = 0.25, while any |t| under 0.1 gives 0.97.
	 */
	public float getFrameTransparent(double t, double maxtime) {
		double time = Math.abs(t);
		if (time < fullPaintTime) {
			return 0.97f;
		}
		return 1-(float)(time / maxtime);
	}
	@Override
	public void effectAfter(DougaPreference preference, BufferedImage baseImage,
			int frame, double time) throws IOException {
		Graphics2D g2 = (Graphics2D)baseImage.getGraphics();

		if (image == null) {
			log.warn("img is null");
			return;
		}
		log.warn("after:"+frame );
		g2.setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, getFrameTransparent(time, getAfterTime())));
		// The source rectangle is the whole image and the destination is the whole frame, so an
		// image of another size is stretched to fit without keeping its aspect ratio.
		g2.drawImage(image, 0, 0,
				baseImage.getWidth(), baseImage.getHeight(), 
				0, 0, image.getWidth(), image.getHeight(), null);
		

	}
	@Override
	public void effectAll(DougaPreference preference, BufferedImage baseImage,
			int frame) throws IOException {
		Graphics2D g2 = (Graphics2D)baseImage.getGraphics();
		if (image == null) {
			log.warn("img is null");
			return;
		}
		g2.drawImage(image, 0, 0,
				baseImage.getWidth(), baseImage.getHeight(), 
				0, 0, image.getWidth(), image.getHeight(), null);

	}
	@Override
	public void effectBefore(DougaPreference preference, BufferedImage baseImage,
			int frame, double time) throws IOException {
		Graphics2D g2 = (Graphics2D)baseImage.getGraphics();
		if (image == null) {
			log.warn("img is null");
			return;
		}
		g2.setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, getFrameTransparent(time, getBeforeTime())));
		log.warn("before:"+frame );
		g2.drawImage(image, 0, 0,
				baseImage.getWidth(), baseImage.getHeight(), 
				0, 0, image.getWidth(), image.getHeight(), null);

	}
	public double getFullPaintTime() {
		return fullPaintTime;
	}
	public void setFullPaintTime(double fullPaintTime) {
		this.fullPaintTime = fullPaintTime;
	}
	public BufferedImage getImage() {
		return image;
	}
	public void setImage(BufferedImage image) {
		this.image = image;
	}
	@Override
	public void effectKeyFrame(DougaPreference preference,
			BufferedImage baseImage, int frame, double time) throws IOException {
		Graphics2D g2 = (Graphics2D)baseImage.getGraphics();
		if (image == null) {
			log.warn("img is null");
			return;
		}
		g2.drawImage(image, 0, 0,
				baseImage.getWidth(), baseImage.getHeight(), 
				0, 0, image.getWidth(), image.getHeight(), null);
	}

}
