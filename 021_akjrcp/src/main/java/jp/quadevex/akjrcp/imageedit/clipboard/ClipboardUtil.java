/*
 * Static helpers that read an image from the system clipboard and test whether two images have
 * identical pixel samples; the polling saver uses them to decide whether the clipboard has
 * changed.
 */
package jp.quadevex.akjrcp.imageedit.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

public class ClipboardUtil {
	
	/**
	 * 
	 * @return contains an image if returns not null 
	 */
	public static BufferedImage getClipboard() {
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable clipt = clip.getContents(null);
		// Stays null when the clipboard is empty, offers no image flavor, or delivers an object
		// that is not a BufferedImage; the transfer exceptions also return null.
		BufferedImage image = null;
		try {
			if(clipt!=null){
				if(clipt.isDataFlavorSupported(DataFlavor.imageFlavor)){
					Object data = clipt.getTransferData(DataFlavor.imageFlavor);
					if(data instanceof BufferedImage){
						image = (BufferedImage)data;
					}
				}
			}
		} catch (UnsupportedFlavorException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return image;
	}
	public static boolean isSameImage(BufferedImage img1, BufferedImage img2) {
		if ((img1 == null) || (img2 == null)) return false;
		Raster raster1 = img1.getRaster();
		Raster raster2 = img2.getRaster();
		return isSameImage(raster1, raster2);
	}
	
	public static boolean isSameImage(Raster raster1, Raster raster2) {
		if ((raster1 == null) || (raster2 == null)) return false;
		// getPixels yields every band of every pixel, so the arrays match in length only when
		// their sample counts agree.
		int[] bf1 = raster1.getPixels(0, 0, raster1.getWidth(), raster1.getHeight(), (int[])null);
		int[] bf2 = raster2.getPixels(0, 0, raster2.getWidth(), raster2.getHeight(), (int[])null);
		if (bf1.length !=  bf2.length) return false;
		for(int i = 0; i < bf1.length; i++) {
			if (bf1[i] !=  bf2[i]) return false;
		}
		return true;
	}
	public static boolean isSameImage(int[] pixels1, int[] pixels2) {
		// A null argument counts as different, so two nulls are not the same image; otherwise the
		// arrays must be the same length and match element by element.
		if ((pixels1 == null) || (pixels2 == null)) return false;
		if (pixels1.length !=  pixels2.length) return false;
		for(int i = 0; i < pixels1.length; i++) {
			if (pixels1[i] !=  pixels2[i]) return false;
		}
		return true;
	}
}
