package jp.quadevex.akjrcp.draw;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * Paints a shape with an optional offset shadow, an outline and a fill. Colours are 0xRRGGBB ints
 * passed to new Color(int), so any alpha bits are ignored and the result is opaque.
 */
public class DecoratedShapePainter {

	private boolean antialiase = true;
	private boolean antialiaseShadow = true;

	private boolean fill = true;
	private boolean line = true;

	private int fillColor = 0xffffff;
	private int lineColor = 0xcccccc;
	private int shadowColor = 0x000000;

	private int lineSize = 1;
	private int shadowOffsetX = 2;
	private int shadowOffsetY = 2;

	private boolean shadow = false;

	public BufferedImage createImage(Shape shape){
		// Adds a margin of shadow offset plus line size on each side. For example, a 100x50 shape
		// with offsets 2 and line size 1 gives a 106x56 image.
		int width = shape.getBounds().width + (shadowOffsetX + lineSize)*2;
		int height = shape.getBounds().height + (shadowOffsetY + lineSize)*2;
		BufferedImage bimage
			= new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D)bimage.getGraphics();
		// Moves the shape's bounds origin to the same margin, so the outer half of the stroke and
		// the offset shadow land inside the image rather than at negative coordinates.
		g2.translate(shadowOffsetX+lineSize - shape.getBounds().x, shadowOffsetY+lineSize - shape.getBounds().y);
		this.paint(g2,shape);
		return bimage;
	}

	public void paint(Graphics2D g2,Shape shape) {
		g2.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
		g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );

        shape.getBounds();
        if(this.shadow){
    		if(this.antialiaseShadow){
				g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    		} else {
    			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
    		}
            // The shadow is painted first so the outline and fill cover it. The matching negative
            // translate below must stay, or the outline and fill would be drawn at the shadow
            // offset.
            g2.translate(this.shadowOffsetX, this.shadowOffsetY);

            g2.setStroke(new BasicStroke(this.lineSize));
            g2.setColor(new Color(this.shadowColor));
            // Both draw and fill are used so the shadow covers the stroke width as well as the
            // interior.
            g2.draw(shape);
    		g2.fill(shape);
            g2.translate(-this.shadowOffsetX, -this.shadowOffsetY);
        }
		// Set again after the shadow, because the shadow may have left the other antialiasing
		// setting in place.
		if(this.antialiase){
	        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		} else {
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
		}
        if(this.line){
            g2.setStroke(new BasicStroke(this.lineSize));
    		g2.setColor(new Color(this.lineColor));
    		g2.draw(shape);
        }
        // The fill comes after the outline and paints over the inner half of the stroke, so only
        // the outer half of the line stays visible.
        if(this.fill){
    		g2.setColor(new Color(this.fillColor));
    		g2.fill(shape);
        }
	}

	//getter//setter
	/**
	 * @return the antialiase
	 */
	public boolean isAntialiase() {
		return antialiase;
	}

	/**
	 * @param antialise the antialiase to set
	 */
	public void setAntialiase(boolean antialise) {
		this.antialiase = antialise;
	}

	/**
	 * @return the antialiaseShadow
	 */
	public boolean isAntialiaseShadow() {
		return antialiaseShadow;
	}

	/**
	 * @param antialiseShadow the antialiaseShadow to set
	 */
	public void setAntialiaseShadow(boolean antialiseShadow) {
		this.antialiaseShadow = antialiseShadow;
	}

	/**
	 * @return the fill
	 */
	public boolean isFill() {
		return this.fill;
	}

	/**
	 * @param fill the fill to set
	 */
	public void setFill(boolean fill) {
		this.fill = fill;
	}

	/**
	 * @return the fillColor
	 */
	public int getFillColor() {
		return this.fillColor;
	}

	/**
	 * @param fillColor the fillColor to set
	 */
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	/**
	 * @return the line
	 */
	public boolean isLine() {
		return this.line;
	}

	/**
	 * @param line the line to set
	 */
	public void setLine(boolean line) {
		this.line = line;
	}

	/**
	 * @return the lineColor
	 */
	public int getLineColor() {
		return this.lineColor;
	}

	/**
	 * @param lineColor the lineColor to set
	 */
	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	/**
	 * @return the lineSize
	 */
	public int getLineSize() {
		return this.lineSize;
	}

	/**
	 * @param lineSize the lineSize to set
	 */
	public void setLineSize(int lineSize) {
		this.lineSize = lineSize;
	}

	/**
	 * @return the shadow
	 */
	public boolean isShadow() {
		return this.shadow;
	}

	/**
	 * @param shadow the shadow to set
	 */
	public void setShadow(boolean shadow) {
		this.shadow = shadow;
	}

	/**
	 * @return the shadowColor
	 */
	public int getShadowColor() {
		return this.shadowColor;
	}

	/**
	 * @param shadowColor the shadowColor to set
	 */
	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
	}

	/**
	 * @return the shadowOffsetX
	 */
	public int getShadowOffsetX() {
		return this.shadowOffsetX;
	}

	/**
	 * @param shadowOffsetX the shadowOffsetX to set
	 */
	public void setShadowOffsetX(int shadowOffsetX) {
		this.shadowOffsetX = shadowOffsetX;
	}

	/**
	 * @return the shadowOffsetY
	 */
	public int getShadowOffsetY() {
		return this.shadowOffsetY;
	}

	/**
	 * @param shadowOffsetY the shadowOffsetY to set
	 */
	public void setShadowOffsetY(int shadowOffsetY) {
		this.shadowOffsetY = shadowOffsetY;
	}
}
