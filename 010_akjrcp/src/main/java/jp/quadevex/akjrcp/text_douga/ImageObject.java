/*
 * Holds either a file path or an already decoded image, and decodes the file with ImageIO only
 * when first asked.
 */
package jp.quadevex.akjrcp.text_douga;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageObject {
	private String filePath;
	private BufferedImage img;
	public ImageObject(String filePath){
		this.filePath =filePath;
	}

	public ImageObject(BufferedImage img){
		this.img =img;
	}
	
	/**
	 * 画像を初回の呼び出し時に読み込み、以降は同じものを返す。
	 */
	public BufferedImage getImage() throws IOException {
		// An instance built from a BufferedImage never reads a file; its filePath stays null.
		if(img ==null){
				img =ImageIO.read(new File(filePath));
		}
		return img;
	}
}
