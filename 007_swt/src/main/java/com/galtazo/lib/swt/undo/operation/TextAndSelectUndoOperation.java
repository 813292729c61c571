/*
 * Records one change of text and selection index as an Eclipse undoable operation. The constructor
 * captures the before and after pairs; undo passes the before pair to the target, and redo passes
 * the after pair. Because execute changes nothing, the edit must already be applied when the
 * operation is run.
 */
package com.galtazo.lib.swt.undo.operation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class TextAndSelectUndoOperation extends AbstractOperation {

	private TextAndSelectUndoSupport target;
	private String beforeSetting;
	private String afterSetting;
	
	private int beforeIndex;
	private int afterIndex;
	
	public TextAndSelectUndoOperation(String label,TextAndSelectUndoSupport target, String beforeSetting,int beforeIndex,String afterSetting,int afterIndex) {
		super(label);
		
		this.target=target;
		this.beforeSetting = beforeSetting;
		this.afterSetting = afterSetting;
		this.beforeIndex=beforeIndex;
		this.afterIndex=afterIndex;
	}

	/**
	 * Returns OK without calling the target, so running the operation first does not reapply the
	 * edit.
	 */
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		
		target.setUndoRedoValue(afterSetting,afterIndex);
		
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		
		target.setUndoRedoValue(beforeSetting,beforeIndex);
		
		return Status.OK_STATUS;
	}

}
