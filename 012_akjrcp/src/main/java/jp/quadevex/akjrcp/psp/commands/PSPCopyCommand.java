/*
 * Copies a movie file to its destination through FileCopy, then copies a .jpg with the same base
 * name if one sits beside the source. It returns 0 on success. It returns 2 when the destination
 * folder is not writable or an I/O error occurs. It returns 4 when the copy reports failure, and
 * any partial destination is deleted. Cancelling is forwarded to the copy in progress.
 */
package jp.quadevex.akjrcp.psp.commands;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.psp.PSPSyncView;
import jp.quadevex.akjrcp.util.FileCopy;
import jp.quadevex.akjrcp.util.FileNameUtils;

import org.apache.commons.io.FileUtils;

public class PSPCopyCommand extends AbstractIOCommand {

	public PSPCopyCommand(File src, File dest, boolean overwrite) {
		super();
		setSrcFile(src);
		setDestFile(dest);
		setOverwrite(overwrite);
	}

	FileCopy fileCopy;

	/**
	 * Until execCommand creates fileCopy, only the inherited flag is set, so an early cancel
	 * reaches no copy.
	 */
	public void setCanceld(boolean canceld) {
		super.setCanceld(canceld);
		if (fileCopy != null) {
			fileCopy.setCanceling(canceld);
		}
	}

	public int execCommand() {
		int ret = 0;
		if (!getSrcFile().exists()) {
			//元ファイルが無い
			ret = 1;
		}
		try {
			// This check runs before any copy starts, so an unwritable folder leaves the
			// destination untouched.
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
		//画像の処理(あれば)
		File imgFile = new File(FileNameUtils.getChangedExtensionName(
				getSrcFile(), "jpg", true));
		if (imgFile.exists()) {
			File newFile = new File(FileNameUtils.getChangedExtensionName(
					getDestFile(), "jpg", true));
			try {
				// A failed image copy is only logged and leaves the return code as it was.
				FileUtils.copyFile(imgFile, newFile);
				PSPSyncView.log.info("copied-image");
			} catch (IOException e) {
				PSPSyncView.log.warn("image copy faild:" + imgFile);
				e.printStackTrace();
			}
		}

		return ret;
	}

	public String toString() {
		String label;
		if (isOverwrite()) {
			label = new StringBuffer("Copy_Overwrite:").append(getSrcFile())
					.append(",").append(getDestFile()).toString();
		} else {
			label = new StringBuffer("Copy:").append(getSrcFile()).append(",")
					.append(getDestFile()).toString();
		}
		return label;
	}
}
