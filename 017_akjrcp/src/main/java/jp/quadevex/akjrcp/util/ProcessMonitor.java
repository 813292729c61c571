/*
 * Pumps a child process's standard error and standard output to a ProcessPrinter, one background
 * thread per stream, and splits the bytes into lines. startMonitor starts only the threads chosen
 * by the monitorInput and monitorError flags, so those setters take effect only when called before
 * it. Each thread stores its stream in a shared field so that stop can close it. Each thread also
 * sets a closed flag once its stream reaches end of stream.
 */
package jp.quadevex.akjrcp.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessMonitor {
	Log log = LogFactory.getLog(ProcessMonitor.class);
	Process process;
	boolean monitor;
	ProcessPrinter printer;

	private boolean monitorInput = true;
	private boolean monitorError = true;

	private boolean inputClosed;
	private boolean errorClosed;

	public boolean isErrorClosed() {
		return errorClosed;
	}

	public boolean isInputClosed() {
		return inputClosed;
	}

	public ProcessMonitor(Process process, ProcessPrinter printer) {
		this.process = process;
		this.printer = printer;
	}

	public void startMonitor() {
		monitor = true;
		if (monitorError) {
			ErrorMonitor errorMonitor = new ErrorMonitor();
			errorMonitor.start();
		}
		if (monitorInput) {
			InputMonitor inputMonitor = new InputMonitor();
			inputMonitor.start();
		}
	}
	InputStream inputReader;
	InputStream errorReader;

	public class ErrorMonitor extends Thread {
		public void run() {
			log.info("errorMonitor:start");
			errorReader = process.getErrorStream();
			int buff = -1;
			StringBuffer buffer = new StringBuffer();
			try {
				// Reads one byte at a time, and either \n or \r ends a line. So "a\r\nb" yields
				// "a\n", then an empty "\n", then "b\n" once the stream ends.
				while ((buff = errorReader.read()) != -1) {
					if ((char) buff == '\n') {
						printer.printError(buffer.toString() + "\n");
						buffer = new StringBuffer();
					} else if ((char) buff == '\r') {
						printer.printError(buffer.toString() + "\n");
						buffer = new StringBuffer();
					} else {
						buffer.append((char) buff);
					}
				}
				errorReader.close();
				// In both threads the closed flag is set before any unterminated last line is
				// printed, so a caller polling it can see true while that line is still pending.
				errorClosed = true;
				log.info("error close");
				if (buffer.length() > 0) {
					printer.printError(buffer.toString() + "\n");
				}
			} catch (IOException e) {
				// A read failure closes both streams, not only this thread's.
				try {
					errorReader.close();
					inputReader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
	}

	public class InputMonitor extends Thread {
		public void run() {
			log.info("inputMonitor:start");
			inputReader = process.getInputStream();
			int buff = -1;
			StringBuffer buffer = new StringBuffer();
			try {
				// Uses the same line splitting as the error thread, but sends the lines to
				// printOutput.
				while ((buff = inputReader.read()) != -1) {
					if ((char) buff == '\n') {
						printer.printOutput(buffer.toString() + "\n");
						buffer = new StringBuffer();
					} else if ((char) buff == '\r') {
						printer.printOutput(buffer.toString() + "\n");
						buffer = new StringBuffer();
					} else {
						buffer.append((char) buff);
					}
				}
				inputReader.close();
				log.info("input close");
				inputClosed = true;
				if (buffer.length() > 0) {
					printer.printOutput(buffer.toString() + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes both streams the threads read from, so it relies on both threads having started and
	 * stored their streams.
	 */
	public void stop() {
		try {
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
