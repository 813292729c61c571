/*
 * Paints a Shape in layers onto a Graphics2D: an optional offset shadow, then an outline stroke,
 * then a fill, then an overlay in the selection colour clipped to a selection area. createImage
 * sizes an ARGB image with room on every side for the stroke and shadow, moves the shape into it
 * and hands off to paint, so both entry points use the same settings held in the fields. paint
 * reads the fields at call time, so setters must be called before painting to take effect. Colours
 * are 0xRRGGBB integers passed to Color, which ignores the top byte and makes each layer opaque
 * before any composite set on the Graphics2D.
 */
package jp.quadevex.akjrcp.draw;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * 装飾付きの図形を描画するペインター
 *
 */
public class DecoratedShapePainter {

	/** 補正フラグ */
	private boolean antialiase = true;
	/**
	 * Antialiasing for the shadow pass is chosen separately from the outline and fill pass.
	 */
	private boolean antialiaseShadow = true;
	private boolean fill = true;
	private boolean line = true;
	/**
	 * Packed RGB colours for fill, outline and shadow.
	 */
	private int fillColor = 0xffffff;
	private int lineColor = 0x333333;
	private int shadowColor = 0x000000;
	/**
	 * Stroke width in pixels; used for both the outline and the shadow, and as padding in
	 * createImage.
	 */
	private int lineSize = 2;
	/**
	 * Shadow shift in pixels; createImage adds it to the padding on both sides, so a negative
	 * offset shrinks the image.
	 */
	private int shadowOffsetX = 2;
	private int shadowOffsetY = 2;
	/**
	 * The shadow is off by default, so only the outline and fill are painted unless it is enabled.
	 */
	private boolean shadow = false;
	/**
	 * When non-null, paint overlays selectColor on the part of the shape inside this area;
	 * TextItem resets it before painting each line.
	 */
	private Shape selectionShape;
	private int selectColor = 0x008000;

	/**
	 * Returns an image just large enough for the shape plus its stroke and shadow, with the
	 * shape's bounds moved to the padded origin.
	 */
	public BufferedImage createImage(Shape shape) {
		/* ペイント */
		int width = shape.getBounds().width + (shadowOffsetX + lineSize) * 2;
		int height = shape.getBounds().height + (shadowOffsetY + lineSize) * 2;
		BufferedImage bimage = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D)bimage.getGraphics();
        // This shifts the shape's bounds origin past the left and top padding.
        g2.translate(shadowOffsetX + lineSize - shape.getBounds().x, shadowOffsetY + lineSize - shape.getBounds().y);
		paint(g2,shape);
		return bimage;
	}
	
	/**
	 * Draws in a fixed order so later layers cover earlier ones: the shadow below, then the
	 * outline, then the fill over the inner half of the centred stroke, then the selection on top.
	 * The stroke, colour and hints stay set on g2 after return; only the shadow translation is
	 * undone.
	 */
	public void paint(Graphics2D g2, Shape shape) {
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);

		if (shadow) {
			if (antialiaseShadow) {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
			} else {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_OFF);
			}
			// The shadow is both stroked and filled at the offset so its silhouette matches the
			// outlined shape; translating back afterwards keeps the main layers at the original
			// position.
			g2.translate(shadowOffsetX, shadowOffsetY);
			g2.setStroke(new BasicStroke(lineSize));
			g2.setColor(new Color(shadowColor));
			g2.draw(shape);
			g2.fill(shape);
			g2.translate(-shadowOffsetX, -shadowOffsetY);
		}

		if (antialiase) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		} else {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);
		}
		if (line) {
			g2.setStroke(new BasicStroke(lineSize));
			g2.setColor(new Color(lineColor));
			g2.draw(shape);
		}
		if (fill) {
			g2.setColor(new Color(fillColor));
			g2.fill(shape);
		}
		
		// A child Graphics2D carries the clip so g2 stays unclipped for later shapes; filling the
		// whole shape through that clip recolours only the part inside both shape and selection.
		if (selectionShape != null) {
			Graphics2D tmpG = (Graphics2D)g2.create();
			tmpG.clip(selectionShape);
			tmpG.setColor(new Color(selectColor));
			System.out.println("shaped: selection="+selectionShape.getBounds()+"; shape="+shape.getBounds());
			tmpG.fill(shape);
		}
		
	}

	
	/**
	 * 文字をアンチエリアスで描画
	 * 
	 * @return アンチエリアスで描画
	 */
	public boolean isAntialiase() {
		return antialiase;
	}
	
	/**
	 * 文字をアンチエリアスで描画
	 * 
	 * @param antialiase
	 *            アンチエリアスで描画;
	 */	
	public void setAntialiase(boolean antialiase) {
		this.antialiase = antialiase;
	}

	/**
	 * シャドウをアンチエリアスで描画
	 * 
	 * @return シャドウをアンチエリアスで描画
	 */
	public boolean isAntialiaseShadow() {
		return antialiaseShadow;
	}
	/**
	 * シャドウをアンチエリアスで描画
	 * 
	 * @param antialiaseShadow
	 *            シャドウをアンチエリアスで描画;
	 */	
	public void setAntialiaseShadow(boolean antialiaseShadow) {
		this.antialiaseShadow = antialiaseShadow;
	}

	/**
	 * 文字を塗りつぶして描画
	 * 
	 * @return 文字を塗りつぶして描画
	 */
	public boolean isFill() {
		return fill;
	}

	/**
	 * 文字を塗りつぶして描画
	 * 
	 * @param fill
	 *            文字を塗りつぶして描画;
	 */
	public void setFill(boolean fill) {
		this.fill = fill;
	}

	/**
	 * 文字の塗りつぶし色
	 * 
	 * @return 文字の塗りつぶし色
	 */
	public int getFillColor() {
		return fillColor;
	}

	/**
	 * 文字の塗りつぶし色
	 * 
	 * @param fillColor
	 *            文字の塗りつぶし色;
	 */
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	/**
	 * 文字に線を描画する
	 * 
	 * @return 文字に線を描画する
	 */
	public boolean isLine() {
		return line;
	}

	/**
	 * 文字に線を描画する
	 * 
	 * @param line
	 *            文字に線を描画する;
	 */
	public void setLine(boolean line) {
		this.line = line;
	}

	/**
	 * 文字の枠線の色
	 * 
	 * @return 文字の枠線の色
	 */
	public int getLineColor() {
		return lineColor;
	}

	/**
	 * 文字の枠線の色
	 * 
	 * @param lineColor
	 *            文字の枠線の色;
	 */
	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	/**
	 * 文字の枠線ピクセル数
	 * 
	 * @return 文字の枠線ピクセル数
	 */
	public int getLineSize() {
		return lineSize;
	}

	/**
	 * 文字の枠線ピクセル数
	 * 
	 * @param lineSize
	 *            文字の枠線ピクセル数;
	 */
	public void setLineSize(int lineSize) {
		this.lineSize = lineSize;
	}

	
	/**
	 * 文字にシャドウを描画する
	 * 
	 * @return 文字にシャドウを描画する。
	 */
	public boolean isShadow() {
		return shadow;
	}

	/**
	 * 文字にシャドウを描画する
	 * 
	 * @param shadow
	 *            文字にシャドウを描画する。;
	 */
	public void setShadow(boolean shadow) {
		this.shadow = shadow;
	}

	/**
	 * シャドウの枠線の色
	 * 
	 * @return シャドウの枠線の色
	 */
	public int getShadowColor() {
		return shadowColor;
	}

	/**
	 * シャドウの枠線の色
	 * 
	 * @param shadowColor
	 *            シャドウの枠線の色;
	 */
	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
	}

	/**
	 * シャドウの配置位置(横方向)
	 * 
	 * @return シャドウの配置位置(横方向)
	 */
	public int getShadowOffsetX() {
		return shadowOffsetX;
	}

	/**
	 * シャドウの配置位置(横方向)
	 * 
	 * @param shadowOffsetX
	 *            シャドウの配置位置(横方向);
	 */
	public void setShadowOffsetX(int shadowOffsetX) {
		this.shadowOffsetX = shadowOffsetX;
	}

	/**
	 * シャドウの配置位置(縦方向)
	 * 
	 * @return シャドウの配置位置(縦方向)
	 */
	public int getShadowOffsetY() {
		return shadowOffsetY;
	}

	/**
	 * シャドウの配置位置(縦方向)
	 * 
	 * @param shadowOffsetY
	 *            シャドウの配置位置(縦方向);
	 */
	public void setShadowOffsetY(int shadowOffsetY) {
		this.shadowOffsetY = shadowOffsetY;
	}

	/**
	 * 選択色
	 * 
	 * @return 選択色
	 */
	public int getSelectColor() {
		return selectColor;
	}

	/**
	 * 選択色
	 * 
	 * @param selectColor
	 *            選択色;
	 */
	public void setSelectColor(int selectColor) {
		this.selectColor = selectColor;
	}

	/**
	 * 選択領域
	 * 
	 * @return 選択領域
	 */
	public Shape getSelectionShape() {
		return selectionShape;
	}

	/**
	 * Setting null turns the selection overlay off.
	 */
	public void setSelectionShape(Shape selectionShape) {
		this.selectionShape = selectionShape;
	}
}
