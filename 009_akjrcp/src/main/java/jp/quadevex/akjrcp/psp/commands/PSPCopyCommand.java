/*
 * Copies a source file to a destination through NewIOFileCopy and then copies the source's .jpg
 * sibling beside it, shrunk if needed. execCommand returns 0 on success and 2 when the destination
 * cannot be written or an IOException occurs. It returns 4 when the copier reports a non-zero
 * result. Thumbnail problems are only logged.
 */
package jp.quadevex.akjrcp.psp.commands;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.psp.PSPSyncView;
import jp.quadevex.akjrcp.util.NewIOFileCopy;
import jp.quadevex.akjrcp.util.FileNameUtils;

import org.apache.commons.io.FileUtils;

public class PSPCopyCommand extends AbstractIOCommand {

    /**
     * Set only inside execCommand, so a cancel before the copy starts only records the flag.
     */
    NewIOFileCopy fileCopy;

    public PSPCopyCommand(File src, File dest, boolean overwrite) {
        setSrcFile(src);
        setDestFile(dest);
        setOverwrite(overwrite);
    }

    /**
     * Forwards the cancel to the copier in progress, so a cancel arriving mid-copy can stop it.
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
                // A failed or cancelled copy may leave a partial destination, which is removed so
                // it is not mistaken for a finished file.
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
        // The thumbnail is the source path with its extension changed to jpg, and it is placed at
        // the destination path with the same change.
        File imgFile = toPSPThumbnailFile(new File(FileNameUtils
                .getChangedExtensionName(getSrcFile(), "jpg", true)));

        if (imgFile != null) {
            File newFile = new File(FileNameUtils.getChangedExtensionName(
                    getDestFile(), "jpg", true));
            try {
                FileUtils.copyFile(imgFile, newFile);
                PSPSyncView.log.info("copied-image");
            } catch (IOException e1) {
                PSPSyncView.log.warn("image copy faild:" + imgFile);
                e1.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Gives "Copy_Overwrite:src,dest" or "Copy:src,dest".
     */
    public String toString() {
        String label;
        if (isOverwrite()) {
            label = "Copy_Overwrite" + ":" + getSrcFile() + "," + getDestFile();
        } else {
            label = "Copy" + ":" + getSrcFile() + "," + getDestFile();
        }
        return label;
    }
}
