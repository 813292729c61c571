/*
 * Covers the whole frame with one solid RGB colour. At the key frame, and on every frame in
 * all-frames mode, the fill is opaque. In the before and after windows it is drawn SRC_OVER with
 * an alpha from getFrameTransparent, so the colour is strongest near the key frame and thins out
 * away from it. Each call takes a new Graphics2D from the target image, so composite settings do
 * not carry over between frames.
 */
package jp.quadevex.akjrcp.text_douga.effect;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import jp.quadevex.akjrcp.text_douga.DougaPreference;

public class FillColorEffect extends VideoEffect {
	
	protected int fillColor;

	public String toString() {
		return "FillColorEffect" +  ":color="+fillColor+" " + super.toString();
	}
	public FillColorEffect(int color) {
		this.fillColor = color;
	}
	/**
	 * Alpha stays 1 while |t| is under fullEffectTime, then falls linearly towards 0 at maxtime.
	 * For example, fullEffectTime 0, maxtime 0.2 and t -0.05 give 1 - 0.05/0.2 = 0.75. Callers
	 * pass getBeforeTime or getAfterTime as maxtime, and writeFrame keeps |t| below it, so the
	 * result stays in the 0..1 range that AlphaComposite.getInstance accepts.
	 */
	public float getFrameTransparent(double t, double maxtime) {
		double time = Math.abs(t);
		if (time < fullEffectTime) {
			return 1;
		}
		float value = 1-Math.abs((float)((time-fullEffectTime) / (maxtime-fullEffectTime)));
		if (value > 1) {
			log.warn("invalid: t="+t+" max="+maxtime+" v="+value);
			return 1;
		}
		log.info("t="+t+" max="+maxtime+" v="+value);
		return value;
	}
	@Override
	public void effectAfter(DougaPreference preference, BufferedImage baseImage,
			int frame, double time) throws IOException {
		Graphics2D g2 = (Graphics2D)baseImage.getGraphics();
		// new Color(int) reads the low 24 bits as RGB and is always opaque, so any transparency
		// comes only from the composite set below.
		g2.setColor(new Color(fillColor));

		g2.setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, getFrameTransparent(time, getAfterTime())));
		g2.fillRect(0, 0, baseImage.getWidth(), baseImage.getHeight());
	}
	@Override
	public void effectAll(DougaPreference preference, BufferedImage baseImage,
			int frame) throws IOException {
		Graphics2D g2 = (Graphics2D)baseImage.getGraphics();
		g2.setColor(new Color(fillColor));
		g2.fillRect(0, 0, baseImage.getWidth(), baseImage.getHeight());
	}
	@Override
	public void effectBefore(DougaPreference preference, BufferedImage baseImage,
			int frame, double time) throws IOException {
		Graphics2D g2 = (Graphics2D)baseImage.getGraphics();
		g2.setColor(new Color(fillColor));
		float f = getFrameTransparent(time, getBeforeTime());
		log.info("trans="+f);
		g2.setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, f));
		g2.fillRect(0, 0, baseImage.getWidth(), baseImage.getHeight());
	}
	public int getFillColor() {
		return fillColor;
	}
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}
	@Override
	public void effectKeyFrame(DougaPreference preference,
			BufferedImage baseImage, int frame, double time) throws IOException {
		// The key frame gets an opaque fill with the default composite, matching full strength at
		// t = 0.
		Graphics2D g2 = (Graphics2D)baseImage.getGraphics();
		g2.setColor(new Color(fillColor));
		g2.fillRect(0, 0, baseImage.getWidth(), baseImage.getHeight());
	}

}
