package jp.quadevex.akjrcp.flvtools.explorer;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Receives the progress of FFMpegExplorerExecuter.
 */
public interface FFMpegExecutable {
	public void startExecute(File[] files);

	/**
	 * @param file null with index -1 after the last file
	 */
	public void executingFile(File file, int index);

	/**
	 * Separate from executingFile(null, -1), which only marks the end of the file list.
	 */
	public void finishExecute();

	public IProgressMonitor getProgressMonitor();
}
