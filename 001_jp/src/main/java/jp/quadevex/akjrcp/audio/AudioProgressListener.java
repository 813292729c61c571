/*
 * Progress callback for audio processing that can also be stopped.
 */
package jp.quadevex.akjrcp.audio;

public interface AudioProgressListener  extends AudioStopper{

    /**
     *
     * 進捗通知.<br>
     *
     *
     * @param len
     */
    void worked(int len);



}
