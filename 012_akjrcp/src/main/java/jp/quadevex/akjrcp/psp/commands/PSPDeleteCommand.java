/*
 * Deletes a file and any same-named .jpg beside it. It returns 0 on success, 1 if the file is
 * missing and 3 if the delete fails. An image that cannot be deleted is only logged.
 */
package jp.quadevex.akjrcp.psp.commands;

import java.io.File;

import jp.quadevex.akjrcp.psp.PSPSyncView;
import jp.quadevex.akjrcp.util.FileNameUtils;

public class PSPDeleteCommand extends AbstractIOCommand {
	public PSPDeleteCommand(File src) {
		super();
		setSrcFile(src);
	}

	public int execCommand() {
		int ret = 0;
		// Returning here means a missing file's image is left alone.
		if (!getSrcFile().exists()) {
			return 1;
		}
		boolean result = getSrcFile().delete();
		if (!result) {
			ret = 3;
		}
		// 画像の処理(あれば)
		File imgFile = new File(FileNameUtils.getChangedExtensionName(
				getSrcFile(), "jpg", true));
		if (imgFile.exists()) {
			boolean imgd = imgFile.delete();
			if (!imgd) {
				PSPSyncView.log.warn("image delete faild:" + imgFile);
			}
		}
		return ret;
	}

	public String toString() {
		String label = new StringBuffer("Delete:").append(getSrcFile())
				.toString();
		return label;
	}
}
