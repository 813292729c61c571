package jp.quadevex.akjrcp.audio;

import java.io.File;
import java.io.IOException;

/**
 *
 * 音声カッター
 *
 */
public interface AudioCutter {

    /**
     *
     * ストッパー設定
     *
     */
    void setStopper(AudioStopper stopper);

    /**
     *
     * カット.<br>
     *
     *
     * @param input
     * @param starttime
     * @param endtime
     * @param out
     * @throws IOException
     */
    void cut(File input, long starttime, long endtime, File out) throws IOException;

    /**
     *
     * カット.<br>
     *
     *
     * @param input
     * @param starttime
     * @param endtime
     * @param out
     * @throws IOException
     */
    void cut(File input, long[] starttime, long[] endtime, File[] out) throws IOException;

}
