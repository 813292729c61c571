/*
 * Drains a Process's stderr and stdout on separate threads so the child cannot block on a full
 * pipe. With a printer, each thread splits its stream into lines at '\n' or '\r'. It appends "\n"
 * to each line and passes it to printError or printOutput; without a printer, the bytes are read
 * and discarded. errorClosed and inputClosed let callers poll for end of stream. setMonitorInput
 * and setMonitorError must be called before startMonitor, and stop closes whichever streams the
 * threads have already opened.
 */
package jp.quadevex.akjrcp.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessMonitor {

	Log log = LogFactory.getLog(ProcessMonitor.class);
	
	Process process;
	boolean monitor;
	
	ProcessPrinter printer;
	
	/**
	 * Read only by startMonitor; a disabled stream is never read and is marked closed at once.
	 */
	private boolean monitorInput = true;
	private boolean monitorError = true;
	
	private boolean inputClosed = false;
	private boolean errorClosed = false;
	
	/**
	 * Assigned inside the monitor threads, so either can still be null if stop is called right
	 * after startMonitor.
	 */
	InputStream inputStream;
	InputStream errorStream;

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
			// The threads are started and not joined; startMonitor returns immediately.
			new ErrorMonitor().start();
		} else {
			errorClosed = true;
		}
		if (monitorInput) {
			new InputMonitor().start();
		} else {
			inputClosed = true;
		}
	} 

	
	public class ErrorMonitor extends Thread {

		/*
		 * (非 Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {

			log.info("errorMonitor:start");
			if (printer == null) {

				// 出力先がない場合は読み捨てる
				errorStream = process.getErrorStream();
				try {

					while (true) {
						int b  = errorStream.read();
						if (b == -1 ) {
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						errorStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					errorClosed = true;
				}
			} else {
				errorStream = process.getErrorStream();
				
				// stderr is decoded with the platform charset, whereas stdout below is read one
				// byte at a time and each byte is cast to char.
				BufferedReader breader = new BufferedReader(
						new InputStreamReader(errorStream));
				StringBuffer buffer = new StringBuffer();
				
				try {
					int b;
					while ((b = breader.read()) != -1) {
						// Both '\n' and '\r' end a line, so "ab\r\ncd" yields "ab\n", an empty
						// "\n", then "cd\n" from the trailing flush.
						if ((char) b == '\n') {
							printer.printError(buffer
									.toString()
									+ "\n");
							buffer = new StringBuffer();
							continue;
						}
						if ((char) b == '\r') {
							printer.printError(buffer
									.toString()
									+ "\n");
							buffer = new StringBuffer();
							continue;
						}
						buffer.append((char) b);
					}
					breader.close();
					errorStream.close();
					errorClosed = true;
					log.info("error close");
					
					// Trailing text without a terminator is flushed after errorClosed is already
					// true.
					if (buffer.length()>0) {
						printer.printError(buffer
								.toString()
								+ "\n");
					}
					

				} catch (IOException e) {
					// After a read failure both streams are closed and errorClosed stays false.
					try {
						errorStream.close();
						inputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			}
		}
	}

	public class InputMonitor extends Thread {

		/*
		 * (非 Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			
			log.info("inputMonitor:start");

			if (printer == null) {

				// 出力先がない場合は読み捨てる
				inputStream = process.getInputStream();
				try {
					while (true) {
						int b  = inputStream.read();
						if (b == -1) {
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						inputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					inputClosed = true;
				}

			} else {

				inputStream = process.getInputStream();

				int b;
				StringBuffer buffer = new StringBuffer();
				try {
					while (true) {
						b = inputStream.read();
						if (b == -1) {
							break;
						}
						if ((char) b == '\n') {
							printer.printOutput(buffer
									.toString()
									+ "\n");

							buffer = new StringBuffer();
							continue;
						}
						if ((char) b == '\r') {
							printer.printOutput(buffer
									.toString()
									+ "\n");
							
							buffer = new StringBuffer();
							continue;
						}
						buffer.append((char) b);
					}
					inputStream.close();
					log.info("input close");
					
					// Set before the trailing partial line is flushed, as in the error thread.
					inputClosed = true;
					if (buffer.length()>0) {
						printer.printOutput(buffer
								.toString()
								+ "\n");
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A close failure on one stream is printed and does not skip the other stream.
	 */
	public void stop() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (errorStream != null) {
				errorStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * @return the monitorInput
	 */
	public boolean isMonitorInput() {
		return monitorInput;
	}

	/**
	 * @param monitorInput the monitorInput to set
	 */
	public void setMonitorInput(boolean monitorInput) {
		this.monitorInput = monitorInput;
	}

	/**
	 * @return the monitorError
	 */
	public boolean isMonitorError() {
		return monitorError;
	}

	/**
	 * @param monitorError the monitorError to set
	 */
	public void setMonitorError(boolean monitorError) {
		this.monitorError = monitorError;
	}
}
