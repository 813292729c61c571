package jp.quadevex.akjrcp.util.directorybased;

import java.io.IOException;

import jp.quadevex.akjrcp.util.ProcessPrinter;

/**
 * One step of the chain DirectoryBasedCommandExecuter runs for a file.
 */
public interface DirectoryBasedCommand {
	/**
	 * @return 0 on success
	 */
	public int execute(ProcessPrinter printer) throws IOException;

	/**
	 * May be called while execute is running.
	 */
	public void cancel();
}
