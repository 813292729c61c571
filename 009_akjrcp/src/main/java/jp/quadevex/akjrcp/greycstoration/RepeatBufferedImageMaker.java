/*
 * Stacks several images vertically into one RGB BufferedImage, with a centred title strip on top
 * and a text label centred under each image. The first paintImage call sizes the canvas from that
 * image and imageCount, so each later image is placed by its own height but must fit the first
 * image's layout. Draw the images in order, then read the result with getBufferedImage and call
 * dispose.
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

/**
 * 複数のイメージを縦に並べて1つのBufferedImageに描画するクラス
 *
 */
public class RepeatBufferedImageMaker {
    private int paddingTop = 20;
    private int paddingLeft = 10; 
    private int paddingRight = 10; 
    private int paddingBottom = 20; 
    private int marginCell = 20;
    /**
     * Number of image slots planned for the canvas height; painting more images than this draws
     * below the canvas.
     */
    private int imageCount ;
    private Color labelColor = new Color(0,0,0);
    private Color backgroundColor = new Color(0xff,0xff,0xff);
    private Font labelFont = new Font("Courier", Font.PLAIN,12);
    /**
     * Slot for the next paintImage call, which sets the image's vertical offset.
     */
    private int currentIndex;
    private String titleLabel;
    private BufferedImage bufferedImage;
    private Graphics2D g;
    public RepeatBufferedImageMaker(int imageCount,String titleLabel) {
        super();
        this.imageCount = imageCount;
        this.titleLabel = titleLabel;
    }
    
    /**
     * 指定されたラベル付きでイメージを描画する
     * @param image
     * @param label
     */
    public void paintImage(Image image,String label){
        // For 80-pixel-tall images, slot 1 starts at (80+20)*1+20 = 120; the 12-pixel label strip
        // sits just below the image, inside the 20-pixel margin.
        if(bufferedImage==null){
            initImage(image);
        }
        int dx = paddingLeft;
        int dy = (image.getHeight(null)+marginCell)*currentIndex + paddingTop;
        bufferedImage.getGraphics().drawImage(image,dx,dy,null);
        Rectangle drawRectangle 
        = new Rectangle(dx,dy+image.getHeight(null),image.getWidth(null),12);
        g.setColor(labelColor);
        fillShapInRect(g,drawRectangle,makeStringShape(label,labelFont));
        currentIndex++;
    }
    /**
     * Imageを初期化します
     */
    private void initImage(Image image) {
        // The width is the larger of the title width and the image plus side padding. For three
        // 100×80 images, the height is 80*3 + 2*20 + 20 + 20 = 320.
        Shape shape = makeStringShape(titleLabel,labelFont);
        int dw = Math.max(shape.getBounds().width, 
                image.getWidth(null)+paddingLeft+paddingRight);        
        int dh = image.getHeight(null)*imageCount
        +(imageCount-1)*marginCell+paddingTop+paddingBottom;
        bufferedImage = new BufferedImage(dw,dh,BufferedImage.TYPE_INT_RGB);
        g = (Graphics2D) bufferedImage.getGraphics();
        g.setBackground(backgroundColor);
        // clearRect fills with the background colour, so the canvas starts white rather than
        // black.
        g.clearRect(0,0,dw,dh);
        g.setColor(labelColor);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_ON);
        fillShapInRect(g,new Rectangle(0,0,dw,paddingTop),shape);
    }
    /**
     * 終了していないグラフィックのリソースを解放する
     */
    public void dispose(){
        // Only the Graphics2D made in initImage is released, and nothing is released if no image
        // was ever painted.
        if(g!=null){
            g.dispose();
        }
    }
    /**
     * 指定されたShapeを指定されたRect内に中央についてを描画する
     * @param g2
     * @param rect
     * @param shape
     */
    public void fillShapInRect(Graphics2D g2,Rectangle rect,Shape shape){
        // Centres the shape's bounds in rect. For example, a 120-wide rect and a 60-wide shape
        // give cx 30, and dx = rect.x + 30 minus the bounds' x. Subtracting bounds.y shifts text,
        // whose outline has a negative y above the baseline, down into the rect. The translate is
        // undone afterwards so g keeps its original origin.
        int dx = 0;
        int dy = 0;
        int cx = (rect.width -shape.getBounds().width)/2;
        int cy = (rect.height -shape.getBounds().height)/2;        
        dx = (rect.x+cx)-shape.getBounds().x;
        dy = (rect.y+cy)-shape.getBounds().y;
        System.out.println(dx+","+dy);
        g2.translate(dx,dy);
        g2.fill(shape);
        //元の位置に戻す
        g2.translate(-dx,-dy);
    }
    
    /**
     * 指定された文字列からShapeを作る
     * @param text
     * @param font
     * @return
     */
    public static Shape makeStringShape(String text, Font font) {
        // The 1×1 image exists only to supply a FontRenderContext; the outline is produced with
        // its baseline at the origin.
        BufferedImage dstImage
        = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D) dstImage.getGraphics();
        TextLayout textLayout = new TextLayout(text, font, 
                g2.getFontRenderContext());
        Shape shape = textLayout.getOutline(new AffineTransform());
        return shape;
    }
    
    /**
     * 生成したBufferedImageを取得する
     * @return
     */
    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }
}
