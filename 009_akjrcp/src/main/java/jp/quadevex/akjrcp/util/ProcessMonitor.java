/*
 * Drains a process's standard output and error streams on two background threads, splits the bytes
 * into lines, and hands each line to a ProcessPrinter: stdout lines to printOutput, stderr lines
 * to printError. Set setMonitorInput or setMonitorError before startMonitor to skip a stream,
 * because the flags are read only when the threads are started. Each thread stores the stream it
 * reads in a shared field, which stop later closes.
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
	
	private boolean monitorInput;
	private boolean monitorError;
	
	InputStream inputReader;
	InputStream errorReader;

	public ProcessMonitor(
			Process process,
			ProcessPrinter printer) {
		super();
		this.monitorInput = true;
		this.monitorError = true;
		
		this.process = process;
		this.printer = printer;
		
	}

	public void startMonitor() {

		monitor = true;
		if(monitorError)
			new ProcessMonitor.ErrorMonitor(this).start();
		if(monitorInput)
			new ProcessMonitor.InputMonitor(this).start();

	}

	public  static class ErrorMonitor extends Thread {
		final ProcessMonitor processMonitor;
		public ErrorMonitor(ProcessMonitor monitor) {
			this.processMonitor = monitor;
		}
		public void run() {

			int b;
			StringBuffer message = new StringBuffer();
			processMonitor.errorReader = processMonitor.process.getErrorStream();
			try {

				// Each byte is cast straight to a char, with no charset decoding. Both \r and \n
				// end a line, so "a\r\nb" yields "a\n", then "\n", then "b\n" at end of stream.
				while ((b = processMonitor.errorReader.read()) != -1) {

					if ((char)b == '\n') {
						processMonitor.printer.printError(message.toString() + "\n");
						message = new StringBuffer();
					} else if ((char)b == '\r') {
						processMonitor.printer.printError(message.toString() + "\n");
						message = new StringBuffer();
					} else
						message.append((char)b);
				}

				processMonitor.errorReader.close();
				// A final line without a terminator is still delivered once the stream ends.
				if (message.length() > 0) {
					processMonitor.printer.printError(message.toString() + "\n");
				}

				return;
			} catch (IOException e) {
				try {
					// On a read failure, this thread closes the output stream as well as its own.
					processMonitor.errorReader.close();
					processMonitor.inputReader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}

		}

	}

	public static class InputMonitor extends Thread {

		final ProcessMonitor processMonitor;
		
		public InputMonitor(ProcessMonitor monitor) {
			this.processMonitor = monitor;
		}

		public void run() {

			int b;
			StringBuffer message = new StringBuffer();
			
			processMonitor.inputReader = processMonitor.process
					.getInputStream();
			try {
				while ((b = processMonitor.inputReader.read()) != -1) {
					
					if ((char)b == '\n') {
						processMonitor.printer.printOutput(message.toString() + "\n");
						message = new StringBuffer();
					} else if ((char)b == '\r') {
						processMonitor.printer.printOutput(message.toString() + "\n");
						message = new StringBuffer();
					} else {
						message.append((char)b);
					}
					
				}

				processMonitor.inputReader.close();
				if (message.length() > 0) {
					processMonitor.printer.printOutput(message.toString() + "\n");
				}

				return;
			} catch (IOException e) {

				e.printStackTrace();

			}

		}

	}

	/**
	 * Closes the two streams that the monitor threads stored when they began reading.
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
