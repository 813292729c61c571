/*
 * Fills a rectangle with one color on each frame whose time falls within the item's start and
 * duration, or on every frame when duration is -1. writeFrame paints a canvas-sized scratch image
 * in the color, then composites it onto the base image. The alpha comes from getFrameTransparent,
 * so the fill fades, and the offsets come from getMovedX and getMovedY.
 */
package jp.quadevex.akjrcp.text_douga.item;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.ImageObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 単色を出力するアイテム。主に背景用
 *
 */
public class ColorItem extends AbstractItem {
	public static Log log = LogFactory.getLog(ColorItem.class);

	/**
	 *  色 0-0xffffff
	 */
	protected int color;

	/**
	 * Sets transparent directly; the timing and layout fields keep their AbstractItem defaults
	 * until they are set.
	 */
	public ColorItem(int color, float transparent) {
		this.color = color;
		this.transparent = transparent;
	}

	public String toString() {
		return "ColorItem:" + super.toString() + " color=" + color;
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
		if (duration == -1)
			written = true;
		// Frame 1 maps to time 0; at 30 fps, frame 31 maps to 1.0 seconds. This time drives the
		// fade alpha below.
		double frameTime = (frameNo - 1) / pref.getFps();
		if (written == false)
			written = isInFrame(pref, frameNo);
		if (written) {
			Rectangle drawRect = getDrawRect(pref);

			// Color(int) uses only the low 24 bits as RGB and is fully opaque, so the composite
			// alone sets the alpha.
			BufferedImage img = new BufferedImage(pref.getWidth(), pref.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D bg2 = (Graphics2D) img.getGraphics();
			bg2.setColor(new Color(color));
			bg2.fillRect(0, 0, pref.getWidth(), pref.getHeight());

			log.info(img.getWidth() + "x" + img.getHeight());
			Graphics2D g2 = (Graphics2D)baseImage.getImage().getGraphics();
			float tp = this.getFrameTransparent(pref, frameTime);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, tp));
			int mx = this.getMovedX(pref, frameNo);
			int my = this.getMovedY(pref, frameNo);

			// Stretches the scratch image onto the draw rect shifted by the move offsets;
			// getDrawRect is always the whole canvas, so a non-zero move slides the fill partly
			// off-screen.
			g2.drawImage(img, drawRect.x + mx, drawRect.y + my, drawRect.x + drawRect.width + mx, drawRect.y + drawRect.height + my, 0, 0, img.getWidth(), img.getHeight(), null);
		}
		return written;
	}

	/**
	 * 描画矩形を決定する
	 * @return 描画矩形
	 */
	public Rectangle getDrawRect(DougaPreference pref) {
		Rectangle r = new Rectangle(0, 0, pref.getWidth(), pref.getHeight());
		return r;
	}

	/**
	 * 重なり順
	 * @return 重なり順
	 */
	public int getZ() {
		return z;
	}
}
