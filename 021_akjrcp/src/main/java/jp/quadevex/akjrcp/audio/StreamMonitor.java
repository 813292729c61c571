/*
 * Drains a child process's error and standard output streams on two background threads and logs
 * every line at info level. startMonitor must be called after construction. Each thread creates
 * its own reader, reads until end of stream and closes it, while stop closes both readers from the
 * caller's side. The threads are not joined, so logging can continue after the process has exited.
 */
package jp.quadevex.akjrcp.audio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * {@link Process}を監視します。
 * プロセスからの入力と出力を表示します。
 * </p>
 *
 */
public class StreamMonitor {

	Log log = LogFactory.getLog(StreamMonitor.class);
	Process process;
	boolean monitor;
	BufferedReader inputReader;
	BufferedReader errorReader;

	public StreamMonitor(Process process) {
		this.process = process;
	}

	public void startMonitor() {
		monitor = true;
		new ErrorMonitor(this).start();
		new InputMonitor(this).start();
	}

	/**
	 * inputReader
	 */
	public static class ErrorMonitor extends Thread {
		final StreamMonitor streamMonitor;
		public ErrorMonitor(StreamMonitor streamMonitor) {
			this.streamMonitor = streamMonitor;
		}

		public void run() {
			InputStream is
				= streamMonitor.process.getErrorStream();
			// The error stream is read through the field named inputReader, and standard output
			// through errorReader below.
			streamMonitor.inputReader
			= new BufferedReader(new InputStreamReader(is));
			try {
				String line;
				while((line = streamMonitor.inputReader.readLine()) != null) {
					streamMonitor.log.info(line);
				}
				streamMonitor.inputReader.close();
	            }
           	catch (IOException e) {
           		e.printStackTrace();
	        }
		}
	}

	public static class InputMonitor extends Thread {
		final StreamMonitor streamMonitor;
		public InputMonitor(StreamMonitor streamMonitor) {
			this.streamMonitor = streamMonitor;
		}

		public void run() {
			InputStream is
				= streamMonitor.process.getInputStream();
			streamMonitor.errorReader
			= new BufferedReader(new InputStreamReader(is));
			try {
				String line;
				while((line = streamMonitor.errorReader.readLine()) != null) {
					streamMonitor.log.info(line);
				}
				streamMonitor.errorReader.close();
	            }
           	catch (IOException e) {
           		e.printStackTrace();
	        }
		}
	}

	/**
	 * Relies on both threads having already assigned their readers.
	 */
	public void stop() {
	    try {
			inputReader.close();
			errorReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
