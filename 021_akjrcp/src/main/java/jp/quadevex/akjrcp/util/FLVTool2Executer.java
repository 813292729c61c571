/*
 * Runs an external tool on one file. toCommands builds a three-element command: the tool path, an
 * update flag and the input's absolute path. execute echoes the command to the printer, starts it
 * with a ProcessMonitor and waits for it to exit. setInput must be called first.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;
import java.io.IOException;

public class FLVTool2Executer {
	private String flvtool2Path;
	private File input;
	private ProcessPrinter printer;

	public FLVTool2Executer(String flvtool2Path, ProcessPrinter printer) {
		this.flvtool2Path = flvtool2Path;
		this.printer = printer;
	}
	
	public String[] toCommands()
	{
		String[] args = null;
		// Only the flag depends on the tool path. A path containing the tested substring gets
		// "-U", and any other path gets "u".
		if(flvtool2Path.indexOf("akj_friends") != -1){
			args = new String[3];
			args[0] = flvtool2Path;
			args[1] = "-U";
			args[2] = input.getAbsolutePath();
		}
		else{
			args = new String[3];
			args[0] = flvtool2Path;
			args[1] = "u";
			args[2] = input.getAbsolutePath();
		}
		
		return args;
	}

	public void execute() throws IOException
	{
		Runtime runtime = Runtime.getRuntime();
		String[] commands = toCommands();
		printer.printOutput(toDebugArray(commands));
		Process process  = runtime.exec(commands);
		ProcessMonitor monitor = new ProcessMonitor(process, printer);
		monitor.startMonitor();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public String toDebugArray(String[] array)
	{
		String v = "";
		for (int i = 0; i < array.length; i++) {
			v = v + "\"" +array[i] + "\"" +" ";
		}
		return v + "\n";
	}
	
	public File getInput() {
		return input;
	}
	public void setInput(File input) {
		this.input = input;
	}
}
