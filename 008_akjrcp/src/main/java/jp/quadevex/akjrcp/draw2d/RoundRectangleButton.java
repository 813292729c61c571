package jp.quadevex.akjrcp.draw2d;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FocusBorder;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;

/**
 * Figure that acts as a button. It draws a filled rounded rectangle with a centred label, shows a
 * focus border while the pointer is over it, and calls clickButton on mouse release.
 */
public class RoundRectangleButton extends Figure implements MouseMotionListener,
		MouseListener {

	private String label = "";
	private int roundX = 20;
	private int roundY = 20;
	private Font font = new Font(null, "MS Mincho", 32, SWT.NONE);

	/**
	 * コンストラクタ
	 */
	public RoundRectangleButton() {
		addMouseMotionListener(this);
		addMouseListener(this);
	}

	public void paintFigure(Graphics g) {
		// Corner arc width and height come from roundX and roundY, which default to 20.
		g.fillRoundRectangle(getClientArea(), roundX, roundY);
		g.setFont(font);

		// A new TextLayout is built on every paint and disposed at the end, because it holds
		// native resources.
		TextLayout textLayout = new TextLayout(null);
		textLayout.setText(label);
		textLayout.setFont(font);
		// Giving the layout the client width lets SWT.CENTER centre the text and wrap long labels.
		textLayout.setWidth(getClientArea().width);
		textLayout.setAlignment(SWT.CENTER);
		org.eclipse.swt.graphics.Rectangle rect = textLayout.getBounds();
		// Vertical centring: a 60-pixel area with 20-pixel text starts at 20. Text taller than the
		// area gives a negative offset.
		g.drawTextLayout(textLayout, getClientArea().x, getClientArea().y
				+ (getClientArea().height - rect.height) / 2);
		textLayout.dispose();
	}

	/**
	 * Returns the font.
	 * 
	 * @return font
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * Sets the font.
	 * 
	 * @param font
	 *            The font to set
	 */
	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * Returns the label.
	 * 
	 * @return label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the label.
	 * 
	 * @param label
	 *            The label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns the roundX.
	 * 
	 * @return roundX
	 */
	public int getRoundX() {
		return roundX;
	}

	/**
	 * Sets the roundX.
	 * 
	 * @param roundX
	 *            The roundX to set
	 */
	public void setRoundX(int roundX) {
		this.roundX = roundX;
	}

	/**
	 * Returns the roundY.
	 * 
	 * @return roundY
	 */
	public int getRoundY() {
		return roundY;
	}

	/**
	 * Sets the roundY.
	 * 
	 * @param roundY
	 *            The roundY to set
	 */
	public void setRoundY(int roundY) {
		this.roundY = roundY;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.draw2d.MouseMotionListener#mouseDragged(org.eclipse.draw2d.MouseEvent)
	 */
	public void mouseDragged(MouseEvent me) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.draw2d.MouseMotionListener#mouseEntered(org.eclipse.draw2d.MouseEvent)
	 */
	public void mouseEntered(MouseEvent me) {
		// The border shows only while the pointer is inside; repaint makes the change visible.
		setBorder(new FocusBorder());
		repaint();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.draw2d.MouseMotionListener#mouseExited(org.eclipse.draw2d.MouseEvent)
	 */
	public void mouseExited(MouseEvent me) {
		setBorder(null);
		repaint();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.draw2d.MouseMotionListener#mouseHover(org.eclipse.draw2d.MouseEvent)
	 */
	public void mouseHover(MouseEvent me) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.draw2d.MouseMotionListener#mouseMoved(org.eclipse.draw2d.MouseEvent)
	 */
	public void mouseMoved(MouseEvent me) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.draw2d.MouseListener#mouseDoubleClicked(org.eclipse.draw2d.MouseEvent)
	 */
	public void mouseDoubleClicked(MouseEvent me) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.draw2d.MouseListener#mousePressed(org.eclipse.draw2d.MouseEvent)
	 */
	public void mousePressed(MouseEvent me) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.draw2d.MouseListener#mouseReleased(org.eclipse.draw2d.MouseEvent)
	 */
	public void mouseReleased(MouseEvent me) {
		// The click fires on any release, with no check for a matching press.
		clickButton();
	}

	/**
	 * Does nothing here; subclasses override it to act on a click.
	 */
	protected void clickButton() {

	}
}
