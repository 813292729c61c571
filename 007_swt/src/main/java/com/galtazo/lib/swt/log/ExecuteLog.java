/*
 * Records one run of a named task: its title, a start time taken at construction, a result code
 * from the STATUS constants, and a text buffer that collects everything printed to it as a process
 * printer.
 */
package com.galtazo.lib.swt.log;

import com.galtazo.lib.standards.process.ProcessPrinter;

import java.io.IOException;

public class ExecuteLog implements ProcessPrinter{
	/**
	 * The result field starts at 0, which is STATUS_NONE, until setResult is called.
	 */
	public final static int STATUS_NONE=0,STATUS_NG=1,STATUS_OK=2,STATUS_CANCEL=3;
	private String title;
	private StringBuffer messages;
	private long execTime;
	private String execName;
	private int result;

	public ExecuteLog(String execName,String title) {
		messages=new StringBuffer();
		this.execName=execName;
		this.title = title;
		execTime=System.currentTimeMillis();
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public StringBuffer getLogBuffer() {
		return messages;
	}
	public void setLogBuffer(StringBuffer messages) {
		this.messages = messages;
	}
	public long getExecTime() {
		return execTime;
	}
	public void setExecTime(long execTime) {
		this.execTime = execTime;
	}
	public String getExecName() {
		return execName;
	}
	public void setExecName(String execName) {
		this.execName = execName;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	@Override
	public void printError(String error) throws IOException {
		// Errors and output are appended with no separator or newline, so the caller must supply
		// any line breaks.
		messages.append(error);
	}
	@Override
	public void printOutput(String output) throws IOException {
		messages.append(output);

	}
	public String getLogText(){
		return messages.toString();
	}

}
