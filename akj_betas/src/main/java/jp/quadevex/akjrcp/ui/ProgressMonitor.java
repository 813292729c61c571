package jp.quadevex.akjrcp.ui;

/**
 * What a long job reports its progress to.
 */
public interface ProgressMonitor {
	/**
	 * True once the job has been asked to stop.
	 */
	public boolean isCanceled();

	public void worked(int work);
}
