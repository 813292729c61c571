/*
 * Keeps a list of folders as one ";"-joined string in a preference store under a key and shows it
 * in a read-only combo. One button picks a folder with a DirectoryDialog and adds it; the other
 * opens the selected folder with xdg-open. addPath writes the store string and updatePaths
 * rebuilds the combo from it. The constructor leaves the combo empty, so updatePaths must be
 * called once before anything is listed. A listener set with setSelectionListener hears both user
 * selections and folders added through addPath.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A combo of the directories listed (";" separated) under a preference key, a button that adds a
 * folder to that list and one that shows the selected folder in the file manager.
 */
public class DirectoryPathCombo extends Composite {
	public static Log log = LogFactory.getLog(DirectoryPathCombo.class);

	private IPreferenceStore store;
	private String key;
	private Combo combo;
	private SelectionListener selectionListener;

	public DirectoryPathCombo(Composite parent, int style, IPreferenceStore store, String key, Image openDir, Image showIn) {
		super(parent, style);
		this.store = store;
		this.key = key;
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// READ_ONLY means only stored paths can be selected; nothing can be typed.
		combo = new Combo(this, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button add = new Button(this, SWT.PUSH);
		add.setImage(openDir);
		add.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// open returns null when the dialog is cancelled, and then nothing is added.
				String dir = new DirectoryDialog(getShell()).open();
				if (dir != null) {
					addPath(dir);
				}
			}
		});
		Button show = new Button(this, SWT.PUSH);
		show.setImage(showIn);
		show.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				String dir = getSelectedDirectory();
				if (dir == null) {
					return;
				}
				try {
					// If exec fails, for example because xdg-open is not installed, the error is
					// only logged.
					Runtime.getRuntime().exec(new String[] { "xdg-open", dir });
				} catch (Exception e) {
					log.warn("open faild:" + dir, e);
				}
			}
		});
	}

	/** reloads the list from the preference store, keeping the selection when it is still there */
	public void updatePaths() {
		String selected = getSelectedDirectory();
		combo.removeAll();
		// Empty pieces are skipped. For example, "a;;b" lists a and b, and an empty store string
		// lists nothing.
		String[] paths = store.getString(key).split(";");
		for (int i = 0; i < paths.length; i++) {
			if (paths[i].length() > 0) {
				combo.add(paths[i]);
			}
		}
		// getSelectedDirectory gives null for a path that is no longer a directory, so in that
		// case the first item is selected instead.
		int index = selected == null ? -1 : combo.indexOf(selected);
		if (index < 0 && combo.getItemCount() > 0) {
			index = 0;
		}
		if (index >= 0) {
			combo.select(index);
		}
	}

	/** adds the folder to the stored list and selects it */
	public void addPath(String path) {
		// A path that is already listed is not stored twice; it is only selected.
		if (combo.indexOf(path) < 0) {
			String paths = store.getString(key);
			// For example, "/a" plus "/b" is stored as "/a;/b".
			store.setValue(key, paths.length() == 0 ? path : paths + ";" + path);
			updatePaths();
		}
		combo.select(combo.indexOf(path));
		// combo.select fires no SWT selection event, so the listener is called here by hand.
		if (selectionListener != null) {
			Event event = new Event();
			event.widget = combo;
			selectionListener.widgetSelected(new org.eclipse.swt.events.SelectionEvent(event));
		}
	}

	/** the selected folder, or null when none is selected or it is not a directory */
	public String getSelectedDirectory() {
		int index = combo.getSelectionIndex();
		if (index < 0) {
			return null;
		}
		String path = combo.getItem(index);
		return new File(path).isDirectory() ? path : null;
	}

	public void setSelectionListener(SelectionListener listener) {
		// Only one listener is kept: a new one replaces the last.
		if (selectionListener != null) {
			combo.removeSelectionListener(selectionListener);
		}
		selectionListener = listener;
		combo.addSelectionListener(listener);
	}

	/**
	 * Children are disabled as well, so both buttons stop working too.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setEnabled(enabled);
		}
	}
}
