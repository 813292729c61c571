/*
 * Static helpers for raster images in both SWT and AWT form. They make letterboxed SWT thumbnails,
 * and convert, blur, scale, fit and crop AWT BufferedImages. They also write JPEGs at an explicit
 * quality to a file or stream, load SWT images from the classpath or a plugin bundle, and classify
 * paths by extension. The only shared state is the logger, so the methods are independent and can
 * be called in any order.
 */
package jp.quadevex.akjrcp.util.image;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ImageUtils {
	public static Log log = LogFactory.getLog(ImageUtils.class);

	/**
	 * 画像のサムネイルを生成します。
	 * @param img 元画像
	 * @param width サムネイルの幅
	 * @param height サムネイルの高さ
	 * @return サムネイル
	 */
	public static Image createThumbnail(Image img,int width,int height){
		// The returned SWT image holds native resources, so the caller owns it and must dispose
		// it.
		Image retImage = new Image(null,width,height);
		
		// The GC draws into retImage and must be disposed (see the end of the method) before the
		// image is handed back.
		GC gc = new GC(retImage);
        // Painting the whole canvas white makes the margins left around a centered or shrunk
        // source white.
        gc.setBackground(new Color(null, 255, 255, 255));
        gc.fillRectangle(0, 0, retImage.getBounds().width, retImage.getBounds().height);		
		
        // A source that fits on both axes is drawn at its own size and centered. A 60x40 image in
        // 100x100 lands at cx=20, cy=30, and integer division drops the odd pixel of an uneven
        // margin.
        if(img.getBounds().width <= retImage.getBounds().width &&
          img.getBounds().height <= retImage.getBounds().height){					
		  int cx = (retImage.getBounds().width - img.getBounds().width)/2;
		  int cy = (retImage.getBounds().height - img.getBounds().height)/2;
		  gc.drawImage(img,0,0,img.getBounds().width,img.getBounds().height,cx,cy,img.getBounds().width,img.getBounds().height);
	    }else{ // resize
	      int overw = img.getBounds().width - retImage.getBounds().width;
	      int overh = img.getBounds().height - retImage.getBounds().height;
	      double ratio = 0;
	      // Scales by the axis that overflows more proportionally. A 400x300 image in 100x100 gives overw=300 and
	      // overh=200, so ratio=0.25, drawn at 100x75 with cx=0 and cy=12.
	      if((double) retImage.getBounds().width/(double) img.getBounds().width < (double) retImage.getBounds().height/(double) img.getBounds().height){
	      	ratio = (double) retImage.getBounds().width/ (double) img.getBounds().width;
	      }else{
	      	ratio = (double) retImage.getBounds().height/(double) img.getBounds().height; 
	      }	      
	      // The scaled size is truncated to int, so the short axis can come out one pixel smaller
	      // than exact scaling would give.
	      int dw = (int) ((double)img.getBounds().width*ratio);
	      int dh = (int) ((double)img.getBounds().height*ratio);
	      
	      int cx = (retImage.getBounds().width - dw)/2;
		  int cy = (retImage.getBounds().height - dh)/2;
	      // The full source rectangle is stretched into the dw x dh box at the centering offset,
	      // so the aspect ratio is kept.
	      gc.drawImage(img,0,0,img.getBounds().width,img.getBounds().height,cx,cy,dw,dh);
	    }
        gc.dispose();
        return retImage;
	}
	
	/**
	 * 画像のカラーモデルをRGBに変換
	 * @param img モデル変換前
	 * @return 変換後
	 */
	public static BufferedImage toRGB(BufferedImage img){
		// A new TYPE_INT_RGB image starts all black, and drawing onto it drops alpha, so
		// transparent source pixels come out black.
		BufferedImage ret = new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_INT_RGB);
		ret.getGraphics().drawImage(img,0,0,null);
		return ret;
	}
	
	/**
	 * イメージを品質を指定して保存し直す場合に使用する。
	 * @param image イメージ
	 * @param file ファイル
	 * @param quality 品質(0～1f)
	 * @throws IOException 書き込みに失敗した場合
	 */
	public static void writeJpegWithQuality(final BufferedImage image,final File file,final float quality) throws IOException {
        // ImageWriterを取り出します。
        // JPEGフォーマットの場合、ライターが一つとは限らないため最初のライターをとります。
        ImageWriter imageWriter = null;
        // ImageWriterを保持するイテレータを取得します。
        final Iterator imageWriterIterator = ImageIO.getImageWritersByFormatName("jpeg");
        // Only the first registered JPEG writer is used, even when several are available.
        if (imageWriterIterator.hasNext()) {
            imageWriter = (ImageWriter) imageWriterIterator.next();
        }
        if (imageWriter == null) {
            throw new IOException("imageWriter not found");
        }
        // 出力先を指定します。
        final ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(file);
        imageWriter.setOutput(imageOutputStream);
        // 画像をStreamに書き出します。
        final IIOImage iioImage = new IIOImage(image, null, null);
        // setCompressionQuality is only accepted once the mode is MODE_EXPLICIT, so the mode must
        // be set first. Quality runs from 0 (smallest file) to 1 (best).
        ImageWriteParam imageWriteParam = new JPEGImageWriteParam(null);
        imageWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        imageWriteParam.setCompressionQuality(quality);
        // A null metadata argument makes the writer use its own default stream metadata.
        imageWriter.write(null, iioImage, imageWriteParam);
        // 出力先をclose
        imageOutputStream.close();
        // writerを破棄します。
        imageWriter.dispose();
	}
	
	/**
	 * イメージを品質を指定して保存し直す場合に使用する。
	 * @param image イメージ
	 * @param output 出力
	 * @throws IOException 書き込みに失敗した場合
	 */	
	public static void writeJpegWithQuality(final BufferedImage image,OutputStream output,final float quality) throws IOException {
        // ImageWriterを取り出します。
        // JPEGフォーマットの場合、ライターが一つとは限らないため最初のライターをとります。
        ImageWriter imageWriter = null;
        // ImageWriterを保持するイテレータを取得します。
        final Iterator imageWriterIterator = ImageIO.getImageWritersByFormatName("jpeg");
        if (imageWriterIterator.hasNext()) {
            imageWriter = (ImageWriter) imageWriterIterator.next();
        }
        if (imageWriter == null) {
            throw new IOException("imageWriter not found");
        }
        // 出力先を指定します。
        final ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(output);
        imageWriter.setOutput(imageOutputStream);
        // 画像をStreamに書き出します。
        final IIOImage iioImage = new IIOImage(image, null, null);
        ImageWriteParam imageWriteParam = new JPEGImageWriteParam(null);
        imageWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        imageWriteParam.setCompressionQuality(quality);
        imageWriter.write(null, iioImage, imageWriteParam);
        // 出力先はcloseせず、ImageOutputStreamのみclose
        imageOutputStream.flush();
        imageOutputStream.close();
        imageWriter.dispose();
	}	
	
	/**
	 * ぼかし処理をかけます。
	 * @param image 元画像
	 * @param sz ぼかし強度
	 * @return ぼかし処理後
	 */
	public static BufferedImage getBluredImage(final BufferedImage image,final int sz){
		// This builds a box kernel of sz x sz equal weights; for sz=3 that is nine weights of 1/9
		// each.
		float[] elements = new float[sz*sz];
		float v = 1.0f/elements.length;
		for(int i = 0; i < elements.length; i++){
			elements[i] = v;
		}
		// The canvas is padded by sz pixels on every side so the kernel has data to read at the
		// image's edges.
		BufferedImage base = new BufferedImage(image.getWidth()+sz*2,image.getHeight()+sz*2,BufferedImage.TYPE_INT_RGB);

		base.getGraphics().drawImage(image,sz,sz,null);
		// The image's left sz columns are copied into the left padding, and the next line copies
		// its right sz columns into the right padding. Edge averaging then uses real edge colors
		// instead of black.
		base.getGraphics().copyArea(sz,sz,sz,image.getHeight(),-sz,0);
		base.getGraphics().copyArea(image.getWidth()+sz-sz,sz,sz,image.getHeight(),sz,0);
		// The top and bottom bands are copied after the side strips are filled, so the corners
		// also get edge pixels.
		base.getGraphics().copyArea(0,sz,image.getWidth()+sz*2,sz,0,-sz);
		base.getGraphics().copyArea(0,image.getHeight()+sz-sz,image.getWidth()+sz*2,sz,0,sz);
		
		BufferedImage bimg = new BufferedImage(image.getWidth()+sz*2,image.getHeight()+sz*2,BufferedImage.TYPE_INT_RGB);
		
		Kernel kernel = new Kernel(sz,sz,elements);
		// EDGE_NO_OP leaves the outer rim, where the kernel does not fit, unblurred.
		ConvolveOp cop = new ConvolveOp(kernel,ConvolveOp.EDGE_NO_OP ,null);
		cop.filter(base, bimg);
		// The padding is kept in the result, which is larger than the input by 2*sz on each axis:
		// 100x80 with sz=5 returns 110x90. It is TYPE_INT_RGB, so alpha is lost.
		return bimg;
	}
	
	public static Image loadImage(Class cl,String resource){
		// The resource is resolved by the class loader, so the path is relative to the classpath
		// root with no leading slash. Display.getCurrent() is only non-null on the UI thread.
		Image ret = new Image(Display.getCurrent(),cl.getClassLoader().getResourceAsStream(resource));
		return ret;
	}
	
	/**
	 * イメージファイルを読み込む。
	 */
	public static Image loadImage(String pluginID,String name){
		// The name is a path inside the given plugin's bundle. The created image must be disposed
		// by the caller.
		ImageDescriptor id = AbstractUIPlugin.imageDescriptorFromPlugin(pluginID,name);
		return id.createImage();
	}
	
	/**
	 * Extensions are stored without the dot; isImageFile adds it, so "photo.PNG" matches but a
	 * bare "png" does not.
	 */
	private static String imageExtensions[] ={"png","jpg","jpeg","gif"};
	
	/**
	 * 与えられたファイルが画像ファイルかを拡張子から判断
	 * @param path
	 * @return
	 */
	public static boolean isImageFile(String path){
		if(path == null) return false;
		for(int i = 0; i < imageExtensions.length; i++){
			// The path is lowercased before matching, so the check ignores case.
			if(path.toLowerCase().endsWith("."+imageExtensions[i])) return true;
		}
		return false;
	}
	
	/**
	 * 与えられたファイルはJPEGかを拡張子から判断
	 * @param path
	 * @return
	 */
	public static boolean isJpegFile(String path){
		    // This is true for paths ending in ".jpg" or ".jpeg" in any case.
		    if(!(path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg"))){
		    	return false;
		    }else{
		    	return true;
		    }  
	}	
	
	/**
	 * 与えられたファイルはPNGかを拡張子から判断
	 * @param path
	 * @return
	 */
	public static boolean isPngFile(String path){
		return path.toLowerCase().endsWith(".png");
	}
	
	/**
	 * 与えられたファイルはGIFかを拡張子から判断
	 * @param path
	 * @return
	 */	
	public static boolean isGifFile(String path){
		return path.toLowerCase().endsWith(".gif");
	}	
	
	/**
	 * 画像をリサイズします。(アスペクト比は保存され、余白は作られません)
	 * @param baseImage 元画像
	 * @param width 幅
	 * @param height 高さ
	 * @return リサイズされた
	 */
	public static BufferedImage resizeImage(final BufferedImage baseImage,int width,int height){
		log.trace("baseW="+baseImage.getWidth()+" baseH="+baseImage.getHeight());
		
		int dw = width;
		int dh = height;
		// The aspect ratio is adjusted only when both requested sizes are nonzero.
		if(width != 0 && height != 0){
			double waspect = (double)dw / (double)baseImage.getWidth();
			double haspect = (double)dh / (double)baseImage.getHeight();
			
			// The smaller of the two scales is applied to both axes. For 400x300 to 200x200,
			// waspect=0.5 and haspect≈0.667, so dh=150 and the result is 200x150.
			if(waspect > haspect){
				dw = (int)((double)baseImage.getWidth() * haspect);
			}else{
				dh = (int)((double)baseImage.getHeight() * waspect);
			}
			log.trace("waspect="+waspect+" haspect="+haspect+" dw="+dw+" dh="+dh);
		}
		// The output is exactly dw x dh with no margins, unlike fitImage.
		BufferedImage image = new BufferedImage(dw,dh,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D)image.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		int dx = 0;
		int dy = 0;
		log.trace("dx="+dx+",dy="+dy);
		g2.drawImage(baseImage,dx,dy,dw+dx,dh+dy,0,0,baseImage.getWidth(),baseImage.getHeight(),null);
		return image;		
	}
	
	/**
	 * 画像をリサイズします。(アスペクト比は保存されます)
	 * @param baseImage 元画像
	 * @param width 幅
	 * @param height 高さ
	 * @return リサイズされた
	 */
	public static BufferedImage fitImage(final BufferedImage baseImage,int width,int height){
		// The canvas is always the full requested size. ARGB pixels start fully transparent, so
		// the area around the scaled image stays transparent.
		BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		log.trace("baseW="+baseImage.getWidth()+" baseH="+baseImage.getHeight());
		
		int dw = width;
		int dh = height;
		if(width != 0 && height != 0){
			double waspect = (double)dw / (double)baseImage.getWidth();
			double haspect = (double)dh / (double)baseImage.getHeight();
			
			if(waspect > haspect){
				dw = (int)((double)baseImage.getWidth() * haspect);
			}else{
				dh = (int)((double)baseImage.getHeight() * waspect);
			}
			log.trace("waspect="+waspect+" haspect="+haspect+" dw="+dw+" dh="+dh);
		}
		Graphics2D g2 = (Graphics2D)image.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// This centers the scaled image: 400x300 into 200x200 gives 200x150 at dx=0, dy=25.
		int dx = (width - dw)/2;
		int dy = (height - dh)/2;
		log.trace("dx="+dx+",dy="+dy);
		g2.drawImage(baseImage,dx,dy,dw+dx,dh+dy,0,0,baseImage.getWidth(),baseImage.getHeight(),null);
		return image;
	}	
	
	/**
	 * イメージを切り取る。
	 * @param baseImage 元画像
	 * @param x X座標
	 * @param y Y座標
	 * @param width 幅
	 * @param height 高さ
	 * @param bgColor 背景色
	 * @return
	 * @throws IOException
	 */
	public static BufferedImage clipImage(final BufferedImage baseImage,int x,int y,int width,int height,java.awt.Color bgColor)throws IOException{
    	// The output is always width x height in RGB. Without bgColor, the parts not covered by
    	// the source stay black.
    	final BufferedImage clipImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
        final Graphics g = clipImage.getGraphics();
        if(bgColor != null){
        	g.setColor(bgColor);
        	g.fillRect(0,0,width,height);
        }
        // Drawing at (-x,-y) puts source point (x,y) at the output's origin, so the visible window
        // is the requested rectangle.
        g.drawImage(baseImage,-x,-y,null);
        return clipImage;    	
	}
	

}
