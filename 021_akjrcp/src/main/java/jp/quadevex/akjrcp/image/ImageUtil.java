/*
 * Saves a BufferedImage to a file as JPEG at a caller-chosen compression quality, using the first
 * JPEG ImageWriter that ImageIO reports. The writer is bound to an output stream on the file and
 * given explicit compression settings. After the write, the stream is closed and the writer
 * disposed.
 */
package jp.quadevex.akjrcp.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

public class ImageUtil {
    /**
	 * quality = 0.0 - 1.0の範囲でjpegをファイル保存
	 */
	public static void writeJpegWithQuality(BufferedImage image, File outputFile, float quality) throws IOException {
		//利用可能なImageWriterを取得
		ImageWriter imageWriter = null;
		Iterator writers = ImageIO.getImageWritersByFormatName("jpeg"); 
		// Only the first available writer is used. If none is registered, an IOException is thrown
		// before the output file is opened.
		if (writers.hasNext()) imageWriter = (ImageWriter)writers.next();
		if (imageWriter == null) throw new IOException("imageWriter not found");
	
		//ImageOutputStreamに出力するImageWriterを設定
		ImageOutputStream ios = ImageIO.createImageOutputStream(outputFile);
		imageWriter.setOutput(ios);
	
		//jpegに変換して保存
		IIOImage iioImage = new IIOImage(image, null, null);
	
		//JPEGの品質指定
		ImageWriteParam imageWriteParam= new JPEGImageWriteParam(null);

		// Explicit mode must be set first, because ImageWriteParam rejects setCompressionQuality
		// in any other mode.
		imageWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		imageWriteParam.setCompressionQuality(quality);
	
		imageWriter.write(null, iioImage, imageWriteParam);
		ios.close();
		imageWriter.dispose();
	}
}
