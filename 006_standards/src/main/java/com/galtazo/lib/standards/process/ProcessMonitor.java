/*
 * Reads a child process's standard output and error on two background threads and passes each line
 * to a ProcessPrinter, or just drains the bytes when the printer is null. startMonitor launches
 * the threads according to the monitorInput and monitorError switches, which must be set before it
 * is called. A stream that is not monitored is marked closed at once. With a printer, errorClosed
 * and inputClosed become true when a stream reaches its end, and callers such as
 * SimpleCommandExecuter poll them to learn that reading has finished. stop closes whichever
 * streams the threads have already opened.
 */
package com.galtazo.lib.standards.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessMonitor {
	
	
Log log=LogFactory.getLog(ProcessMonitor.class);
Process process;
boolean monitor;
ProcessPrinter printer;
/**
 * Both switches default to true, and changing them after startMonitor has no effect.
 */
private boolean monitorInput=true;
private boolean monitorError=true;
private boolean errorClosed;
private boolean inputClosed;

public boolean isErrorClosed() {
	return errorClosed;
}

public boolean isInputClosed() {
	return inputClosed;
}

public ProcessMonitor(Process process, ProcessPrinter printer) {
	super();
	this.process = process;
	this.printer=printer;
}

public void startMonitor(){
	monitor=true;
	
	if(monitorError){
		new ErrorMonitor().start();
	}else{
		errorClosed=true;
	}
	
	if(monitorInput){
		new InputMonitor().start();
	}else{
		inputClosed=true;
	}
	
	
}
/**
 * Set only once InputMonitor starts running, so it can still be null when stop or the error
 * thread's failure path uses it.
 */
InputStream inputStream;
public class ErrorMonitor extends Thread{

	@Override
	public void run() {
		log.trace("errorMonitor:start");
		if(printer==null){
			//no printer: just drain the stream so the process does not block
			errorStream = process.getErrorStream();
			try {
				while((errorStream.read())!=-1) {
					
				}	
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				try {
					errorStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return;
			
		}
		// The InputStreamReader decodes with the platform default charset.
		errorStream = process.getErrorStream();
		BufferedReader breader=new BufferedReader(new InputStreamReader(errorStream));
		
		int b;
		StringBuffer buffer=new StringBuffer();
		
		try {
			// Both '\n' and '\r' end a line, so "a\r\nb" yields "a\n", then an empty "\n", then
			// "b\n" once the stream ends.
			while((b=breader.read())!=-1) {
				if((char)b=='\n'){
					printer.printError(buffer.toString()+"\n");
					buffer=new StringBuffer();
				}else if((char)b=='\r'){
					printer.printError(buffer.toString()+"\n");
					buffer=new StringBuffer();
				}else{
					buffer.append((char)b);
				}
				
			}	
			breader.close();
			errorStream.close();
			// The flag is set before any unterminated last line is handed to the printer.
			errorClosed=true;
			
			log.trace("error close");
			if(buffer.length()>0){
				printer.printError(buffer.toString()+"\n");
			}
			
		} catch (IOException e) {
			// On failure both streams are closed, which also ends the output thread's reading.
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
InputStream errorStream;
public class InputMonitor extends Thread{
@Override
public void run() {
	log.trace("inputMonitor:start");
	if(printer==null){
		//no printer: just drain the stream so the process does not block
		inputStream = process.getInputStream();
		try {
			while((inputStream.read())!=-1) {
				
			}	
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return;
	}
	inputStream = process.getInputStream();
	int b;
	StringBuffer buffer=new StringBuffer();
	try {
		// Raw bytes are cast straight to char with no Reader, so each byte becomes one char.
		while((b=inputStream.read())!=-1) {
			if((char)b=='\n'){
				printer.printOutput(buffer.toString()+"\n");
				buffer=new StringBuffer();
			}else if((char)b=='\r'){
				printer.printOutput(buffer.toString()+"\n");
				buffer=new StringBuffer();
			}else{
				buffer.append((char)b);
			}
			
		}	
		
		inputStream.close();
		log.trace("input close");
		inputClosed=true;
		if(buffer.length()>0){
			printer.printOutput(buffer.toString()+"\n");
		}
		
		
	} catch (IOException e) {
		// Reached when reading fails or the printer throws, and inputClosed then stays false.
		e.printStackTrace();
	}
	
	
}
}



/**
 * Closes both streams to end the reader threads; a stream not yet opened is skipped.
 */
public void stop() {
	// Each close is tried on its own, so a failure on one stream does not stop the other from
	// closing.
	try {
		if(inputStream!=null){
			inputStream.close();
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
	try {
		if(errorStream!=null){
			errorStream.close();
		}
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
