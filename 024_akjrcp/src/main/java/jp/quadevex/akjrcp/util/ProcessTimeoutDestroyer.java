/*
 * Watchdog thread that destroys a process once lasttime is more than timeout milliseconds in the
 * past, provided destroy is true and a process is set. Callers push the deadline back with
 * setLasttime. The loop ends only after monitering is cleared.
 */
package jp.quadevex.akjrcp.util;

public class ProcessTimeoutDestroyer extends Thread {

	private Process process;

	/**
	 * 最終時刻 この時刻からタイムアウトを過ぎるとdestroyされる。
	 */
	private long lasttime = System.currentTimeMillis();

	/**
	 * タイムアウト millisecond
	 */
	private int timeout;

	/**
	 * 監視しているかどうか
	 */
	private boolean monitering = true;

	/**
	 * Threadが処理している間の繰り返し間隔
	 */
	private int sleeptime = 10000;

	/**
	 * destoryするかどうか
	 */
	private boolean destroy = false;

	/**
	 * @return the destroy
	 */
	public boolean isDestroy() {
		return destroy;
	}

	/**
	 * @param destroy
	 *            the destroy to set
	 */
	public void setDestroy(boolean destroy) {
		this.destroy = destroy;
	}


	/*
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		while (monitering) {
			// Checked once per sleeptime, so destruction can lag. With timeout 30000 and sleeptime
			// 10000, it happens at the first check more than 30 s after lasttime and repeats on
			// every later check.
			if (System.currentTimeMillis() > lasttime + timeout) {
				if (destroy&&process!=null) {
					process.destroy();
				}
			}
			try {
				Thread.sleep(sleeptime);
			} catch (InterruptedException e) {
				// An interrupt only cuts the sleep short; the loop keeps running until monitering
				// is false.
				e.printStackTrace();
			}
		}
	}

	public long getLasttime() {
		return lasttime;
	}

	public void setLasttime(long lasttime) {
		this.lasttime = lasttime;
	}

	public boolean isMonitering() {
		return monitering;
	}

	public void setMonitering(boolean monitering) {
		this.monitering = monitering;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public int getSleeptime() {
		return sleeptime;
	}

	public void setSleeptime(int sleeptime) {
		this.sleeptime = sleeptime;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
