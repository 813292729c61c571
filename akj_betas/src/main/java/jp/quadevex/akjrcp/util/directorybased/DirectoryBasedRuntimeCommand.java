/*
 * Wraps an outside command line as a DirectoryBasedCommand. It runs the line through
 * SimpleCommandExecuter, sends the output to the given printer and returns the process's exit
 * value.
 */
package jp.quadevex.akjrcp.util.directorybased;

import java.io.IOException;

import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.util.ProcessPrinter;

import com.galtazo.lib.standards.process.SimpleCommandExecuter;

/**
 * Runs an outside program (mkbitmap, potrace ...) and waits for it.
 */
public class DirectoryBasedRuntimeCommand implements DirectoryBasedCommand {
	private String name;
	private String[] command;
	private SimpleCommandExecuter executer;

	public DirectoryBasedRuntimeCommand(String name, String[] command) {
		this.name = name;
		this.command = command;
	}

	public int execute(ProcessPrinter printer) throws IOException {
		// Echoes the command line, tagged with the name, before starting it.
		printer.printOutput("[" + name + "] " + FFMpegUtils.toPrintCommand(command) + "\n");
		executer = new SimpleCommandExecuter(command);
		executer.setPrinter(printer);
		executer.execute();
		// No process means the program could not be started, which is raised as an IOException
		// instead of returned as a code.
		if (executer.getProcess() == null) {
			throw new IOException("can't execute " + name + ":" + command[0]);
		}
		return executer.getProcess().exitValue();
	}

	public void cancel() {
		// Does nothing when execute has not begun.
		if (executer != null) {
			executer.cancel();
		}
	}

	public String getName() {
		return name;
	}

	public String[] getCommand() {
		return command;
	}
}
