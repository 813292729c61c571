/*
 * Static helpers that read an image from the system clipboard and compare two images sample by
 * sample.
 */
package jp.quadevex.akjrcp.imageedit.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

public class ClipboardUtil {
	
	/**
	 * Returns null when the clipboard is empty, holds no image flavor, or retrieval throws.
	 */
	public static BufferedImage getClipboard(){
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		try {
			if (t != null && t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				BufferedImage text = (BufferedImage)t.getTransferData(DataFlavor.imageFlavor);
				return text;
			}
		} catch (UnsupportedFlavorException e) {
		}
		catch(IOException ex){
		}
		return null;

	}
	/**
	 * A null argument gives false; otherwise the result is true only when both flattened raster
	 * sample arrays have equal length and every sample matches.
	 */
	public static boolean isSameImage(BufferedImage image1, BufferedImage image2){
		if (image1 == null || image2 == null)
			return false;
		Raster raster1 = image1.getRaster();
		Raster raster2 = image2.getRaster();
		int[] data1 = raster1.getPixels(0,0,raster1.getWidth(),raster1.getHeight(),(int[])null);
		int[] data2 = raster2.getPixels(0,0,raster2.getWidth(),raster2.getHeight(),(int[])null);
		if (data1.length != data2.length){
			return false;
		}
		for (int i = 0; i < data1.length; i++) {
			if (data1[i] != data2[i]){
				return false;
			}
		}
		return true;
	}
}
