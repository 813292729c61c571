package jp.quadevex.akjrcp.audio;

/**
 *
 * 処理ストップ機構
 *
 */
public interface AudioStopper {

    /**
     *
     * 停止設定.<br>
     *
     *
     * @param aflg
     */
    void setStopped(boolean aflg);

    /**
     *
     * 停止フラグ確認.<br>
     *
     *
     * @return
     */
    boolean isStopped();



}
