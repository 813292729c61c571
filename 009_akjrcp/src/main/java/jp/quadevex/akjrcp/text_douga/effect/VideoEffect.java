/*
 * Base for time-based effects tied to one key frame. writeFrame turns frame numbers into seconds
 * with the preference's fps and passes the image to one of four subclass hooks. effectAll runs in
 * mode -1 and effectKeyFrame on the key frame. effectBefore or effectAfter run inside the
 * beforeTime or afterTime window, with a signed offset from the key frame. Frames outside every
 * window are left untouched, which writeFrame reports by returning false.
 */
package jp.quadevex.akjrcp.text_douga.effect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;

import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.EffectData;
import jp.quadevex.akjrcp.text_douga.ImageObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class VideoEffect implements EffectData {
	/**
	 * Because the field is static on the base, this class and every subclass share one logger.
	 */
	public static Log log = LogFactory.getLog(VideoEffect.class);
	/**
	 * 無効な時間
	 */
	public static final int NULL_TIME = -9999;
	/**
	 * キーになるフレーム番号
	 */
	private int keyFrame    = NULL_TIME;
	/**
	 * キーフレームの前後に効果をかける秒数
	 */
	private double beforeTime = 0.2d;
	private double afterTime = 0.2d;
	/**
	 * Seconds around the key frame for which FillColorEffect keeps full strength; 0 means its fade
	 * starts at once.
	 */
	protected double fullEffectTime = 0;
	public double getFullEffectTime() {
		return fullEffectTime;
	}
	public void setFullEffectTime(double fullPaintTime) {
		this.fullEffectTime = fullPaintTime;
	}
	public String toString() {
		return "keyFrame=" + keyFrame + " beforeTime=" + beforeTime
				+ " afterTime=" + afterTime + " mode="+mode + " fullEffect="+fullEffectTime+" exportDir="+exportDir;
	}
	public double getAfterTime() {
		return afterTime;
	}
	public void setAfterTime(double afterTime) {
		this.afterTime = afterTime;
	}
	public double getBeforeTime() {
		return beforeTime;
	}
	public void setBeforeTime(double beforeTime) {
		this.beforeTime = beforeTime;
	}
	public int getKeyFrame() {
		return keyFrame;
	}
	@Override
	public void setKeyFrame(int keyFrame) {
		this.keyFrame = keyFrame;
	}
	/**
	 *
	 * @see jp.quadevex.akjrcp.text_douga.EffectData#writeFrame(jp.quadevex.akjrcp.text_douga.DougaPreference, jp.quadevex.akjrcp.text_douga.ImageObject, int)
	 */
	@Override
	public boolean writeFrame(DougaPreference preference, ImageObject baseImage,
			int frame) throws IOException {
		// Mode -1 skips all timing, so the key frame and the windows are ignored and every frame
		// gets the full effect.
		if (mode == -1) {
			effectAll(preference, baseImage.getImage(), frame);
			return true;
		}
		// BigDecimal division with DECIMAL64 keeps frame/fps to 16 significant digits before
		// converting to double, and a zero fps makes divide throw ArithmeticException. For
		// example, fps 10 and keyFrame 20 give a keyTime of 2.0.
		double keyTime = new BigDecimal(""+keyFrame).divide(
				new BigDecimal(""+preference.getFps()), MathContext.DECIMAL64).doubleValue();
		double frameTime = new BigDecimal(""+frame).divide(
				new BigDecimal(""+preference.getFps()), MathContext.DECIMAL64).doubleValue();
		if (frame == keyFrame) {
			// keyフレーム用
			log.info("effect-keyframe: frame="+frame);
			effectKeyFrame(preference, baseImage.getImage(), frame, 0);
			return true;
		}

		// Both window bounds are exclusive. With keyTime 2.0 and beforeTime 0.2, frame 19 at 1.9
		// lands here with time -0.1, so before offsets are negative and after offsets are
		// positive.
		if (frameTime < keyTime && frameTime > (keyTime - beforeTime)) {
			// 前に効果を
			double time = frameTime - keyTime;
			log.info("before-effect:"+frameTime+","+time+" frame="+frame);
			effectBefore(preference, baseImage.getImage(), frame, time);
			return true;
		}
		if (frameTime > keyTime && frameTime < (keyTime + afterTime)) {
			// 後に効果を
			double time = frameTime - keyTime;
			log.info("after-effect:"+frameTime+","+time+" frame="+frame);
			effectAfter(preference, baseImage.getImage(), frame, time);
			return true;
		}
		return false;
	}
	/**
	 * 画像全面に効果を与える
	 * @param preference
	 * @param baseImage
	 * @param frame
	 */
	abstract public void effectAll(DougaPreference preference, BufferedImage baseImage,
			int frame) throws IOException;
	/**
	 * 画像前に効果。 ただし keyフレームは含まない
	 * @param time -beforeTime - 0
	 */
	abstract public void effectBefore(DougaPreference preference, BufferedImage baseImage,
			int frame, double time) throws IOException;
	/**
	 * 画像後に効果
	 * @param time 0 - afterTime
	 */
	abstract public void effectAfter(DougaPreference preference, BufferedImage baseImage,
			int frame, double time) throws IOException;
	
	/**
	 * keyフレーム用
	 * @param time 0
	 */
	abstract public void effectKeyFrame(DougaPreference preference, BufferedImage baseImage,
			int frame, double time) throws IOException;
	
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	/**
	 * It defaults to 0, and writeFrame uses key-frame timing for any value other than -1.
	 */
	private int mode;
	
	/**
	 * FrameImageEffect builds the paths of exported frame files from this directory, so it must be
	 * set before those effects draw.
	 */
	private File exportDir;
	public File getExportDir() {
		return exportDir;
	}
	@Override
	public void setExportDir(File exportDir) {
		this.exportDir = exportDir;
	}
}
