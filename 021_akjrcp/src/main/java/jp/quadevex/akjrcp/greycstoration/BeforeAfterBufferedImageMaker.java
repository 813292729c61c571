/*
 * Builds one comparison picture from two images, drawn side by side on a filled background. Each
 * image gets a centred text label in the top padding band, and an optional description is centred
 * in the bottom band. createBufferedImage sizes the canvas from the padding fields and the two
 * images. It then turns each text into an outline with makeStringShape and places that outline
 * with fillShapInRect.
 */
package jp.quadevex.akjrcp.greycstoration;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class BeforeAfterBufferedImageMaker{

	private String image1Label = "Before";
	private String image2Label = "After";

	private int paddingTop 		= 20;
	private int paddingLeft 	= 10;
	private int paddingRight 	= 10;
	private int paddingBottom 	= 20;
	private int marginCell		= 10;
	
	private String description = "";

	
	
	private Color labelColor = new Color(0, 0, 0);
	private Color backgroundColor = new Color(255, 255, 255);
	private Font labelFont = new Font("Courier", Font.PLAIN, 12);
	public BeforeAfterBufferedImageMaker() {
	}
	public BufferedImage createBufferedImage(Image before , Image after)
	{
		// Example: a 100-pixel-wide before image and a 120-pixel-wide after image give 10 + 100 +
		// 10 + 120 + 10 = 250. The height is 20 + 20 plus the taller image's height, so the
		// shorter image leaves blank space under it.
		int imgW = paddingLeft + before.getWidth(null) + marginCell + after.getWidth(null) + paddingRight;
		int imgH = paddingTop + paddingBottom +  Math.max(before.getHeight(null),after.getHeight(null));
		
		BufferedImage bimage = new BufferedImage(imgW,imgH,BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = (Graphics2D)bimage.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		g2.setBackground(backgroundColor);
		g2.clearRect(0, 0, bimage.getWidth(),bimage.getHeight());

		g2.setColor(labelColor);
		g2.drawImage(before,paddingLeft,paddingTop,null);
		// The label area is the top padding strip directly above the before image, exactly as wide
		// as that image, so the label centres over its picture.
		Rectangle beforeArea = new Rectangle(paddingLeft,0,before.getWidth(null),paddingTop);
		fillShapInRect(g2, beforeArea,makeStringShape(image1Label, labelFont));


		g2.drawImage(after,paddingLeft+before.getWidth(null)+marginCell,paddingTop,null);
		// Same x offset as the after image drawn just above, so this label centres over the second
		// picture.
		Rectangle afterArea = new Rectangle(paddingLeft+before.getWidth(null)+marginCell,0,after.getWidth(null),paddingTop);
		fillShapInRect(g2,afterArea,makeStringShape(image2Label, labelFont));
		
		// The footer spans the full canvas width inside the bottom padding. Its length check keeps
		// an empty description away from makeStringShape.
		if (description.length() > 0) {
		Shape descriptionShape = makeStringShape(description, labelFont);
		Rectangle descriptionArea = new Rectangle(0,bimage.getHeight() - paddingBottom,bimage.getWidth(),paddingBottom);
		fillShapInRect(g2, descriptionArea,descriptionShape);
		}

		
		return bimage;
	}
	public void fillShapInRect(Graphics2D g2, Rectangle rect, Shape shape)
	{
		System.out.println(rect);
		System.out.println(description);
		System.out.println(shape.getBounds());
		int dx = 0;
		int dy = 0;
		// The outline's origin is the text baseline, so its bounds usually have a negative y;
		// subtracting the bounds' x and y moves the outline's top-left corner onto the centred
		// spot. Example: a rect at (10,0) sized 100x20 and bounds x=0, y=-9, 40x12 give cx=30,
		// cy=4, dx=40, dy=13.
		int cx = (rect.width - shape.getBounds().width)/2;
		int cy = (rect.height - shape.getBounds().height)/2;
		dx = rect.x + cx - shape.getBounds().x;
		dy = rect.y + cy - shape.getBounds().y;
		System.out.println(dx+","+dy);
		// The translation is undone right after filling, so the caller's Graphics2D keeps its
		// original coordinates for the next label.
		g2.translate(dx,dy);
		g2.fill(shape);
		g2.translate(-dx, -dy);
	}
	public static Shape makeStringShape(String text,Font font)
	{
		// The 1x1 image exists only to supply a Graphics2D whose font render context TextLayout
		// needs; nothing is drawn on it.
		BufferedImage dstImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D)dstImage.getGraphics();
	 	// TextLayout rejects an empty string, so an empty label fails here.
	 	TextLayout textLayout = new TextLayout(text, font, g2.getFontRenderContext());
	 	Shape shape = textLayout.getOutline(new AffineTransform());
	 	return shape;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
