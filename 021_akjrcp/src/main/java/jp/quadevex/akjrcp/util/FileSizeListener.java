package jp.quadevex.akjrcp.util;

/**
 * Step counts are increments since the previous call, not running totals.
 */
public interface FileSizeListener {

	/**
	 * ステップの通知を行う。
	 * このメソッドが呼ばれた時点では、実行完了していないことに注意。
	 * @param step 進んだステップ数
	 */
	public void stepped(int step);

	/**
	 * 実行がすべて完了したことを通知する。
	 * @param remain まだ残っているステップ
	 */
	public void done(int remain);
}
