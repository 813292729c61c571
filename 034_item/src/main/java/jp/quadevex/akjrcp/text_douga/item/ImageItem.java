/*
 * Draws a still image file, fetched by inputPath through the system image casher, onto the base
 * frame. writeFrame decides visibility from duration and isInFrame, then sizes and places the
 * image with getDrawRect. It draws with bilinear scaling, the fade-adjusted alpha and the movement
 * offsets. Duration -1 keeps the image on every frame.
 */
package jp.quadevex.akjrcp.text_douga.item;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.ImageObject;
import jp.quadevex.akjrcp.text_douga.SystemEnvironment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 画像を表すアイテム
 *
 */
public class ImageItem extends AbstractItem {
	public static Log log = LogFactory.getLog(ImageItem.class);

	/**
	 *  入力ファイルのパス
	 */
	protected String inputPath;

	public String toString() {
		return "ImageItem:" + super.toString() + " inputPath=" + inputPath;
	}

	/**
	 * 重なり順
	 * @return 重なり順
	 */
	public int getZ() {
		return z;
	}

	/**
	 * 描画処理
	 * @param pref 設定
	 * @param baseImage 描画先の画像
	 * @param frameNo フレーム番号
	 * @return 描画したらtrue
	 * @throws IOException
	 */
	public boolean writeFrame(DougaPreference pref, ImageObject baseImage, int frameNo) throws IOException {
		boolean written = false;
		// Duration -1 marks an item shown on every frame, and the time check is skipped.
		if (duration == -1) {
			written = true;
		}
		double frameTime = (frameNo - 1) / pref.getFps();
		if (written == false)
			written = isInFrame(pref, frameNo);
		if (written) {
			Rectangle drawRect = getDrawRect(pref);
			BufferedImage img = SystemEnvironment.getSystemEnvironment().getImageCasher().loadImage(inputPath);
			log.info(drawRect);

			// Checked before drawRect is used: when the image cannot be loaded, getDrawRect has
			// already returned null, and the frame is reported as not written.
			if (img == null) {
				log.warn("img null:" + inputPath);
				return false;
			}
			log.info(img.getWidth() + "x" + img.getHeight());
			Graphics2D g2 = (Graphics2D) baseImage.getImage().getGraphics();
			float tp = this.getFrameTransparent(pref, frameTime);
			log.info("transparent=" + tp);
			// Bilinear interpolation smooths the scaling when the draw rect differs from the image
			// size.
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, tp));
			int mx = this.getMovedX(pref, frameNo);
			int my = this.getMovedY(pref, frameNo);

			g2.drawImage(img, drawRect.x + mx, drawRect.y + my, drawRect.x + mx + drawRect.width, drawRect.y + my + drawRect.height, 0, 0, img.getWidth(), img.getHeight(), null);
		}
		return written;
	}

	/**
	 * 描画矩形を決定する
	 * @return 描画矩形
	 */
	public Rectangle getDrawRect(DougaPreference pref) {
		// Asks the image casher for the image to learn its size; returns null when none comes
		// back.
		BufferedImage img = SystemEnvironment.getSystemEnvironment().getImageCasher().loadImage(inputPath);
		if (img == null) {
			log.warn("img is null");
			return null;
		}
		int dw = width;
		int dh = height;
		// Fits the image inside the box and keeps its ratio: a 200x100 box and a 400x400 image
		// give waspect 0.5 and haspect 0.25, so dw becomes 100 and the rect is 100x100.
		if (dw != 0 && dh != 0 && this.keepAspect == true) {
			double waspect = (double) dw / img.getWidth();
			double haspect = (double) dh / img.getHeight();
			if (waspect > haspect)
				dw = (int) (img.getWidth() * haspect);
			else
				dh = (int) (img.getHeight() * waspect);
			log.info("waspect=" + waspect + " haspect=" + haspect + " dw=" + dw + " dh=" + dh);
		}
		// A zero width or height falls back to the image's own size; when only one side is set,
		// the other is not scaled to match.
		if (dw == 0)
			dw = img.getWidth();
		if (dh == 0)
			dh = img.getHeight();
		int dx = 0;
		// Align 0 uses x as it is, 1 pins the image left, 3 pins it right and 2 centers it; other
		// values warn and use 0. Valign and y follow the same rules vertically.
		if (align == 0) {
			dx = x;
		}else if (align == 1) {
			dx = 0;
		}else if (align == 3) {
			dx = pref.getWidth() - dw;
		} else if (align == 2) {
			dx = (pref.getWidth() - dw) / 2;
		}else {
			log.warn("invalid align:" + align);
		}
		int dy = 0;
		if (valign == 0) {
			dy = y;
		}else if (valign == 1) {
			dy = 0;
		}else if (valign == 3) {
			dy = pref.getHeight() - dh;
		} else if (valign == 2) {
			dy = (pref.getHeight() - dh) / 2;
		}else {
			log.warn("invalid valign:" + valign);
		}
		Rectangle r = new Rectangle(dx, dy, dw, dh);
		return r;
	}

	/**
	 * @return Returns the inputPath.
	 */
	public String getInputPath() {
		return inputPath;
	}

	/**
	 * @param inputPath The inputPath to set.
	 */
	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}

}
