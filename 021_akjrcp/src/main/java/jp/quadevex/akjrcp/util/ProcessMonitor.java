/*
 * Reads a child process's standard output and standard error on two background threads, cuts each
 * stream into lines, and passes every line to a ProcessPrinter. Set the two flags before
 * startMonitor, because they are only read there and each one that is set starts one thread. Each
 * thread stores the stream it reads in this object's fields, and stop() closes whichever streams
 * have been stored by then.
 */
package jp.quadevex.akjrcp.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessMonitor{
	Log log = LogFactory.getLog(ProcessMonitor.class);
	Process process;
	boolean monitor;
	ProcessPrinter printer;
	private boolean monitorInput = true;
	private boolean monitorError = true;
	/**
	 * Both stay null until the matching thread has started running, so a stop() called before that
	 * closes nothing.
	 */
	InputStream inputReader;
	InputStream errorReader;

	public ProcessMonitor(Process process, ProcessPrinter printer){
		this.process = process;
		this.printer = printer;
	}
	public void startMonitor(){
		monitor = true;
		// Changing either flag after startMonitor has no effect on threads already started.
		if(monitorError){
			new ErrorMonitor(this).start();
		}
		if(monitorInput){
			new InputMonitor(this).start();
		}
	}
	
	public static class ErrorMonitor extends Thread{
		final ProcessMonitor owner;

		public ErrorMonitor(ProcessMonitor owner){
			this.owner = owner;
		}

		public void run(){
			owner.errorReader = owner.process.getErrorStream();
			StringBuffer out = new StringBuffer();
			try{
				int c;
				// both '\n' and '\r' end a line
				while ((c = owner.errorReader.read()) != -1){
					// A "\r\n" pair ends a line twice: "ab\r\n" gives "ab\n" and then an empty
					// "\n".
					if(((char)c) == '\n'){
						owner.printer.printError(out.toString() + "\n");
						out = new StringBuffer();
					}else if(((char)c) == '\r'){
						owner.printer.printError(out.toString() + "\n");
						out = new StringBuffer();
					}else{
						out.append((char)c);
					}
				}
				owner.errorReader.close();
				// Text after the last line break is still sent, with "\n" added: "ab" at end of
				// stream gives "ab\n".
				if(out.length() > 0){
					owner.printer.printError(out.toString() + "\n");
				}
			}
			catch (IOException e){
				e.printStackTrace();
			}
		}
	}
	
	public static class InputMonitor extends Thread{
		final ProcessMonitor owner;

		public InputMonitor(ProcessMonitor owner){
			this.owner = owner;
		}

		/**
		 * Same line splitting as ErrorMonitor, but it reads standard output and sends the lines to
		 * printOutput.
		 */
		public void run(){
			owner.inputReader = owner.process.getInputStream();
			StringBuffer out = new StringBuffer();
			try{
				int c;
				// both '\n' and '\r' end a line
				while ((c = owner.inputReader.read()) != -1){
					if(((char)c) == '\n'){
						owner.printer.printOutput(out.toString() + "\n");
						out = new StringBuffer();
					}else if(((char)c) == '\r'){
						owner.printer.printOutput(out.toString() + "\n");
						out = new StringBuffer();
					}else{
						out.append((char)c);
					}
				}
				owner.inputReader.close();
				if(out.length() > 0){
					owner.printer.printOutput(out.toString() + "\n");
				}
			}
			catch (IOException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * If closing the output stream throws, the error stream is left open.
	 */
	public void stop(){
		try{
			if(inputReader != null){
				inputReader.close();
			}
			if(errorReader != null){
				errorReader.close();
			}
		}
		catch (IOException e){
			e.printStackTrace();
		}
	}
	/**
	 * @return the monitorInput
	 */
	public boolean isMonitorInput(){
		return monitorInput;
	}
	/**
	 * @param monitorInput the monitorInput to set
	 */
	public void setMonitorInput(boolean monitorInput){
		this.monitorInput = monitorInput;
	}
	/**
	 * @return the monitorError
	 */
	public boolean isMonitorError(){
		return monitorError;
	}
	/**
	 * @param monitorError the monitorError to set
	 */
	public void setMonitorError(boolean monitorError){
		this.monitorError = monitorError;
	}
}
