/*
 * Draws a rectangle, oval or line in one color onto the base image, filled or outlined, with a
 * chosen stroke width and antialiasing. writeFrame uses the AbstractItem timing to decide
 * visibility, applies the fade transparency and movement offsets, and changes the shape's size
 * over time by the moved width and height.
 */
package jp.quadevex.akjrcp.text_douga.item;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.IOException;

import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.ImageObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DrawingItem extends AbstractItem {
	public static Log log = LogFactory.getLog(DrawingItem.class);

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	protected int color=0xff0000;
	protected boolean fill =false;

	public boolean isFill() {
		return fill;
	}

	public void setFill(boolean fill) {
		this.fill = fill;
	}
	public static final int TYPE_RECT = 0;
	public static final int TYPE_OVAL = 1;
	public static final int TYPE_LINE = 2;
	/**
	 * TYPE_RECT and TYPE_LINE are tested by value; every other value, TYPE_OVAL included, draws an
	 * oval.
	 */
	protected int drawType =0;
	protected int lineSize =1;

	public int getDrawType() {
		return drawType;
	}

	public void setDrawType(int drawType) {
		this.drawType = drawType;
	}

	public int getLineSize() {
		return lineSize;
	}

	public void setLineSize(int lineSize) {
		this.lineSize = lineSize;
	}

	protected boolean antialiase=true;

	public String toString(){
		return "DrawingItem:"+super.toString()+" color="+color
		;
	}
	
	public int getZ() {
		return z;
	}
	public boolean writeFrame(DougaPreference preference, ImageObject baseImage,int frame) throws IOException{
		//描かれるか
		boolean written=false;
		if(duration==-1){
			written = true;
		}
		double frameTime = getFrameTime(frame, preference.getFps());
		if(written ||isInFrame(preference, frame)){
			// A zero-sized item draws nothing, yet still reports written = true while it is in
			// time.
			if(getWidth()>0 && getHeight()>0){
			Rectangle drawRect = getDrawRect(preference);
			Graphics2D g2 = (Graphics2D)baseImage.getImage().getGraphics();
			float tp=getFrameTransparent(preference,frameTime);

			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,tp));

			int mx = getMovedX(preference,frameTime);
			int my = getMovedY(preference,frameTime);
			// The size changes at the per-second growth rates. For example, width 100 with
			// moveWidth -20 reaches 0 after 5 seconds, and from then on the check below skips the
			// shape.
			int drawW =drawRect.width+getMovedWidth(preference, frameTime);
			int drawH =drawRect.height+getMovedHeight(preference, frameTime);
			// lineSize affects outlines and lines only; Java2D fills ignore the stroke.
			g2.setStroke(new BasicStroke(lineSize));
			g2.setColor(new Color(color));
			if(antialiase){
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			}else{
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			}
			// Both lengths must be positive, so a line always runs right and down from its start
			// point.
			if(drawW>0 && drawH>0){
				// fill only changes rectangles and ovals; a line is drawn the same either way.
				if(fill){

					if(drawType==TYPE_RECT){
						g2.fillRect(
								drawRect.x+mx,
								drawRect.y+my,
								drawW,
								drawH);
					}else if(drawType==TYPE_LINE){
						// Here drawW and drawH are used as the lengths of the line from its
						// moved start point.
						g2.drawLine(
								drawRect.x+mx,
								drawRect.y+my,
								drawRect.x+mx+drawW,
								drawRect.y+my+drawH
								);
					}else{
						g2.fillOval(
								drawRect.x+mx,
								drawRect.y+my,
								drawW,
								drawH);
					}
				}else{
					if(drawType==TYPE_RECT){
						g2.drawRect(
								drawRect.x+mx,
								drawRect.y+my,
								drawW,
								drawH);
					}else if(drawType==TYPE_LINE){
						g2.drawLine(
								drawRect.x+mx,
								drawRect.y+my,
								drawRect.x+mx+drawW,
								drawRect.y+my+drawH
								);
					}else{
						g2.drawOval(
								drawRect.x+mx,
								drawRect.y+my,
								drawW,
								drawH);
					}
				}
			}
			}
			
			written = true;
		}
		return written;
	}

	public Rectangle getDrawRect(DougaPreference preference){
		return new Rectangle(getX(), getY(), getWidth(), getHeight());
	}

	public boolean isAntialiase() {
		return antialiase;
	}

	public void setAntialiase(boolean antialiase) {
		this.antialiase = antialiase;
	}
	
}
