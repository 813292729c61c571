/*
 * Undoable operation that changes nothing: execute, redo and undo each only write a trace log line
 * and return OK. Running it through the undo history therefore leaves the viewer exactly as it
 * was.
 */
package jp.quadevex.akjrcp.audiotools.operations;

import jp.quadevex.akjrcp.audiotools.WaveFormViewer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class TestOperation extends AbstractOperation {

	public static Log log = LogFactory.getLog(TestOperation.class);
	WaveFormViewer viewer;
	
	public TestOperation(WaveFormViewer viewer) {
		super("");
		this.viewer = viewer;
	}

	/**
	 * Returns OK without doing any work, so the history records the operation as executed
	 * successfully.
	 */
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		log.trace("execute");
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		log.trace("redo");
		return Status.OK_STATUS;
	}

	/**
	 * Logs at trace level only; no viewer state is restored, because none was changed.
	 */
	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		log.trace("undo");
		return Status.OK_STATUS;
	}

	
}
