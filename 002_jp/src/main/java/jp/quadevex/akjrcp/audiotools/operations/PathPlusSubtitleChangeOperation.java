/*
 * Undoable operation that swaps the viewer's whole subtitle list between two given lists and
 * switches the subtitle file path to match. execute changes nothing, so the swap happens only
 * through redo, which installs afterSubtitles and afterPath, and undo, which installs
 * beforeSubtitles and beforePath. Both directions clear the current subtitle, drop the wave
 * selection, refresh the figure and mark the subtitles modified.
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

public class PathPlusSubtitleChangeOperation extends AbstractOperation {

	WaveFormViewer viewer;
	/**
	 * Held as given; their entries are copied into the figure's list on each redo or undo.
	 */
	List<StandardSubObject> beforeSubtitles;
	List<StandardSubObject> afterSubtitles;
	private String beforePath;
	private String afterPath;
	
	public PathPlusSubtitleChangeOperation(WaveFormViewer viewer,List<StandardSubObject> beforeSubtitles,List<StandardSubObject> afterSubtitles,String beforePath,String afterPath) {
		super("");
		this.viewer = viewer;
		this.beforeSubtitles = beforeSubtitles;
		this.afterSubtitles = afterSubtitles;
		this.beforePath = beforePath;
		this.afterPath = afterPath;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// The figure list is emptied first, so its earlier entries are replaced, not merged.
		viewer.srtFigure.getStandardSubObjectList().clear();
		for (int i=0;i<afterSubtitles.size();i++) {
			viewer.srtFigure.getStandardSubObjectList().add(afterSubtitles.get(i));
		}
		// Clears lastSubtitle and the selection so that nothing still points at an entry from the
		// list that was just cleared.
		viewer.lastSubtitle = null;
		viewer.waveInfoCanvas.unselect();
		viewer.selectionChangedNone();
		viewer.srtFigure.updateSubtitles();
		viewer.setSubtitleModified(true);
		viewer.setSubtitlePath(afterPath);

		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		viewer.srtFigure.getStandardSubObjectList().clear();
		for (int i=0;i<beforeSubtitles.size();i++) {
			viewer.srtFigure.getStandardSubObjectList().add(beforeSubtitles.get(i));
		}
		viewer.lastSubtitle = null;
		viewer.waveInfoCanvas.unselect();
		viewer.selectionChangedNone();
		viewer.srtFigure.updateSubtitles();
		viewer.setSubtitleModified(true);
		// Undo also marks the subtitles modified, the same as redo.
		viewer.setSubtitlePath(beforePath);

		return Status.OK_STATUS;
	}

	
}
