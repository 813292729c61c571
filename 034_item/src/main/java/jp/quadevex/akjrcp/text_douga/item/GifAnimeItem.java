/*
 * Plays an animated GIF file as an item, picking each frame by the time since the start and the
 * per-frame delays in the GIF metadata. One GIFImageReader is opened lazily on inputPath and kept,
 * so getGifDuration, findAnimationFrame and writeFrame all read from the same stream. The item
 * shows for loop passes of the animation, or without end after its start when loop is -1. The
 * duration field does not decide visibility here; only getLastTime checks it.
 */
package jp.quadevex.akjrcp.text_douga.item;

import com.sun.imageio.plugins.gif.GIFImageMetadata;
import com.sun.imageio.plugins.gif.GIFImageReader;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.ImageObject;

public class GifAnimeItem extends ImageItem {
	private GIFImageReader reader;

	/**
	 * Number of animation passes to play; -1 means keep playing from the start time on.
	 */
	private int loop = 1;

	public String toString() {
		return "GifAnimeItem:loop=" + loop + " " + super.toString();
	}

	/**
	 * @return Returns the reader.
	 */
	private GIFImageReader getGifReader() {
		// Reuses the cached reader, so the input file is opened only once per item.
		if (reader != null)
			return reader;
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("GIF");
		reader = (GIFImageReader) readers.next();
		if (reader == null) {
			log.warn("render null");
			return null;
		}

		try {
			// If opening fails, the exception is printed and the reader is still returned, with no
			// input set.
			ImageInputStream iis = ImageIO.createImageInputStream(new FileInputStream(new File(getInputPath())));
			reader.setInput(iis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return reader;
	}

	/**
	 * アニメーション1周分の時間(秒)を求める。
	 */
	private double getGifDuration() {
		double duration = 0;
		GIFImageReader reader = getGifReader();

		try {
			int num = reader.getNumImages(true);

			int deleys = 0;
			for (int i = 0; i < num; i++) {
				GIFImageMetadata md = (GIFImageMetadata) reader.getImageMetadata(i);
				// GIF delay times are in hundredths of a second, so the sum divided by 100 gives
				// seconds per pass; all-zero delays leave 0.
				deleys += md.delayTime;
			}
			if (deleys > 0) {
				duration = deleys / 100.0;
			}
		} catch (IIOException e) {
			e.printStackTrace();
		}
		return duration;
	}

	/**
	 * 画面上の時間とアニメーションインデックスを対応させる。
	 */
	public int findAnimationFrame(double animationTime) {
		// Example: delays of 10, 10 and 20 give 0.4 s per pass. An animationTime of 0.55 wraps to
		// 0.15, so fnumber is 15. The running totals are 10, then 20, so frame index 1 is
		// returned.
		double mod = animationTime % getGifDuration();
		int fnumber = (int) (mod * 100);
		log.info("mod:" + mod + " fnumber:" + fnumber);

		try {
			int num = getGifReader().getNumImages(true);

			int total = 0;
			for (int i = 0; i < num; i++) {
				GIFImageMetadata md = (GIFImageMetadata) getGifReader().getImageMetadata(i);
				total += md.delayTime;
				if (fnumber < total)
					return i;
			}

		} catch (IIOException e) {
			e.printStackTrace();
		}
		// Reached when fnumber is not below the summed delays, or after a read failure; frame 0 is
		// the fallback.
		log.warn("invalid fnumber:" + fnumber);
		return 0;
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
		double animationTime = 0;
		double frameTime = (frameNo - 1) / pref.getFps();
		// Visible from startTime until one pass length times loop has passed. With loop -1 this
		// bound falls before startTime, so the else branch handles endless play.
		if (frameTime >= getStartTime() && frameTime < getStartTime() + getGifDuration() * loop) {
			log.info("intime:" + frameTime + " start=" + getStartTime() + " end=" + (getStartTime() + getGifDuration()));
			written = true;
			animationTime = (frameTime - getStartTime());

		} else if (frameTime >= getStartTime() && loop == -1) {
			written = true;
			animationTime = frameTime - getStartTime();
		}
		if (written) {
			int f = findAnimationFrame(animationTime);
			log.warn("index=" + f + " animationFrame=" + animationTime);
			BufferedImage img = getGifReader().read(f);
			Rectangle drawRect = getDrawRect(pref, img.getWidth(), img.getHeight());
			log.info(drawRect);

			log.info(img.getWidth() + "x" + img.getHeight());
			Graphics2D g2 = (Graphics2D) baseImage.getImage().getGraphics();
			// Uses the constant transparent value, so GIF items get no fade-in or fade-out.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getTransparent()));
			int mx = this.getMovedX(pref, frameNo);
			int my = this.getMovedY(pref, frameNo);
			if (frameNo == 1) {
				System.out.println("mx:" + mx + ",my=" + my);
			}

			g2.drawImage(img, drawRect.x + mx, drawRect.y + my, drawRect.x + drawRect.width + mx, drawRect.y + drawRect.height + my, 0, 0, img.getWidth(), img.getHeight(), null);
		}

		return written;

	}

	/**
	 * 描画矩形を決定する
	 * @return 描画矩形
	 */
	public Rectangle getDrawRect(DougaPreference pref, int w, int h) {
		// A width or height of 0 means the decoded frame's own size is used, without keeping the
		// aspect ratio.
		int dw = getWidth();
		int dh = getHeight();
		if (dw == 0)
			dw = w;
		if (dh == 0)
			dh = h;
		int dx = 0;
		if (getAlign() == 0) {
			dx = getX();
		}else if (getAlign() == 1) {
			dx = 0;
		}else if (getAlign() == 3) {
			dx = pref.getWidth() - dw;
		} else if (getAlign() == 2) {
			// Centers on the canvas: a canvas 640 wide and dw 100 give dx 270. An align outside 0
			// to 3 logs a warning and leaves dx at 0.
			dx = (pref.getWidth() - dw) / 2;
		}else {
			log.warn("invalid align:" + getAlign());
		}
		int dy = 0;
		if (getValign() == 0) {
			dy = getY();
		}else if (getValign() == 1) {
			dy = 0;
		}else if (getValign() == 3) {
			dy = pref.getHeight() - dh;
		} else if (getValign() == 2) {
			dy = (pref.getHeight() - dh) / 2;
		}else {
			log.warn("invalid valign:" + getValign());
		}
		Rectangle r = new Rectangle(dx, dy, dw, dh);
		return r;
	}

	/**
	 * @return Returns the loop.
	 */
	public int getLoop() {
		return loop;
	}

	/**
	 * @param loop The loop to set.
	 */
	public void setLoop(int loop) {
		this.loop = loop;
	}

	/**
	 * End time is one pass length times loop after the start; duration -1 reports 0.
	 */
	public double getLastTime() {
		if (duration != -1)
			return getStartTime() + getGifDuration() * loop;
		else
			return 0;
	}
}
