/*
 * Prepares SWT images and converts them to AWT. createThumbnail draws a source image centred on a
 * new white canvas of the requested size, shrinking it only when it is larger than the canvas.
 * loadImage reads an image from the class path. swtImageToAwtImage copies a rectangle of SWT pixel
 * data into an ARGB BufferedImage. The methods share no state, and each returned SWT Image is a
 * new resource the caller owns.
 */
package com.galtazo.lib.swt.images;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTImageUtils {


	/**
	 *
	 * just resize image you must dispose if you need
	 *
	 */
	public static Image createThumbnail(Image img,int w,int h){
		// The canvas is created with a null device, so SWT uses its default display.
		Image retImage=new Image(null, w, h);
		GC gc	=new GC(retImage);

		gc.setBackground(new Color(null, 255, 255, 255));
		// Painting white first means the margins around a centred or letterboxed image come out
		// white.
		gc.fillRectangle(0, 0, retImage.getBounds().width,retImage.getBounds().height);

		// An image that fits on both axes is drawn at its own size and centred; e.g. 60x40 into
		// 100x100 lands at (20,30).
		if(img.getBounds().width<=retImage.getBounds().width && img.getBounds().height<=retImage.getBounds().height){
			int cx=(retImage.getBounds().width-img.getBounds().width)/2;
			int cy=(retImage.getBounds().height-img.getBounds().height)/2;
			gc.drawImage(img, 0, 0, img.getBounds().width, img.getBounds().height,cx, cy, img.getBounds().width,  img.getBounds().height);

		}else{

			int overw=img.getBounds().width - retImage.getBounds().width;
			int overh=img.getBounds().height - retImage.getBounds().height;
			double ratio=0;
			// Scale by the axis that overflows more relative to the target so both sides fit; e.g. 400x200 into 100x100
			// uses 100/400=0.25, giving 100x50 at (0,25).
			if((double)retImage.getBounds().width/img.getBounds().width < (double)retImage.getBounds().height/img.getBounds().height){
				ratio=(double)retImage.getBounds().width/img.getBounds().width;
			}else{
				ratio=(double)retImage.getBounds().height/img.getBounds().height;
			}
			// Truncating to int can leave a side one pixel short, and the centring below absorbs
			// that pixel.
			int dw=(int) (img.getBounds().width *ratio);
			int dh=(int) (img.getBounds().height *ratio);


			int cx=(retImage.getBounds().width -dw)/2;
			int cy=(retImage.getBounds().height - dh)/2;
			gc.drawImage(img, 0, 0, img.getBounds().width, img.getBounds().height,cx, cy, dw,  dh);
		}
		gc.dispose();
		return retImage;
	}

	public static Image loadImage(Class cl,String resource){
		// class loader paths never start with a slash
		String path=resource.startsWith("/")?resource.substring(1):resource;
		// The stream comes from the class loader of cl, and the image binds to the display of the
		// calling thread.
		Image ret=new Image(Display.getCurrent(), cl.getClassLoader().getResourceAsStream(path));
		return ret;
	}

	   public static BufferedImage swtImageToAwtImage(Image image){
		   return swtImageToAwtImage(image, 0, 0, image.getBounds().width, image.getBounds().height);
	   }


	   public static BufferedImage swtImageToAwtImage(Image image,int dx,int dy,int width,int height){
		      // Any pixel outside the source gets opaque white, with R, G, B and A all 255.
		      int[] defaultColor={255,255,255,255};


		      ImageData data=image.getImageData();

		      // width and height set the output size, so a region reaching past the source is
		      // padded with defaultColor.
		      BufferedImage bimage=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);



		      WritableRaster raster =bimage.getRaster();

		      // When dx is at or beyond the source width the loop never runs, and the
		      // BufferedImage keeps its initial all-zero pixels.
		      for (int i = dx; i < dx+width &&dx<image.getBounds().width; i++) {
		          for (int j = dy; j < dy+height ; j++) {
		        	  // x and y shift source coordinates into the output, so the source pixel at
		        	  // (dx,dy) lands at (0,0).
		        	  int x=i-dx;
		        	  int y=j-dy;
		        	  int[] int_rgb=null;
		        	  if(i<0 || j<0 || i>=image.getBounds().width || j>=image.getBounds().height){
		        		  // outside of the source image
		        		  int_rgb=defaultColor;
		        	  }else{
			            int color = data.getPixel(i, j);

									// Indexed data is looked up in the palette. For 32-bit direct data the channels are read from bits 8, 16 and
									// 24; other depths from bits 0, 8 and 16.
									if(!data.palette.isDirect){
											RGB rgb=data.palette.getRGB(color);
											int_rgb=new int[]{rgb.red,rgb.green,rgb.blue,255};
									}else if(data.depth==32){//with alpha

											int int_r=0xff & (color>>8);
											int int_g=0xff & (color>>16);
											int int_b=0xff & (color>>24);

											int_rgb=new int[]{int_r,int_g,int_b,255};

									}else{

						            int int_r=0xff & color;
						            int int_g=0xff & (color>>8);
						            int int_b=0xff & (color>>16);


						             int_rgb=new int[]{int_r,int_g,int_b,255};
									}
		        	  }
		            // Every branch sets alpha to 255, so source transparency is not carried over.
		            raster.setPixel(x,y, int_rgb);

		          }
		        }
		      return bimage;
		   }
	}
