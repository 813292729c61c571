/*
 * Callback through which undo and redo restore a text value and its index.
 */
package com.galtazo.lib.swt.undo.operation;

public interface TextAndSelectUndoSupport {
	public void setUndoRedoValue(String string,int index);
}
