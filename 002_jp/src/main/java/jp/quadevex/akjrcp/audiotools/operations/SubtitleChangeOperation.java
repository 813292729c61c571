/*
 * Undoable operation that replaces the viewer's whole subtitle list with one of two given lists.
 * execute leaves the viewer untouched; redo installs afterSubtitles and undo installs
 * beforeSubtitles. Each then clears the current subtitle and the selection, refreshes the figure
 * and marks the subtitles modified. Unlike the path-changing variant, it leaves the subtitle file
 * path as it is.
 */
package jp.quadevex.akjrcp.audiotools.operations;

import java.util.List;

import jp.quadevex.akjrcp.audiotools.WaveFormViewer;
import jp.quadevex.akjrcp.subtitle.StandardSubObject;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SubtitleChangeOperation extends AbstractOperation {

	WaveFormViewer viewer;
	List<StandardSubObject> beforeSubtitles;
	List<StandardSubObject> afterSubtitles;
	
	public SubtitleChangeOperation(WaveFormViewer viewer,List<StandardSubObject> beforeSubtitles,List<StandardSubObject> afterSubtitles) {
		super("");
		this.viewer = viewer;
		this.beforeSubtitles = beforeSubtitles;
		this.afterSubtitles = afterSubtitles;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Empties the figure list first, so the after entries replace what was there instead of
		// being merged with it.
		viewer.srtFigure.getStandardSubObjectList().clear();
		for (int i=0;i<afterSubtitles.size();i++) {
			viewer.srtFigure.getStandardSubObjectList().add(afterSubtitles.get(i));
		}
		viewer.lastSubtitle = null;
		viewer.waveInfoCanvas.unselect();
		viewer.srtFigure.updateSubtitles();
		viewer.selectionChangedNone();
		viewer.setSubtitleModified(true);
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Restores beforeSubtitles in their order; undo also leaves the subtitles flagged as
		// modified.
		viewer.srtFigure.getStandardSubObjectList().clear();
		for (int i=0;i<beforeSubtitles.size();i++) {
			viewer.srtFigure.getStandardSubObjectList().add(beforeSubtitles.get(i));
		}
		viewer.lastSubtitle = null;
		viewer.waveInfoCanvas.unselect();
		viewer.srtFigure.updateSubtitles();
		viewer.selectionChangedNone();
		viewer.setSubtitleModified(true);
		return Status.OK_STATUS;
	}

	
}
