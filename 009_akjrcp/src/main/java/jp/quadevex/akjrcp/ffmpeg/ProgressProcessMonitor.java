/*
 * Watches a running process by reading its stdout and stderr on two separate threads. The stderr
 * text is cut into lines at either '\r' or '\n', and each line that FFMpegUtils.isProgressString
 * accepts goes to the ProgressReadListener. The stdout data is read and dropped. The worker
 * threads assign the reader fields themselves, so stop expects both threads to have started.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProgressProcessMonitor {
	Log log = LogFactory.getLog(ProgressProcessMonitor.class);

	Process process;
	boolean monitor;
	/**
	 * Both flags start true and only matter if they are set before startMonitor.
	 */
	private boolean monitorInput;
	private boolean monitorError;
	private ProgressReadListener progressReadListener;

	/**
	 * Null until the matching worker thread runs, because run assigns them.
	 */
	InputStream inputReader;
	InputStream errorReader;

	public ProgressProcessMonitor(Process process) {
		super();
		this.monitorInput = true;
		this.monitorError = true;
		this.process = process;
	}

	public ProgressReadListener getProgressReadListener() {
		return progressReadListener;
	}

	public void setProgressReadListener(
			ProgressReadListener progressReadListener) {
		this.progressReadListener = progressReadListener;
	}
	/**
	 * 監視タスク処理開始
	 *
	 */
	public void startMonitor() {
		// Every call starts new threads for the same process streams, so it should be called once.
		monitor = true;
		if (monitorError) {
			new ErrorMonitor(this).start();
		}
		if (monitorInput) {
			new InputMonitor(this).start();
		}
		
	}

	public static class ErrorMonitor extends Thread{
		final ProgressProcessMonitor owner;
		public ErrorMonitor(ProgressProcessMonitor monitor) {
			this.owner = monitor;
		}

		public void run() {
			owner.errorReader = owner.process
			.getErrorStream();
	int b;
	StringBuffer buffer = new StringBuffer();
	try {
		// ffmpeg progress lines end with '\r' or '\n'
		while( (b = owner.errorReader.read()) != -1){
			if((char)b =='\n'){
				String line11 = buffer.toString();
					if(FFMpegUtils.isProgressString(line11)){
						if(owner.progressReadListener != null)
							owner.progressReadListener.progress(line11);
					}
					buffer = new StringBuffer();
			}else if((char)b =='\r'){
				String line11 = buffer.toString();
				if(FFMpegUtils.isProgressString(line11)){
					if(owner.progressReadListener != null)
						owner.progressReadListener.progress(line11);
				}
				buffer = new StringBuffer();
			}else{
				buffer.append((char)b);
			}
		}
		owner.errorReader.close();
		//last completed
		if(buffer.length() > 0){//last data exist
			String line11 = buffer.toString();
			if(FFMpegUtils.isProgressString(line11)){
				if(owner.progressReadListener != null)
					owner.progressReadListener.progress(line11);
			}

		}
	} catch (IOException e) {
		// On a read failure it closes both streams; if the stdout thread has not yet set
		// inputReader, that close has nothing to work on.
		try {
			owner.errorReader.close();
			owner.inputReader.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		e.printStackTrace();
	}
		}
	}

	public static class InputMonitor extends Thread{
		final ProgressProcessMonitor owner;
		public InputMonitor(ProgressProcessMonitor monitor) {
			this.owner = monitor;
		}
		public void run(){
			owner.inputReader = owner.process
			.getInputStream();
			// The 10 KiB buffer is overwritten on every read; the loop only keeps the pipe drained
			// until end of stream.
			byte [] tmp = new byte[1024*10];
			BufferedInputStream binput = new BufferedInputStream(owner.inputReader);
			try {
			// stdout is drained and discarded
			while(binput.read(tmp) != -1){
			}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	public void stop(){
		try {
			// If closing stdout throws, stderr is not closed.
			inputReader.close();
			errorReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isMonitorInput() {
		return monitorInput;
	}

	public void setMonitorInput(boolean monitorInput) {
		this.monitorInput = monitorInput;
	}

	public boolean isMonitorError() {
		return monitorError;
	}

	public void setMonitorError(boolean monitorError) {
		this.monitorError = monitorError;
	}
}
