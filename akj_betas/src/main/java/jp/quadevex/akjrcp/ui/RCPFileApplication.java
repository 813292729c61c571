/*
 * Keeps one document's current file and an unsaved-changes flag, and runs new, open, save and
 * save-as around four hooks that a subclass supplies. New and open first go through canDiscard,
 * which may itself save. Save-as, and a save with no file yet, pick a path in an SWT file dialog.
 * Writing goes through execSave, and the flag is cleared only when that succeeds. Every flag
 * change goes through setNeedSave, so saveStatusChanged fires each time, even when the value is
 * unchanged.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * New / open / save / save as of one document file; asks to save unsaved changes before new and open.
 */
public abstract class RCPFileApplication {
	/**
	 * Null after newFile or before any open, which sends saveFile to the save-as dialog.
	 */
	private File file;
	/**
	 * True while changes are unwritten; cleared after new, open and each successful save.
	 */
	private boolean needSave;
	/**
	 * When null, the open dialog gets no filter.
	 */
	private String[] openFilterExtensions;
	private String[] saveFilterExtensions;

	protected abstract void execNew();

	protected abstract void execOpen();

	protected abstract void execSave() throws IOException;

	protected abstract void saveStatusChanged();

	private Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/** false when the user cancels, or saving the unsaved changes fails */
	protected boolean canDiscard() {
		if (!needSave) {
			return true;
		}
		MessageBox box = new MessageBox(getShell(), SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_QUESTION);
		box.setMessage(Messages.getString("rcpfileapplication.confirm_save"));
		int r = box.open();
		if (r == SWT.YES) {
			// YES chains into saveFile, which may show the save-as dialog; cancelling that dialog
			// or a failed write returns false, so the caller stops.
			return saveFile();
		}
		// NO discards the changes; CANCEL or closing the box gives false.
		return r == SWT.NO;
	}

	public void newFile() {
		if (canDiscard()) {
			// Cleared before execNew, so a later save asks for a path.
			file = null;
			execNew();
			setNeedSave(false);
		}
	}

	public void openFile() {
		if (!canDiscard()) {
			return;
		}
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		if (openFilterExtensions != null) {
			dialog.setFilterExtensions(openFilterExtensions);
		}
		String path = dialog.open();
		if (path != null) {
			open(new File(path));
		}
	}

	public void openFile(File newFile) {
		if (canDiscard()) {
			open(newFile);
		}
	}

	private void open(File newFile) {
		// Set before execOpen so the hook can read the new file through getFile.
		file = newFile;
		execOpen();
		setNeedSave(false);
	}

	/** saves to the current file, or asks for one when there is none */
	public boolean saveFile() {
		if (file == null) {
			return saveAsFile();
		}
		return save();
	}

	public boolean saveAsFile() {
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		// Makes the dialog ask before replacing an existing file.
		dialog.setOverwrite(true);
		if (saveFilterExtensions != null) {
			dialog.setFilterExtensions(saveFilterExtensions);
		}
		// Starts the dialog in the current file's folder, with its name filled in.
		if (file != null) {
			dialog.setFilterPath(file.getParent());
			dialog.setFileName(file.getName());
		}
		String path = dialog.open();
		if (path == null) {
			return false;
		}
		// Replaced before writing, so the new path stays current even if save fails.
		file = new File(path);
		return save();
	}

	/** false, with the changes still unsaved, when writing fails */
	private boolean save() {
		try {
			execSave();
		} catch (IOException e) {
			MessageBox box = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("rcpfileapplication.save_failed") + "\n" + e.getMessage());
			box.open();
			return false;
		}
		setNeedSave(false);
		return true;
	}

	public File getFile() {
		return file;
	}

	public boolean isNeedSave() {
		return needSave;
	}

	public void setNeedSave(boolean needSave) {
		this.needSave = needSave;
		saveStatusChanged();
	}

	public void setOpenFilterExtensions(String[] extensions) {
		this.openFilterExtensions = extensions;
	}

	public void setSaveFilterExtensions(String[] extensions) {
		this.saveFilterExtensions = extensions;
	}
}
