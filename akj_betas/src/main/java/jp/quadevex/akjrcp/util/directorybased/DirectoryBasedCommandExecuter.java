/*
 * Runs a chain of commands for every file found under the given files and folders. For each file
 * it works out an output path, which may mean backing up or refusing an existing file. It then
 * asks the subclass for commands through toCommand and runs them in order, passing each result to
 * processReturnValue between the beforeExecuteCommand and afterExecuteCommand hooks. Progress,
 * failures and process output go to an optional listener, and cancel stops both the walk and the
 * running command.
 */
package jp.quadevex.akjrcp.util.directorybased;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.PathnameUtils;
import jp.quadevex.akjrcp.util.ProcessPrinter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Walks the dropped files and folders, names each output like FFMpegExecuter (beside the input or
 * mirrored under exportDir, with backup/overwrite rules) and runs the commands toCommand gives.
 */
public abstract class DirectoryBasedCommandExecuter {
	protected Log log = LogFactory.getLog(DirectoryBasedCommandExecuter.class);
	protected String outputExtension;

	private DirectryBasedExecuterListener executeListener;
	private ProcessPrinter processPrinter;
	private String exportDir;
	private boolean sameDirectory;
	private boolean backup;
	private boolean cancelling;
	/**
	 * Holds the top-level entry now being walked; toOutputFile uses its parent to mirror the
	 * folder layout under exportDir.
	 */
	private File rootFile;
	/**
	 * Set while a command runs, so cancel can reach it.
	 */
	private DirectoryBasedCommand currentCommand;

	/**
	 * @return the commands for one file, or null to skip it
	 */
	protected abstract DirectoryBasedCommand[] toCommand(File input, File output);

	protected abstract void beforeExecuteCommand(DirectoryBasedCommand command);

	protected abstract void afterExecuteCommand(DirectoryBasedCommand command);

	protected abstract void processReturnValue(int returnValue);

	protected abstract void inFinallyAction(File input, File output);

	/**
	 * The listener's before and after calls bracket the whole run, even when it is cancelled part
	 * way through.
	 */
	public void execute(File[] files) {
		cancelling = false;
		if (executeListener != null) {
			executeListener.beforeConvert();
		}
		for (int i = 0; i < files.length; i++) {
			rootFile = files[i];
			execute(files[i]);
		}
		if (executeListener != null) {
			executeListener.afterConvert();
		}
	}

	private void execute(File file) {
		// Checked on each entry, so after cancel the rest of the tree is skipped.
		if (cancelling) {
			return;
		}
		if (file.isDirectory()) {
			String[] list = file.list();
			// An unreadable folder lists null and is skipped.
			for (int i = 0; list != null && i < list.length; i++) {
				execute(new File(file, list[i]));
			}
		} else {
			inExecute(file);
		}
	}

	private void inExecute(File input) {
		File output = toOutputFile(input);
		// A skipped output returns before the try, so inFinallyAction is not called for it.
		if (output == null) {
			return;
		}
		try {
			DirectoryBasedCommand[] commands = toCommand(input, output);
			if (commands == null) {
				// Getting no commands counts as a failure with an empty message.
				failed(input, "");
				return;
			}
			if (executeListener != null) {
				executeListener.startConvert(input);
			}
			// Creates any folders the output path needs, such as the mirrored ones under
			// exportDir.
			output.getParentFile().mkdirs();
			ProcessPrinter printer = new ListenerPrinter();
			// Cancel is checked between commands. An IOException from any command ends the chain,
			// skips endConvert and is reported as a failure, while inFinallyAction runs in every
			// case.
			for (int i = 0; i < commands.length && !cancelling; i++) {
				beforeExecuteCommand(commands[i]);
				currentCommand = commands[i];
				processReturnValue(commands[i].execute(printer));
				afterExecuteCommand(commands[i]);
			}
			currentCommand = null;
			if (executeListener != null) {
				executeListener.endConvert(input);
			}
		} catch (IOException e) {
			log.warn(e);
			failed(input, e.getMessage());
		} finally {
			inFinallyAction(input, output);
		}
	}

	/**
	 * Same rules as FFMpegExecuter.toOutputFile; null means skipped (the listener was told).
	 */
	protected File toOutputFile(File file) {
		File output;
		if (sameDirectory) {
			// Puts the output beside the input, named as the input with outputExtension.
			output = new File(file.getParentFile(), PathnameUtils.changeExtension(file.getName(), outputExtension));
		} else {
			output = new File(exportDir, PathnameUtils.getRemainPath(rootFile.getParent(),
					PathnameUtils.changeExtension(file.getAbsolutePath(), outputExtension)));
		}
		// If changing the extension leaves the path unchanged, a name made by makeBackupFile with
		// "new" is used instead.
		if (output.getAbsolutePath().equals(file.getAbsolutePath())) {
			output = FileNameUtils.makeBackupFile(file, "new");
		}
		// For an existing output: with backup on, the old file is renamed away; otherwise it must
		// be writable and the listener, when present, must agree to overwrite it. With no
		// listener, the file is overwritten. Each refusal is reported and yields null.
		if (output.exists()) {
			if (backup) {
				File backupFile = FileNameUtils.makeBackupFile(output, "backup");
				if (!output.renameTo(backupFile)) {
					failed(file, DirectryBasedExecuterListener.ERROR_CANT_BACK);
					return null;
				}
			} else if (!output.canWrite()) {
				failed(file, DirectryBasedExecuterListener.ERROR_CANT_OVERWRITE);
				return null;
			} else if (executeListener != null && !executeListener.askOverwrite(output)) {
				failed(file, DirectryBasedExecuterListener.ERROR_DONT_OVERWRITE);
				return null;
			}
		}
		log.info("save:" + output);
		return output;
	}

	private void failed(File file, String message) {
		if (executeListener != null) {
			executeListener.faildConvert(file, message);
		}
	}

	public void cancel() {
		cancelling = true;
		// Reads the field once into a local, so a clear between the check and the call cannot
		// cause a call on null.
		DirectoryBasedCommand command = currentCommand;
		if (command != null) {
			command.cancel();
		}
	}

	/**
	 * Process lines go to the log printer and to the listener.
	 */
	public class ListenerPrinter implements ProcessPrinter {
		public void printOutput(String text) throws IOException {
			if (processPrinter != null) {
				processPrinter.printOutput(text);
			}
			if (executeListener != null) {
				executeListener.printProcess(text);
			}
		}

		public void printError(String text) throws IOException {
			if (processPrinter != null) {
				processPrinter.printError(text);
			}
			if (executeListener != null) {
				executeListener.printProcess(text);
			}
		}
	}

	public void setExecuteListener(DirectryBasedExecuterListener executeListener) {
		this.executeListener = executeListener;
	}

	public void setProcessPrinter(ProcessPrinter processPrinter) {
		this.processPrinter = processPrinter;
	}

	public void setExportDir(String exportDir) {
		this.exportDir = exportDir;
	}

	public void setSameDirectory(boolean sameDirectory) {
		this.sameDirectory = sameDirectory;
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}

	public void setOutputExtension(String outputExtension) {
		this.outputExtension = outputExtension;
	}
}
