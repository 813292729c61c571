/*
 * A fixed-size canvas that paints its image at the top-left corner, or fills its client area with
 * black when no image is set.
 */
package jp.quadevex.akjrcp.ui;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ImageCanvas extends Canvas implements PaintListener {

	private Image image;
	private Color color = new Color(null,0,0,0);

    private int width;
    private int height;

	
	public ImageCanvas(Composite parent, int style) {
		super(parent, style);
		addPaintListener(this);
	}

	public Point computeSize(int hintWidth,int hintHeight,boolean changed) {
		System.out.println(hintWidth+
		"," + hintHeight +
		"," + changed) ;
		// Ignores the size hints and the changed flag, so layouts always get 320 by 240.
		return new Point(320, 240);
	}

	public void paintControl(PaintEvent e) {
		if(image==null){
			e.gc.setBackground(color);
			e.gc.fillRectangle(getClientArea());
		}else{
	        e.gc.drawImage(image, 0, 0);
		}
    }
	public Image getImage() {
		return image;
	}
	public void setImage(Image image) {
		// Does not force a repaint; the new image appears on the next paint event.
		this.image = image;
	}
}
