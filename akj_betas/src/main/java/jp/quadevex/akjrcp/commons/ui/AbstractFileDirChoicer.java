/*
 * Base of a widget that holds one chosen path as a string, where the empty string means none, and
 * reports changes to registered listeners. Setting a non-empty path stores it, has the subclass
 * show it, then calls addList on each listener. Setting null or empty, or calling removePath,
 * clears the path and calls removeList with the old one. Dropped entries go through addFile or
 * addDirectory, which take only the kind that the mode asks for.
 */
package jp.quadevex.akjrcp.commons.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Holds one file or directory path and tells listeners when it is set (addList) or cleared (removeList).
 */
public abstract class AbstractFileDirChoicer extends Composite {
	/**
	 * MODE_DIR picks directories, while MODE_OPEN and MODE_SAVE pick files.
	 */
	public static final int MODE_OPEN = 0;
	public static final int MODE_DIR = 1;
	public static final int MODE_SAVE = 2;

	public interface FileStatusChangeListener {
		public void addList(FileStatusChangeEvent event);

		public void removeList(FileStatusChangeEvent event);
	}

	public static class FileStatusChangeEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		private String filePath;

		public FileStatusChangeEvent(Object source, String filePath) {
			super(source);
			this.filePath = filePath;
		}

		public String getFilePath() {
			return filePath;
		}
	}

	protected int mode;
	protected String filePath = "";
	protected String[] filterExtensions;
	private List<FileStatusChangeListener> listeners = new ArrayList<FileStatusChangeListener>();

	public AbstractFileDirChoicer(Composite parent, int style, int mode) {
		super(parent, style);
		this.mode = mode;
	}

	/** shows the path in the widget */
	protected abstract void showPath(String path);

	public void addFileListChangeListener(FileStatusChangeListener listener) {
		listeners.add(listener);
	}

	public void removeFileListChangeListener(FileStatusChangeListener listener) {
		listeners.remove(listener);
	}

	public void setFilePath(String path) {
		// Null or empty means clear, which goes to removePath, so listeners get removeList rather
		// than addList with an empty path.
		if (path == null || path.length() == 0) {
			removePath();
			return;
		}
		// Setting the same path again notifies the listeners again, because nothing compares it
		// with the old path.
		filePath = path;
		showPath(path);
		FileStatusChangeEvent event = new FileStatusChangeEvent(this, path);
		// Listeners are copied to an array first, so a listener may add or remove listeners while
		// it is being notified.
		FileStatusChangeListener[] ls = listeners.toArray(new FileStatusChangeListener[0]);
		for (int i = 0; i < ls.length; i++) {
			ls[i].addList(event);
		}
	}

	public void setFile(File file) {
		setFilePath(file == null ? null : file.getAbsolutePath());
	}

	/** clears the path; listeners get the path that was removed */
	public void removePath() {
		String old = filePath;
		filePath = "";
		showPath("");
		// Clearing an already empty path still resets the widget but notifies nobody, so a removal
		// is never reported with an empty path.
		if (old.length() == 0) {
			return;
		}
		FileStatusChangeEvent event = new FileStatusChangeEvent(this, old);
		FileStatusChangeListener[] ls = listeners.toArray(new FileStatusChangeListener[0]);
		for (int i = 0; i < ls.length; i++) {
			ls[i].removeList(event);
		}
	}

	public String getAbsoluteFilePath() {
		if (filePath.length() == 0) {
			return "";
		}
		return new File(filePath).getAbsolutePath();
	}

	public File getFile() {
		if (filePath.length() == 0) {
			return null;
		}
		return new File(filePath);
	}

	public void setFilterExtensions(String[] filterExtensions) {
		this.filterExtensions = filterExtensions;
	}

	public String[] getFilterExtensions() {
		return filterExtensions;
	}

	/** a dropped file; taken unless this chooses directories */
	public void addFile(String path) {
		if (mode != MODE_DIR) {
			setFilePath(path);
		}
	}

	/** a dropped directory; taken when this chooses directories */
	public void addDirectory(String path) {
		if (mode == MODE_DIR) {
			setFilePath(path);
		}
	}
}
