/*
 * Polls a growing file's length on its own thread and reports progress in whole steps. maxSize is
 * split into step equal parts. The listener gets stepped(n) for each batch of newly crossed parts,
 * and done(remaining) once the length reaches maxSize. file, maxSize, step and listener must be
 * set before startMonitor. stopMonitor only clears the flag, so the loop ends at its next check.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;

public class FileSizeMonitor extends Thread {
	private File file;
	private long maxSize;
	private boolean running;
	private int step;
	private int sleepTime = 100;
	private FileSizeListener listener;

	
	
	public int getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public void stopMonitor()
	{
		this.running = false;
	}
	
	public void startMonitor()
	{
		this.running = true;
		start();
	}

	public void run() {
		// For example, maxSize 1000 and step 10 give persize 100. A length of 350 with current at
		// 1 gives v = 3, so stepped(2) is called.
		long persize = maxSize / (long)step;
		//現在のステップ
		long current = 0;
		while (running) {
			if(file != null){
				long size = file.length();
				long v = size / persize;
				if(size < maxSize){
					if(v > current){
						listener.stepped((int)(v - current));
						current = v;
					}
				}else{
					// Reports the steps not yet counted. For example, step 10 and current 7 give
					// done(3).
					listener.done((int)(step - current));
					break;
				}
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				// A null file ends the thread at once, without calling done.
				break;
			}
		}
		running = false;
	}

	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public long getMaxSize() {
		return maxSize;
	}
	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}
	public boolean isRunning() {
		return running;
	}
	public void setRunning(boolean running) {
		this.running = running;
	}
	public int getStep() {
		return step;
	}
	public void setStep(int step) {
		this.step = step;
	}
	public FileSizeListener getListener() {
		return listener;
	}
	public void setListener(FileSizeListener listener) {
		this.listener = listener;
	}
}
