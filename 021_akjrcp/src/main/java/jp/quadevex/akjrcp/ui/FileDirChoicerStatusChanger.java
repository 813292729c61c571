/*
 * Passes file and directory paths reported through FileDirChoicer's FileStatusChanger on to the
 * choicer it is bound to.
 */
package jp.quadevex.akjrcp.ui;

final class FileDirChoicerStatusChanger extends FileDirChoicer.FileStatusChanger {
    final FileDirChoicer choicer;

    FileDirChoicerStatusChanger(FileDirChoicer choicer) {
        choicer.super();
        this.choicer = choicer;
    }

    protected void addFilePath(String path) {
        choicer.addFile(path);
    }

    protected void addDirectoryPath(String path) {
        choicer.addDirectory(path);
    }
}
