/*
 * Draws one timed block of text onto each video frame it covers. writeFrame checks whether the
 * frame time falls within the item's start and duration, builds the wrapped line layouts once
 * through InitializeShape, and lets subclasses update per-frame state through beforeWriteFrame. It
 * then places the block with getDrawRect and paints each line's outline with the shared
 * DecoratedShapePainter at the frame's transparency. Subclasses change the drawing by overriding
 * beforeWriteFrame and getSelectionShape, which is read once per line.
 */
package jp.quadevex.akjrcp.text_douga.item;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.IOException;

import jp.quadevex.akjrcp.draw.DecoratedShapePainter;
import jp.quadevex.akjrcp.draw.TextLinesLayout;
import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.ImageObject;

import org.apache.commons.lang.StringUtils;

/**
 * テキストレイヤー<br>
 * 個別のテキストを表示するクラスです。<br>
 * シェーディング、文字アニメーションなどをしたい場合は各サブクラスを参照してください。<br>
 * 
 */
public class TextItem extends AbstractItem {

	/** 描画テキスト */
	protected String text;

	/** フォント */
	protected Font font = new Font(DEFAULT_FONT_NAME, DEFAULT_FONT_STYLE,
			DEFAULT_FONT_SIZE);

	/** シェイプペインター */
	protected DecoratedShapePainter decoratedShapePainter = new DecoratedShapePainter();

	public static final String DEFAULT_FONT_NAME = "MS Mincho";

	public static final int DEFAULT_FONT_SIZE = 18;

	public static final int DEFAULT_FONT_STYLE = Font.PLAIN;

	/**
	 * テキストの揃え位置
	 */
	protected int text_align = 1;

	/**
	 * Vertical gap added between lines in writeFrame, on top of the font size.
	 */
	protected int text_margin = 6;

	/**
	 * Created by the first InitializeShape and reused, so later changes to text, font or width do
	 * not reflow it.
	 */
	protected TextLinesLayout textLinesLayout;
	protected Rectangle textRect;

	@Override
	public String toString() {
		return "TextItem:" + super.toString() + " text=" + text + " font="
				+ font;
	}

	public TextItem() {
		this("");
	}

	/**
	 * Defaults: centred horizontally (align 2), placed at the bottom (valign 3), no fade-in and a
	 * 0.3 s fade-out.
	 */
	public TextItem(String text) {
		this.text = text;
		setAlign(2);
		setValign(3);
		setFadeInTime(0.0d);
		setFadeOutTime(0.3d);
	}

	/**
	 * フレームの描画内容を変更します。<br>
	 * 派生クラスでこのメソッドをオーバーライドすることで<br>
	 * フレームごとの描画内容を変更できます。<br>
	 * 
	 * @param time
	 *            スタートからの時間(時間単位:秒）<br>
	 */
	public void beforeWriteFrame(double time) {
	}

	public boolean writeFrame(DougaPreference preference,
			ImageObject baseImage, int frame) throws IOException {
		boolean written = false;
		// -1.0 は常に表示
		if (duration == -1.0) {
			written = true;
		}
		// Frame numbers start at 1, so frame 1 falls at time 0 and, at 30 fps, frame 31 at 1.0 s.
		double frameTime = (frame - 1) / preference.getFps();
		// The window is half-open: a frame exactly at startTime + duration is not drawn.
		if (!written && (frameTime >= startTime)
				&& (frameTime < (startTime + duration))) {
			log.info("intime:" + frameTime + " start=" + startTime + " end="
					+ (startTime + duration));
			written = true;
		}
		if (written) {
			Graphics2D g2 = (Graphics2D) baseImage.getImage().getGraphics();
			g2.setFont(font);
			// アウトラインなどレイアウト作成
			InitializeShape(g2, preference);
			// Subclasses receive the time relative to the item's start, not to the video.
			beforeWriteFrame(frameTime - startTime);

			float tp = getFrameTransparent(frameTime);
			g2.setComposite(AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, tp));
			log.trace(font);
			// getDrawRect returns null for empty text; nothing is drawn in that case.
			Rectangle drawRect = getDrawRect(preference, baseImage.getImage());
			log.trace("drawrect:" + drawRect);
			if (drawRect == null) {
				return written;
			}

			int dx = drawRect.x;
			// Centres the block vertically in the draw rectangle, then moves down by the font size
			// because each outline sits on its line's baseline: height 100, text height 66 and
			// size 18 give y + 17 + 18.
			int dy = drawRect.y + (drawRect.height - textRect.height) / 2
					+ font.getSize();
			
			g2.translate(dx, dy);
			Shape[] textShapes = textLinesLayout.getShapes();
			textLinesLayout.getTextLayouts();
			for (int i=0; i < textShapes.length; i++) {
				// The painter is shared by all lines and keeps its last selection, so it is set
				// again before each line.
				decoratedShapePainter.setSelectionShape(getSelectionShape(i));
				log.info("i="+i +" dx="+dx +" dy="+dy);
				decoratedShapePainter.paint(g2, textShapes[i]);
				// Each line moves down by font size plus text_margin, the same pitch
				// TextLinesLayout.getBounds uses when both margins are 6.
				g2.translate(0, font.getSize() + text_margin);
			}

		}

		return written;
	}

	/**
	 * １つのテキスト要素の選択領域を取得
	 * @param index テキスト要素イデックス
	 * @return 選択領域
	 */
	public Shape getSelectionShape(int index) {
		return null;
	}

	/**
	 * A width of 0 means the full output width is used for wrapping.
	 */
	private int getDrawTextWidth(DougaPreference preference) {
		int w = getWidth();
		if (w == 0) {
			w = preference.getWidth();
		}
		return w;
	}

	/**
	 * クラスプロパティによる状態を成形し、描画可能な状態にします。<br>
	 * 
	 * @param g2
	 *            グラフィックオブジェクト
	 * @param preference
	 *            設定
	 */
	public void InitializeShape(Graphics2D g2, DougaPreference preference) {

		// Runs only once per item, so the layout uses the font render context of the first frame
		// drawn.
		if (textLinesLayout != null) {
			return;
		}
		// テキスト幅
		int w = getDrawTextWidth(preference);
		// テキストを処理してテキストレイアウト作成
		textLinesLayout = new TextLinesLayout(g2, this.font,
				transformText(text), w);

		textRect = textLinesLayout.getBounds();
	}

	/**
	 * 表示のため、テキストを処理します。(文字列"\n"を改行に変換など)
	 */
	public String transformText(String text) {
		// Turns the two-character sequence backslash-n into a real line break.
		String out = StringUtils.replace(text, "\\n", "\n");
		return out;
	}

	/**
	 * 描画位置・大きさを取得します。<br>
	 * 
	 * @param preference
	 *            変換の設定
	 * @param baseImage
	 *            ベースとなる画像情報
	 * @return 描画領域(テキストが無い場合はnull)
	 */
	public Rectangle getDrawRect(DougaPreference preference,
			BufferedImage baseImage) {
		if (text == null || text.length() == 0) {
			log.warn("no text");
			return null;
		}

		// textRect must already have been set by InitializeShape.
		int textwidth = textRect.width;
		int textheight = textRect.height;
		log.trace("text:" + textwidth + "," + textheight);
		int dw = this.width; // DestWidth
		int dh = this.height; // DestHeight

		// A width or height of 0 means the text's own size is used.
		if (dw == 0) {
			dw = textwidth;
		}
		if (dh == 0) {
			dh = textheight;
		}

		// 0:位置指定 1:左 2:中央 3:右
		int dx = 0;
		// align 0 uses x as given; centring with output width 640, margins 10 and 10, and dw 200
		// gives (640 - 20 - 200) / 2 + 10 = 220.
		if (align == 0) {
			dx = x;
		} else if (align == 1) {
			dx = this.marginLeft;
		} else if (align == 3) {
			dx = preference.getWidth() - dw - this.marginRight;
		} else if (align == 2) {
			// The text is centred between the left and right margins.
			dx = (preference.getWidth() - this.marginLeft - this.marginRight - dw)
					/ 2
					+ this.marginLeft;
		} else {
			// An unknown align value leaves dx at 0.
			log.warn("invalid align:" + align);
		}

		// 0:位置指定 1:上 2:中央 3:下
		int dy = 0;
		if (valign == 0) {
			dy = y;
		} else if (valign == 1) {
			dy = this.marginTop;
		} else if (valign == 3) {
			// At the bottom, height 480, dh 66 and marginBottom 20 give dy = 394.
			dy = preference.getHeight() - dh - this.marginBottom;
		} else if (valign == 2) {
			// The text is centred vertically between the top and bottom margins.
			dy = (preference.getHeight() - dh - this.marginTop - this.marginBottom) / 2
					+ this.marginTop;
		} else {
			// An unknown valign value leaves dy at 0.
			log.warn("invalid valign:" + valign);
		}

		return new Rectangle(dx, dy, dw, dh);
	}


	/**
	 * フォント
	 * 
	 * @return フォント
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * フォント
	 * 
	 * @param font
	 *            フォント;
	 */
	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * テキスト
	 * 
	 * @return テキスト
	 */
	public String getText() {
		return text;
	}

	/**
	 * テキスト
	 * 
	 * @param text
	 *            テキスト;
	 */
	public void setText(String text) {
		this.text = text;
	}

	public DecoratedShapePainter getDecoratedShapePainter() {
		return decoratedShapePainter;
	}

	/**
	 * Replacing the painter changes the decoration of every line this item draws.
	 */
	public void setDecoratedShapePainter(
			DecoratedShapePainter decoratedShapePainter) {
		this.decoratedShapePainter = decoratedShapePainter;
	}
}
