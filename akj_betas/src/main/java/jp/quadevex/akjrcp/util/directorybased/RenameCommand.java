/*
 * Wraps one file move as a directory-based command step: the constructor fixes both paths, and
 * execute performs the move when it is called.
 */
package jp.quadevex.akjrcp.util.directorybased;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.quadevex.akjrcp.util.ProcessPrinter;

/**
 * Moves an intermediate file to the output (also across file systems).
 */
public class RenameCommand implements DirectoryBasedCommand {
	private File src;
	private File dest;

	public RenameCommand(File src, File dest) {
		this.src = src;
		this.dest = dest;
	}

	public int execute(ProcessPrinter printer) throws IOException {
		// REPLACE_EXISTING overwrites an existing destination instead of failing; any other move
		// error is thrown as IOException and 0 is not returned.
		Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return 0;
	}

	public void cancel() {
	}
}
