/*
 * Turns FileSizeMonitor callbacks into work on an IProgressMonitor split into STEP units. Call
 * setFile, setMaxFileSize and setProgressMonitor before start, because start reads the file name
 * for the task label. stepped adds the monitor's steps as work; done adds the rest and closes the
 * task.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;

import jp.quadevex.akjrcp.util.FileSizeListener;
import jp.quadevex.akjrcp.util.FileSizeMonitor;
import jp.quadevex.akjrcp.util.ProgressMonitorUtils;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Shows on a progress monitor how far a growing file is toward its final size.
 */
public class FileSizeProgressMonitor implements FileSizeListener {
	private static final int STEP = 100;
	private FileSizeMonitor sizeMonitor = new FileSizeMonitor();
	private IProgressMonitor progressMonitor;

	public FileSizeProgressMonitor() {
		// The size monitor reports in the same STEP units the task starts with.
		sizeMonitor.setStep(STEP);
		sizeMonitor.setListener(this);
	}

	public void setFile(File file) {
		sizeMonitor.setFile(file);
	}

	public void setMaxFileSize(long size) {
		sizeMonitor.setMaxSize(size);
	}

	public void setProgressMonitor(IProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	/** stops watching; the monitor is closed */
	public void setCancel(boolean cancel) {
		// Does nothing when cancel is false or the monitor has already stopped.
		if (cancel && sizeMonitor.isRunning()) {
			sizeMonitor.stopMonitor();
			ProgressMonitorUtils.doneMonitor(progressMonitor, false);
		}
	}

	public void start() {
		ProgressMonitorUtils.beginMonitor(progressMonitor, sizeMonitor.getFile().getName(), STEP, true);
		sizeMonitor.startMonitor();
	}

	public void stepped(int step) {
		ProgressMonitorUtils.workedMonitor(progressMonitor, step, false);
	}

	public void done(int remain) {
		ProgressMonitorUtils.workedMonitor(progressMonitor, remain, false);
		ProgressMonitorUtils.doneMonitor(progressMonitor, false);
	}
}
