/*
 * Moves a movie by copying it with FileCopy and deleting the source only after the copy succeeds,
 * then moves a paired .jpg the same way. It returns 0 on success, 2 for an unwritable destination
 * folder or an I/O error, 3 when the source cannot be deleted, and 4 when the copy fails, in which
 * case the partial destination is removed. Cancellation is passed on to the running copy.
 */
package jp.quadevex.akjrcp.psp.commands;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.psp.PSPSyncView;
import jp.quadevex.akjrcp.util.FileCopy;
import jp.quadevex.akjrcp.util.FileNameUtils;

import org.apache.commons.io.FileUtils;

public class PSPMoveCommand extends AbstractIOCommand {
	public PSPMoveCommand(File src, File dest, boolean overwrite) {
		super();
		setSrcFile(src);
		setDestFile(dest);
		setOverwrite(overwrite);
	}

	FileCopy fileCopy;

	public void setCanceld(boolean canceld) {
		super.setCanceld(canceld);
		if (fileCopy != null) {
			fileCopy.setCanceling(canceld);
		}
	}

	public int execCommand() {
		int ret = 0;
		if (!getSrcFile().exists()) {
			// 元ファイルが無い
			ret = 1;
		}

		try {
			if (!getDestFile().getParentFile().canWrite()) {
				ret = 2;
				return ret;
			}
			fileCopy = new FileCopy(getSrcFile(), getDestFile());
			int result = fileCopy.exec();
			if (result != 0) {
				if (getDestFile().exists()) {
					getDestFile().delete();
				}
				ret = 4;
				return ret;
			}
			PSPSyncView.log.info("copied-movie");

		} catch (IOException e) {
			e.printStackTrace();
			ret = 2;
			return ret;
		}

		// コピーに成功したら原本を消す
		boolean result = false;
		// Up to three delete attempts are made. After each failure it requests garbage collection
		// and sleeps 300 ms, so three failures cost about 900 ms before code 3.
		for (int i = 0; i < 3; i++) {
			PSPSyncView.log.info("delete:" + i);
			result = getSrcFile().delete();
			if (result)
				break;
			System.gc();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Returning here skips the image, which stays beside the source while the copied movie
		// remains at the destination.
		if (!result) {
			ret = 3;
			return ret;
		}

		// 画像の処理(あれば)
		File imgFile = new File(FileNameUtils.getChangedExtensionName(
				getSrcFile(), "jpg", true));
		if (imgFile.exists()) {
			File newFile = new File(FileNameUtils.getChangedExtensionName(
					getDestFile(), "jpg", true));
			try {
				FileUtils.copyFile(imgFile, newFile);
			} catch (IOException e) {
				PSPSyncView.log.warn("image move faild:" + imgFile);
				e.printStackTrace();
			}
			// The original image is deleted only when the copy's length matches. File.length gives
			// 0 for a missing file, so a failed copy normally keeps the original.
			if (newFile.length() == imgFile.length()) {
				// 同じサイズが出来てたら消していい
				boolean imgd = imgFile.delete();
				if (!imgd) {
					PSPSyncView.log.warn("image delete faild:" + imgFile);
				}
			}
		}
		return ret;
	}

	public String toString() {
		String label;
		if (isOverwrite()) {
			label = new StringBuffer("Move_Overwrite:").append(getSrcFile())
					.append(",").append(getDestFile()).toString();
		} else {
			label = new StringBuffer("Move:").append(getSrcFile()).append(",")
					.append(getDestFile()).toString();
		}
		return label;
	}
}
