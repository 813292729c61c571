/*
 * Moves a file by copying it through NewIOFileCopy, deleting the source, and then moving the .jpg
 * thumbnail. The return codes match the copy command, with 2 for an unwritable destination or
 * IOException and 4 for a failed copy, plus 3 when the source cannot be deleted. On code 3 the
 * complete copy remains at the destination alongside the source. The thumbnail step never changes
 * the return code.
 */
package jp.quadevex.akjrcp.psp.commands;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.psp.PSPSyncView;
import jp.quadevex.akjrcp.util.NewIOFileCopy;
import jp.quadevex.akjrcp.util.FileNameUtils;

import org.apache.commons.io.FileUtils;

public class PSPMoveCommand extends AbstractIOCommand {

    /**
     * Created only during execCommand, so setCanceld before that just records the flag.
     */
    NewIOFileCopy fileCopy;

    public PSPMoveCommand(File src, File dest, boolean overwrite) {
        setSrcFile(src);
        setDestFile(dest);
        setOverwrite(overwrite);
    }

    public void setCanceld(boolean canceld) {
        super.setCanceld(canceld);
        if (fileCopy != null) {
            fileCopy.setCanceling(canceld);
        }
    }

    public int execCommand() {
        int ret = 0;

        if (!getSrcFile().exists()) {
            ret = 1;
        }
        try {
            if (!canWrite(getDestFile())) {
                ret = 2;
                return ret;
            }
            fileCopy = new NewIOFileCopy(getSrcFile(), getDestFile());
            int result = fileCopy.exec();
            if (result != 0) {
                if (getDestFile().exists()) {
                    getDestFile().delete();
                }
                ret = 4;
                return ret;
            } else {
                PSPSyncView.log.info("copied-movie");
            }

        } catch (IOException e) {
            e.printStackTrace();
            ret = 2;
            return ret;
        }
        // 削除に失敗した場合はGCを走らせて再試行する
        boolean result = false;
        // There are at most three attempts. A 300 ms pause follows every failed attempt, including
        // the last one, so a source that never deletes adds about 900 ms.
        for (int i = 0; i < 3; i++) {
            PSPSyncView.log.info("delete:" + i);

            result = getSrcFile().delete();
            if (result) {
                break;
            }
            System.gc();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!result) {
            ret = 3;
            return ret;
        }
        // The image path is derived from the source's name only, so it can still be built after
        // the source file is gone.
        File srcImgFile = new File(FileNameUtils
                .getChangedExtensionName(getSrcFile(), "jpg", true));
        File imgFile = toPSPThumbnailFile(srcImgFile);
        if (imgFile != null) {
            File newFile = new File(FileNameUtils.getChangedExtensionName(
                    getDestFile(), "jpg", true));
            try {
                FileUtils.copyFile(imgFile, newFile);
            } catch (IOException e1) {
                PSPSyncView.log.warn("image move faild:" + imgFile);
                e1.printStackTrace();
            }
            // The source image is deleted only when the written copy has the same length as
            // imgFile. If the copy threw, newFile may be missing and its length is 0, so the
            // source image is kept.
            if (newFile.length() == imgFile.length()) {
                boolean imgd = srcImgFile.delete();
                if (!imgd) {
                    PSPSyncView.log.warn("image delete faild:" + imgFile);
                }
            }
        }
        return ret;
    }

    /**
     * Gives "Move_Overwrite:src,dest" or "Move:src,dest".
     */
    public String toString() {
        String label;
        if (isOverwrite()) {
            label = "Move_Overwrite" + ":" + getSrcFile() + "," + getDestFile();
        } else {
            label = "Move" + ":" + getSrcFile() + "," + getDestFile();
        }
        return label;
    }
}
