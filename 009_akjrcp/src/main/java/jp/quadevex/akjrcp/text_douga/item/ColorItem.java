/*
 * Paints one solid color over the whole frame, blended at the item's per-frame transparency and
 * shifted by its movement offsets. writeFrame decides visibility from the AbstractItem timing,
 * builds a frame-sized image filled with the color, and composites it onto the base image at
 * getDrawRect, which always covers the full frame.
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

public class ColorItem extends AbstractItem{
	public static Log log = LogFactory.getLog(ColorItem.class);

	/**
	 * Packed RGB as read by java.awt.Color's int constructor, which ignores the top byte and makes
	 * the color opaque; see-through drawing comes from the composite instead.
	 */
	protected int color;

	public ColorItem(int color,float transparent) {
		super();
		this.color = color;
		this.transparent = transparent;
	}
	public String toString(){
		return "ColorItem:"+super.toString()+" color="+color
		;
	}
	
	public int getZ() {
		return z;
	}
	public boolean writeFrame(DougaPreference preference, ImageObject baseImage,int frame) throws IOException{
		//描かれるか
		boolean written=false;
		// isInFrame is never true for duration -1, so an unbounded item is forced to draw here.
		if(duration==-1){
			written = true;
		}
		double frameTime = getFrameTime(frame, preference.getFps());
		if(written ||isInFrame(preference, frame)){
			Rectangle drawRect = getDrawRect(preference);
			BufferedImage img = new BufferedImage(preference.getWidth(),preference.getHeight(),BufferedImage.TYPE_INT_RGB);
			Graphics2D bg2 = (Graphics2D)img.getGraphics();
			bg2.setColor(new Color(color));
			bg2.fillRect(0,0,preference.getWidth(),preference.getHeight());
			log.info(img.getWidth()+"x"+img.getHeight());

			Graphics2D g2 = (Graphics2D)baseImage.getImage().getGraphics();
			float tp=getFrameTransparent(preference,frameTime);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,tp));

			int mx = getMovedX(preference,frameTime);
			int my = getMovedY(preference,frameTime);
			// Both source and destination corners are given, so the fill image is scaled to the
			// draw rectangle; with movement the colored area slides and part of it leaves the
			// frame.
			g2.drawImage(img,
					drawRect.x+mx,
					drawRect.y+my,
					drawRect.x + drawRect.width+mx,
					drawRect.y + drawRect.height+my,
					0,0,img.getWidth(),img.getHeight(),
					null
					);
			
			written = true;
		}
		return written;
	}

	public Rectangle getDrawRect(DougaPreference preference){
		return new Rectangle(0, 0, preference.getWidth(),preference.getHeight());
	}
}
