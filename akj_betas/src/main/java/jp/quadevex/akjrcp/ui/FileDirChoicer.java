/*
 * Subclass of the commons FileDirChoicer that passes its constructors through and supplies its own
 * drop listener. It also declares FileStatusChanger, an abstract drop adapter whose subclasses say
 * what a dropped file or folder does.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;

import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Composite;

/**
 * The commons FileDirChoicer under the ui name; drops go through FileStatusChanger.
 */
public class FileDirChoicer extends jp.quadevex.akjrcp.commons.ui.FileDirChoicer {

	public FileDirChoicer(Composite parent, int style, int mode, String labelText) {
		super(parent, style, mode, labelText);
	}

	public FileDirChoicer(Composite parent, int style, int mode, String labelText, boolean clear) {
		super(parent, style, mode, labelText, clear);
	}

	/** hands a dropped path to addFilePath or addDirectoryPath */
	public abstract class FileStatusChanger extends DropTargetAdapter {
		public void drop(DropTargetEvent event) {
			String[] files = (String[]) event.data;
			if (files == null || files.length == 0) {
				return;
			}
			// Only the first dropped path is used. A path that is not an existing directory goes
			// to addFilePath.
			if (new File(files[0]).isDirectory()) {
				addDirectoryPath(files[0]);
			} else {
				addFilePath(files[0]);
			}
		}

		protected abstract void addFilePath(String path);

		protected abstract void addDirectoryPath(String path);
	}

	/**
	 * Replaces the superclass's drop listener with one built for this chooser.
	 */
	protected DropTargetListener createDropListener() {
		return new FileDirChoicerStatusChanger(this);
	}
}
