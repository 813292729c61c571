package jp.quadevex.akjrcp.util;

/**
 * プロセスの死活を監視し、TimeoutしたらProcessをDestroyするクラス。
 * 
 * 具体的には現在時刻を比較するロジック。
 * 現在時刻がlasttime+timeoutを超えていたらdestroyする。
 */
public class ProcessTimeoutDestroyer extends Thread {

	private Process process;

	/**
	 * Callers should move lasttime forward whenever the process shows activity, otherwise the
	 * timeout counts from construction.
	 */
	private long lasttime = System.currentTimeMillis();
	/**
	 * In milliseconds; with the default 0 the process is destroyed on the first check after
	 * destroy is set.
	 */
	private int timeout;
	private boolean monitering = true;
	/**
	 * The check runs every sleeptime milliseconds, so destruction can happen up to that long after
	 * the deadline.
	 */
	private int sleeptime = 10 * 1000;
	private boolean destroy = false;
	public boolean isDestroy() {
		return destroy;
	}

	public void setDestroy(boolean destroy) {
		this.destroy = destroy;
	}

	public ProcessTimeoutDestroyer() {
	}

	public void run() {

		while (monitering) {
			
			// Keeps calling destroy every pass after the deadline until monitoring stops.
			if ((System.currentTimeMillis() > (lasttime + timeout))
					&& (destroy == true)
					&& (process != null)) {

				System.out.println("process destroy by ProcessTimeoutDestroyer");
				process.destroy();

			}

			try {
				// The loop checks monitering only between sleeps, so stopping takes up to one
				// sleeptime.
				Thread.sleep(sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return lasttime 出力される変数「lasttime」 を戻します。
	 */
	public long getLasttime() {
		return lasttime;
	}

	/**
	 * @param lasttime
	 *            設定する lasttime。
	 */
	public void setLasttime(long lasttime) {
		this.lasttime = lasttime;
	}

	/**
	 * @return monitering 出力される変数「monitering」 を戻します。
	 */
	public boolean isMonitering() {
		return monitering;
	}

	/**
	 * @param monitering
	 *            設定する monitering。
	 */
	public void setMonitering(boolean monitering) {
		this.monitering = monitering;
	}

	/**
	 * @return process 出力される変数「process」 を戻します。
	 */
	public Process getProcess() {
		return process;
	}

	/**
	 * @param process
	 *            設定する process。
	 */
	public void setProcess(Process process) {
		this.process = process;
	}

	/**
	 * @return sleeptime 出力される変数「sleeptime」 を戻します。
	 */
	public int getSleeptime() {
		return sleeptime;
	}

	/**
	 * @param sleeptime
	 *            設定する sleeptime。
	 */
	public void setSleeptime(int sleeptime) {
		this.sleeptime = sleeptime;
	}

	/**
	 * @return timeout 出力される変数「timeout」 を戻します。
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout
	 *            設定する timeout。
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

}
