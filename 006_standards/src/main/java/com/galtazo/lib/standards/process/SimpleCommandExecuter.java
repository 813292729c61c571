/*
 * Runs an external command and blocks until it exits, while a ProcessMonitor passes its output and
 * error lines to a printer. By default that printer is a SimpleProcessPrinter that collects them.
 * After the exit, execute polls every 100 ms, for at most waitForCloseStream milliseconds, until
 * both streams are reported closed. cancel destroys the process from another thread.
 */
package com.galtazo.lib.standards.process;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleCommandExecuter {
	public SimpleCommandExecuter(String[] command) {
		super();
		this.command = command;
		this.printer =  new SimpleProcessPrinter();
	}

	
	public SimpleCommandExecuter(String executeCommand) {
		this.oneLineCommand=executeCommand;
		 printer =  new SimpleProcessPrinter();
		 
	}


	public static Log log=LogFactory.getLog(SimpleCommandExecuter.class);
	
	
	protected String[] command;
	protected String oneLineCommand;
	
	private Process process;
	
	private ProcessPrinter printer;
	
	/**
	 * In milliseconds, so 10000 allows about 100 polls of 100 ms each.
	 */
	private long waitForCloseStream=10000;
	
	public void execute(){
		Runtime runtime = Runtime.getRuntime();
		try {
			// A non-null oneLineCommand takes precedence over the command array.
			if(oneLineCommand!=null){
				process = runtime.exec(oneLineCommand);
			}else{
				process = runtime.exec(command);
			}
			
			ProcessMonitor monitor=new ProcessMonitor(process,printer);
			monitor.startMonitor();
			
			try {
				process.waitFor();
				//give the monitor threads time to finish reading the streams
				long c=System.currentTimeMillis();
				while(System.currentTimeMillis()<c+waitForCloseStream){
					if(monitor.isErrorClosed()&&monitor.isInputClosed()){
						return;
					}
					log.warn("wait:input reading");
					Thread.sleep(100);
				}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			// Start failures are only printed, so execute returns normally and getProcess stays
			// null.
			e1.printStackTrace();
			
			
			
		}
	}

	public ProcessPrinter getPrinter() {
		return printer;
	}

	/**
	 * Must be called before execute, which hands the current printer to the monitor.
	 */
	public void setPrinter(ProcessPrinter printer) {
		this.printer = printer;
	}

	
	
	public Process getProcess() {
		return process;
	}

	public void cancel(){
		if(process!=null){
			process.destroy();
		}
	}
}
