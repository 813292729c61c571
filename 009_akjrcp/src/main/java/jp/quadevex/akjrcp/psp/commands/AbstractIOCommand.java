/*
 * Holds the source and destination files plus the overwrite and cancel flags shared by the
 * file-transfer commands, and gives their execCommand two helpers. canWrite probes whether a
 * target path can be written. toPSPThumbnailFile prepares the image to place beside a transferred
 * file: an image within 160x120 is returned as is, and a larger one is shrunk into a temporary
 * JPEG.
 */
package jp.quadevex.akjrcp.psp.commands;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.psp.PSPIOCommand;
import jp.quadevex.akjrcp.psp.PSPSyncView;
import jp.quadevex.akjrcp.util.image.ImageUtils;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

public abstract class AbstractIOCommand implements PSPIOCommand {
	private File srcFile;

	private File destFile;

	private boolean pSPSrc;

	/**
	 * Cancel flag; the copy and move subclasses override setCanceld so the flag also reaches their
	 * running copier.
	 */
	private boolean canceld;

	private boolean overwrite;

	public AbstractIOCommand() {
		super();
	}

	public boolean isPSPSrc() {
		return pSPSrc;
	}

	public void setPSPSrc(boolean src) {
		pSPSrc = src;
	}

	public File getDestFile() {
		return destFile;
	}

	public void setDestFile(File destFile) {
		this.destFile = destFile;
	}

	public File getSrcFile() {
		return srcFile;
	}

	public void setSrcFile(File srcFile) {
		this.srcFile = srcFile;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public boolean isCanceld() {
		return canceld;
	}

	public void setCanceld(boolean canceld) {
		this.canceld = canceld;
	}

	/**
	 * Returns null when the image is null or missing. For example, a 160x100 image fits both
	 * limits and its own file comes back, while a 320x240 image comes back as a temp JPEG. If
	 * reading, scaling or saving throws, the original file is returned, because thumbFile only
	 * changes after a successful save.
	 */
	public File toPSPThumbnailFile(File imgFile) {
		if (imgFile == null || !imgFile.exists()) {
			return null;
		}
		File thumbFile = imgFile;
		Image checkImage = null;
		Image newthumb = null;
		try {
			checkImage = new Image(null, imgFile.getAbsolutePath());
			if (checkImage != null) {
				if (checkImage.getBounds().width <= 160
						&& checkImage.getBounds().height <= 120) {
					return thumbFile;
				} else {
					// 160x120を超える画像は縮小した一時ファイルを使う
					File tmp = File.createTempFile("image", ".jpg");
					// The temp file lives only until the JVM exits, so callers copy it to its
					// final place rather than keep it.
					tmp.deleteOnExit();
					newthumb = ImageUtils.createThumbnail(checkImage, 160,
							120);
					ImageLoader loader = new ImageLoader();
					loader.data = new ImageData[] { newthumb.getImageData() };
					loader.save(tmp.getAbsolutePath(), SWT.IMAGE_JPEG);
					thumbFile = tmp;
				}
			} else {
				PSPSyncView.log.warn("image is wrong:" + imgFile);
			}
		} catch (Exception e1) {
			PSPSyncView.log.warn("image copy faild:" + imgFile);
			e1.printStackTrace();
		} finally {
			if (newthumb != null) {
				newthumb.dispose();
			}
			if (checkImage != null) {
				checkImage.dispose();
			}
		}
		return thumbFile;
	}

	/**
	 * An existing file is judged by File.canWrite. A missing file is created with touch and then
	 * deleted again, and true means both steps worked. A touch failure is ignored because the
	 * exists check after it decides the result.
	 */
	public static boolean canWrite(File file) {
		boolean canwrite = false;
		if (file.exists()) {
			canwrite = file.canWrite();
		} else {
			try {
				FileUtils.touch(file);
			} catch (IOException e) {
			}
			if (file.exists()) {
				canwrite = file.delete();
			}
		}
		return canwrite;
	}
}
