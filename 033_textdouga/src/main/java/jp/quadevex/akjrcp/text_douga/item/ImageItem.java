/*
 * Draws one still image onto the shared frame image for each frame in which the item is visible.
 * writeFrame decides visibility, asks getDrawRect for the target rectangle, then draws the image
 * with its alpha and movement offsets. Both methods fetch the image by inputPath from the system
 * environment's loader, so inputPath must be set before either is called.
 */
package jp.quadevex.akjrcp.text_douga.item;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.DougaSystem;
import jp.quadevex.akjrcp.text_douga.ImageObject;
import jp.quadevex.akjrcp.text_douga.Messages;
import jp.quadevex.akjrcp.text_douga.SystemEnvironment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageItem extends AbstractItem {
	public static Log log = LogFactory.getLog(ImageItem.class);
	protected String inputPath;

	@Override
	public String toString() {
		return "ImageItem:" + super.toString() + " inputPath=" + inputPath;
	}

	@Override
	public int getZ() {
		return z;
	}

	/**
	 * Returns true when the image was drawn into baseImage for this frame and false when the frame
	 * lies outside the item's time span.
	 */
	@Override
	public boolean writeFrame(DougaPreference preference, ImageObject baseImage, int frame)
			throws IOException {
		boolean written = false;
		// A duration of -1 means the image is drawn on every frame, so the isInFrame check is
		// skipped.
		if( duration==-1 ) {
			written = true;
		}
		double frameTime = getFrameTime(frame, preference.getFps());
		if( !written )
			written = isInFrame(preference, frame);
		if( written ) {
			Rectangle drawRect = getDrawRect(preference, frameTime);
			BufferedImage img = SystemEnvironment.getSystemEnvironment().getImageCasher().loadImage(inputPath);
			log.trace(drawRect);
			if( img==null ) {
				log.warn("img null:"+inputPath);
				DougaSystem.dougaLogger.info(Messages.getString("log.load_faild") + ":" + inputPath);
				throw new IOException("load image faild:");
			}
			log.trace(img.getWidth() + "x" + img.getHeight());
			Graphics2D g2 = (Graphics2D)baseImage.getImage().getGraphics();
			float tp = getFrameTransparent(preference, frameTime);
			log.trace("transparent=" + tp);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// SRC_OVER with the frame's transparency blends the image over what is already in the
			// frame instead of replacing it.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, tp));
			int mx = getMovedX(preference, frameTime);
			int my = getMovedY(preference, frameTime);
			// The whole source image is scaled into the rectangle, shifted by the per-frame
			// movement offsets.
			g2.drawImage(img, drawRect.x + mx, drawRect.y +my, drawRect.x+ mx+drawRect.width, drawRect.y + my+drawRect.height,
					0, 0, img.getWidth(), img.getHeight(), null);
		}
		return written;
	}

	/**
	 * Returns null when the image cannot be loaded. A width or height of 0 means the image's own
	 * size on that axis. With keepAspect and both sizes set, the image is fitted inside width x
	 * height: for a 200x100 image in a 100x100 box, waspect=0.5 and haspect=1.0, so dh becomes
	 * 100*0.5=50, giving 100x50.
	 */
	public Rectangle getDrawRect(DougaPreference preference, double currentTime) {
		BufferedImage img = SystemEnvironment.getSystemEnvironment().getImageCasher().loadImage(inputPath);
		if( img==null ) {
			log.warn("img is null");
			return null;
		}
		int dw = width, dh = height;
		if( width!=0 && height!=0 && keepAspect ) {
			double waspect = (double)dw/(double)img.getWidth();
			double haspect = (double)dh/(double)img.getHeight();
			if( waspect>haspect )
				dw = (int)((double)img.getWidth()*haspect);
			else
				dh = (int)((double)img.getHeight()*waspect);
		}
		if( dw==0 )
			dw = img.getWidth();
		if( dh==0 )
			dh = img.getHeight();

		dw += getMovedWidth(preference, currentTime);
		dh += getMovedHeight(preference, currentTime);
		// The animated size change can shrink the rectangle to zero or below, so each side is kept
		// at least 1 pixel.
		dw = Math.max(1, dw);
		dh = Math.max(1, dh);

		int dx = 0;
		// align 0 uses the item's x, 1 is the left edge, 2 centres and 3 is the right edge; any
		// other value logs a warning and leaves dx at 0.
		if( align==0 ) {
			dx = x;
		} else if( align==1 ) {
			dx = 0;
		} else if( align==3 ) {
			dx = preference.getWidth()-dw;
		} else if( align==2 ) {
			dx = (preference.getWidth()-dw)/2;
		} else {
			log.warn("invalid align:"+align);
		}

		int dy = 0;
		// valign follows the same codes: 0 uses y, 1 is the top, 2 centres, 3 is the bottom, and
		// anything else gives 0.
		if( valign==0 ) {
			dy = y;
		} else if( valign==1 ) {
			dy = 0;
		} else if( valign==3 ) {
			dy = preference.getHeight()-dh;
		} else if( valign==2 ) {
			dy = (preference.getHeight()-dh)/2;
		} else {
			log.warn("invalid valign:"+valign);
		}
		return new Rectangle(dx, dy, dw, dh);
	}

	public String getInputPath() {
		return inputPath;
	}

	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}
}
