/*
 * Holds the preference key names for youtube-dl settings and checks on disk whether the tool can
 * be run. It also recognises two warning lines in the tool's output and lists the download formats
 * as display labels. A setup counts as runnable with either an existing executable, or an existing
 * script together with an existing Python.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Messages;

/**
 * youtube-dl にかかわるユーティリティ
 * 
 */
public class YoutubeDLUtils {

    public static final String DOWNLOAD_FORMAT = "youtubedl.download_format";

    public static final String YOUTUBE_DL_BEST_QUARITY = "youtubedl.best_quarity";

    /** Pythonファイルパス */
    public static final String PATH_PYTHON = "youtubedl.path_python";

    /** youtube-dl.pyファイルパス */
    public static final String PATH_YOUTUBE_DL_PY = "youtubedl.path_youtubedl.py";

    /** youtube-dl.exeファイルパス */
    public static final String PATH_YOUTUBE_DL_EXE = "youtubedl.path_youtubedl.exe";

    /** youtube-dlがつけるファイル名を置き換えるかどうか */
    public static final String RENAME_FILE = "youtubedl.rename_file";

    /**
     * ダウンロード可能かどうかを返します
     * 
     * @param youtubeDLExePath youtube-dl.exeのパス
     * @param youtubeDLPyPath youtube-dl.pyのパス
     * @param pythonPath Pythonのパス
     */
    public static boolean isAvailable(
            String youtubeDLExePath,
            String youtubeDLPyPath,
            String pythonPath) {
        // Without an executable path, both the script path and the Python path are needed. These
        // two checks return early before any file is touched.
        if (youtubeDLExePath == null && youtubeDLPyPath == null) {
            return false;
        }

        if (youtubeDLExePath == null && pythonPath == null) {
            return false;
        }

        // The executable is tried first. If its path is set but the file is missing, the check
        // falls through to the script, so an absent executable with an existing script and Python
        // still returns true.
        if (youtubeDLExePath != null && new File(youtubeDLExePath).exists()) {
            return true;
        }

        if (youtubeDLPyPath != null && pythonPath != null
                && new File(youtubeDLPyPath).exists()
                && new File(pythonPath).exists()) {
            return true;
        }

        return false;
    }

    /**
     * flvの警告メッセージ行かどうかを返します
     * 
     * @param line
     */
    public static boolean isFLVWarningLine(String line) {
        // This is a prefix match, so any text after the message still counts. A null line throws
        // NullPointerException.
        return line.startsWith("Warning: video file name does not end in .flv");
    }

    /**
     * mp4の警告メッセージ行かどうかを返します
     * 
     * @param line
     */
    public static boolean isMP4WarningLine(String line) {
        return line.startsWith("Warning: video file name does not end in .mp4");
    }

    /**
     * Each label starts with a fixed two-digit code in parentheses, followed by text from
     * Messages.getString that is read once, when the class is initialised.
     */
    public static final String[] fmts = {
            "(17)" + Messages.getString("youtubedl.fmt_mobile"),
            "(00)" + Messages.getString("youtubedl.fmt_flv"),
            "(34)" + Messages.getString("youtubedl.fmt_middle"),
            "(18)" + Messages.getString("youtubedl.fmt_high"),
            "(22)" + Messages.getString("youtubedl.fmt_hd")
    };

}
