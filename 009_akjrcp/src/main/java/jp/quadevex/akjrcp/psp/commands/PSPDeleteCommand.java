/*
 * Deletes the source file and then its .jpg sibling. execCommand returns 1 when the source is
 * missing and 3 when its delete fails. A failed image delete is only logged.
 */
package jp.quadevex.akjrcp.psp.commands;

import java.io.File;

import jp.quadevex.akjrcp.psp.PSPSyncView;
import jp.quadevex.akjrcp.util.FileNameUtils;

public class PSPDeleteCommand extends AbstractIOCommand {

    public PSPDeleteCommand(File src) {
        setSrcFile(src);
    }

    public int execCommand() {
        int ret = 0;
        if (!getSrcFile().exists()) {
            return 1;
        }
        boolean result = getSrcFile().delete();
        if (!result) {
            ret = 3;
        }
        // The image is removed even when the main delete failed.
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
        String label = "Delete" + ":" + getSrcFile();
        return label;
    }
}
