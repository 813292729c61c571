/*
 * Draws one text item onto a video frame. writeFrame decides whether the frame shows the item,
 * builds and caches a wrapped line layout and its bounds through initializeShape, sets an alpha
 * composite from the fade state, places the text box with getDrawRect and paints each line with
 * the DecoratedShapePainter, moving down one line at a time. The cached layout and textRect
 * persist across frames until clear() drops them, and subclasses may react through
 * beforeWriteFrame and getSelectionShape.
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

public class TextItem extends AbstractItem  {

    protected String text;
    protected Font font = new Font(DEFAULT_FONT_NAME,
            DEFAULT_FONT_STYLE, DEFAULT_FONT_SIZE);

    protected DecoratedShapePainter decoratedShapePainter = new DecoratedShapePainter();
    
    //fontのデフォルト値
    public final static String DEFAULT_FONT_NAME = "MS Mincho";
    
    public final static int DEFAULT_FONT_SIZE = 18;
    
    public final static int DEFAULT_FONT_STYLE = Font.PLAIN;

    protected int text_align = 1;

    // 行間の余白
    protected int text_margin = 6;

    //配置クラス
    protected TextLinesLayout textLinesLayout;
    
    //テキストの表示サイズ
    protected Rectangle textRect;
    
    public TextItem(String s) {
        super();
        text = s;
        //中央寄せ、下寄せ
        setAlign(2);
        setValign(3);
        // No fade-in, so text is at full strength from its first frame; it fades out over 0.3.
        setFadeInTime(0);
        setFadeOutTime(0.3);
    }
    
    public String toString() {
    	return "TextItem:" + super.toString() +
    		" text=" + text + " font=" + font;
    }
    
    public TextItem() {
        this("");
    }
    
    public void beforeWriteFrame(double time) {
        // デフォルトはなにもしないが、サブクラスによっては変更される。
    }
    
    /**
     * Returns whether the item belongs to this frame, which is true even when getDrawRect finds no
     * text and nothing is painted. A duration of -1 skips isInFrame, so such an item is drawn on
     * every frame.
     */
    public boolean writeFrame(DougaPreference pref, ImageObject base, int frame)
    throws IOException {
        boolean written = false;
        if (duration == -1) {
            written = true;
        }
        // Frames count from 1, so frame 1 is time 0; at 30 fps frame 31 gives t = 1.0.
        double t = ( frame - 1) / pref.getFps();
        
        if (!written) {
            written = isInFrame(pref,frame);
        }
        if (written) {
            Graphics2D g2 = (Graphics2D) base.getImage().getGraphics();
            g2.setFont(font);
            
            // Must come before getDrawRect, which reads the textRect set here; the layout is built
            // only once until clear() is called.
            initializeShape(g2,pref);
            // Subclasses get the time since the item's start, not the absolute frame time.
            beforeWriteFrame(t - startTime);
            
            float tp = getFrameTransparent(pref, t);
            g2.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, tp));
        	log.trace(font);

            //デフォルトでは中央寄せ
            Rectangle drawrect = getDrawRect(pref,base.getImage());
            if (drawrect == null) {
                return written;
            }

            log.trace("drawrect:" + drawrect);
            
            //移動して、そのまま出力
            int dx = drawrect.x;
            // Moves from the top of the box to the first line's baseline. Example: y=400, box
            // height 60, text height 40, font 18 gives 400+10+18=428.
            int dy = drawrect.y + (drawrect.height - textRect.height)/2 + font.getSize();
            log.info("translate dx="+dx+",dy="+dy+","+g2);
            g2.translate(dx,dy);

            Shape[] shapes = textLinesLayout.getShapes();
            textLinesLayout.getTextLayouts();
            for (int i = 0; i < shapes.length; i++) {
            	
                decoratedShapePainter.setSelectionShape(getSelectionShape(i));
                log.info("i="+i+" dx="+dx+" dy="+dy+",shape="+shapes[i].getBounds());
                
                // After each line the origin steps down by font size plus text_margin, 18 + 6 = 24
                // pixels with the defaults, on top of the earlier translations.
                decoratedShapePainter.paint(g2, shapes[i]);
                //次の行へ移動
                g2.translate(0, font.getSize() + text_margin);
            }
        }
        return written;
    }
    //選択範囲の形はサブクラスで返す
    public Shape getSelectionShape(int lineno) {
        return null;
    }
    
    /**
     * Wrapping width is the item's width, or the frame width from the preferences when width is 0.
     */
    private int getDrawTextWidth(DougaPreference pref) {
    	int dw = getWidth();
    	if( dw == 0 ) {
    		dw = pref.getWidth();
    	}
    	return dw;
    }
    
	/**
	 * Call after changing text or font; setText and setFont alone leave the cached layout and
	 * bounds of the old text in place.
	 */
	public void clear() {
		textLinesLayout = null;
		textRect = null;
	}
	
    public void initializeShape(Graphics2D g2, DougaPreference pref) {
    	if( textLinesLayout != null ) {
    		return;
    	}
   		int w = getDrawTextWidth(pref);
        textLinesLayout = new TextLinesLayout(g2,font,transformText(text),w);
		textRect = textLinesLayout.getBounds();
    }
    /**
     * Turns each two-character sequence backslash-n into a real newline, so one script line can
     * hold several text lines.
     */
    public String transformText(String text) {
    	String tmp = StringUtils.replace(text, "\\n", "\n");
    	return tmp;
    }
    /**
     * Box size is the item's width and height, each replaced by the measured text size when 0; the
     * codes then place the box against the frame and margins. Centre (2): frame 640, margins 10
     * and 10, box 200 gives 10 + (640 - 20 - 200) / 2 = 220. Bottom (3): frame 480, box 40, bottom
     * margin 20 gives 480 - 40 - 20 = 420. An unknown code leaves that coordinate at 0.
     */
    public Rectangle getDrawRect(DougaPreference pref, BufferedImage base) {
        int textwidth;
        int textheight;
        if (text == null || text.length() == 0) {
            log.warn("no text");
            return null;
        }
        textwidth = (int) textRect.width;
        textheight = (int) textRect.height;
        log.trace("text:" + textwidth + "," + textheight);

        int dw = width;
        int dh = height;
        if (dw == 0)
        	dw = textwidth;
        if (dh == 0)
        	dh = textheight;
        
        int dx = 0;
        // 0:指定位置 1:左 3:右 2:中央
        if (align == 0) {
        	dx = x;
        } else if( align == 1) {
        	dx = marginLeft;
        } else if( align == 3) {
        	dx = pref.getWidth() - dw - marginRight;
        } else if( align == 2) {
        	dx = marginLeft + (pref.getWidth() - marginLeft - marginRight - dw) / 2;
        } else {
            log.warn("invalid align:" + align);
        }
        
        int dy = 0;
        // 0:指定位置 1:上 3:下 2:中央
        if( valign == 0) {
        	dy = y;
        } else if (valign == 1) {
        	dy = marginTop;
        } else if (valign == 3) {
            dy = pref.getHeight() - dh - marginBottom;
        } else if (valign == 2) {
            dy = marginTop + (pref.getHeight() - dh - marginTop - marginBottom) / 2;
        } else {
            log.warn("invalid valign:" + valign);
        }
        
        return new Rectangle(dx, dy, dw, dh);
    }
    
	public Font getFont() {
		return font;
	}


	public void setFont(Font font) {
		this.font = font;
	}


	public String getText() {
		return text;
	}


	public void setText(String text) {
		this.text = text;
	}


	public DecoratedShapePainter getDecoratedShapePainter() {
		return decoratedShapePainter;
	}


	public void setDecoratedShapePainter(
			DecoratedShapePainter decoratedShapePainter) {
		this.decoratedShapePainter = decoratedShapePainter;
	}

	/**
	 * @return the textRect
	 */
	public Rectangle getTextRect() {
		return textRect;
	}
}
