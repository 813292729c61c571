/*
 * Runs a command as an external process and hands the process to ProcessMonitor together with the
 * printer. The printer is a SimpleProcessPrinter unless setPrinter replaces it before execute.
 * Execute blocks until the process exits. Cancel destroys the process and does nothing if execute
 * has not yet created it.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.io.IOException;

import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.ProcessPrinter;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

public class SimpleCommandExecuter {

	private String[] command;

	private Process process;

	private ProcessPrinter printer = new SimpleProcessPrinter();

	public void setPrinter(ProcessPrinter printer) {
		this.printer = printer;
	}

	public Process getProcess() {
		return process;
	}

	public SimpleCommandExecuter(String[] command) {
		this.command = command;
	}

	public void cancel() {
		if (process != null) {
			process.destroy();
		}
	}

	public void execute() {
		Runtime r = Runtime.getRuntime();
		try {
			this.process = r.exec(command);
			ProcessMonitor pm = new ProcessMonitor(process, printer);
			pm.startMonitor();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}
}
