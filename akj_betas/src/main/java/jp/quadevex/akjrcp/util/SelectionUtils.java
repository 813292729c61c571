package jp.quadevex.akjrcp.util;

import java.io.File;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class SelectionUtils {

	/**
	 * @return the first selected file, or null when no file is selected
	 */
	public static File getSelectFile(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			Object first = ((IStructuredSelection) selection).getFirstElement();
			// Only the first element is checked. If it is not a File, the result is null even when
			// later elements are Files.
			if (first instanceof File) {
				return (File) first;
			}
		}
		return null;
	}
}
