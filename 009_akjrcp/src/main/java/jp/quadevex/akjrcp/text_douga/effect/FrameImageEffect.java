/*
 * Fades an exported video frame, read from disk, over the frames on one side of the key frame. The
 * constructor enables only the before or the after window and sets fullPaintTime to 0. Before
 * frames use the key frame's file and after frames use the file of the frame just ahead of it,
 * found under getExportDir.
 */
package jp.quadevex.akjrcp.text_douga.effect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.VideoSystem;

public class FrameImageEffect extends FillImageEffect {
	public String toString() {
		return "FrameImageEffect: " + super.toString();
	}
	public FrameImageEffect(boolean effectBefore, double effectTime) {
		this.fullPaintTime = 0;
		if (effectBefore) {
			setBeforeTime(effectTime);
			setAfterTime(0);
		} else {
			setBeforeTime(0);
			setAfterTime(effectTime);
		}
	}
	public void loadImage(int frame) throws IOException {
		// The image is read once and kept, and later calls reuse it whatever frame number they ask
		// for. A missing file leaves it null, which the superclass treats as nothing to draw.
		if (image == null) {
			if(frame<0)
			{
				log.warn("keyframe is under 0");
				return;
			}
			String imgPath = VideoSystem.getFrameFilePath(getExportDir(), frame);
			File file = new File(imgPath);
			if (file.exists()) {
				this.image = ImageIO.read(file);
			}
		}
	}
	@Override
	public void effectKeyFrame(DougaPreference preference,
			BufferedImage baseImage, int frame, double time) throws IOException {
		// The key frame itself is covered only in after mode, at time 0, which gives full alpha.
		if (getAfterTime() > 0) {
		loadImage(getKeyFrame() - 1);
		super.effectAfter(preference, baseImage, frame, time);
		}
	}
	@Override
	public void effectBefore(DougaPreference preference,
			BufferedImage baseImage, int frame, double time) throws IOException {
		loadImage(getKeyFrame());
		super.effectBefore(preference, baseImage, frame, time);
	}
	@Override
	public void effectAfter(DougaPreference preference,
			BufferedImage baseImage, int frame, double time) throws IOException {
		loadImage(getKeyFrame() -1);
		super.effectAfter(preference, baseImage, frame, time);
	}
}
