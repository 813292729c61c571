/*
 * Stacks a file list, a progress bar, a cancel button and an info label in one column, where the
 * list takes the remaining space. Files are added by path: folders are walked recursively, and the
 * optional filter is applied to each file. The bar and the button are handed out through getters,
 * so the caller drives the progress and handles cancel.
 */
package jp.quadevex.akjrcp.dropsomething;

import java.io.File;
import java.io.FilenameFilter;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.SimpleFileList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * The queue of files waiting for conversion, with a progress bar and a cancel button.
 */
public class ProgressAndList extends Composite {
	private SimpleFileList simpleFileList;
	private ProgressBar progressBar;
	private Button cancelButton;
	private Label infoLabel;
	private FilenameFilter filenameFilter;

	public ProgressAndList(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
		simpleFileList = new SimpleFileList(this);
		simpleFileList.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		progressBar = new ProgressBar(this, SWT.HORIZONTAL);
		progressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton = new Button(this, SWT.NONE);
		cancelButton.setText(Messages.getString("cancel"));
		infoLabel = new Label(this, SWT.NONE);
		infoLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	public void setInfoText(String text) {
		infoLabel.setText(text);
	}

	/**
	 * adds the file, or the files in the folder, that the filter accepts.
	 */
	public void addFile(String path) {
		File file = new File(path);
		// A folder recurses into every entry, subfolders included, so a dropped tree adds every
		// accepted file below it.
		if (file.isDirectory()) {
			String[] names = file.list();
			for (int i = 0; i < names.length; i++) {
				addFile(new File(file, names[i]).getAbsolutePath());
			}
		} else if (filenameFilter == null || filenameFilter.accept(file.getParentFile(), file.getName())) {
			simpleFileList.addFile(file);
		}
	}

	public SimpleFileList getSimpleFileList() {
		return simpleFileList;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	/**
	 * The filter applies only to files added after it is set.
	 */
	public void setFilenameFilter(FilenameFilter filenameFilter) {
		this.filenameFilter = filenameFilter;
	}
}
