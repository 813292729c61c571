/*
 * Preference field editor for a list of saved parameter sets, stored as one csv line per set. A
 * GenericParametersTableViewer holds the working list. The new, edit, delete, up and down buttons
 * change that list in place and refresh the table. Edits go through a
 * GenericParametersEditorDialog, which shows a GenericParametersOptionUIEditor when an option
 * editor class is set. Nothing reaches the preference store until doStore, and doLoad and
 * doLoadDefault replace the working list with a list parsed from the stored string.
 */
package jp.quadevex.akjrcp.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Preference field holding saved parameter sets, one csv line per set, with new/edit/delete/up/down.
 */
public class GenericParametersFieldEditor extends FieldEditor {
	public static Log log = LogFactory.getLog(GenericParametersFieldEditor.class);

	/**
	 * Its list is the working copy that every button edits.
	 */
	private GenericParametersTableViewer tableViewer;
	private Composite buttons;
	/**
	 * Created through its no-argument constructor for each dialog. When it is null, the dialog
	 * edits only the name and comment.
	 */
	private Class optionEditorClass;
	private int dialogWidth = 450;
	private int dialogHeight = 350;

	public GenericParametersFieldEditor(String name, String labelText, Composite parent) {
		init(name, labelText);
		createControl(parent);
	}

	/**
	 * Joins the sets with "\n", and an empty array gives "". GenericParametersTableViewer.loadList
	 * splits this back into sets.
	 */
	public static String toStoreString(GenericParameters[] parameters) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < parameters.length; i++) {
			if (i > 0) {
				buffer.append("\n");
			}
			buffer.append(GenericParameters.parametersToCsv(parameters[i]));
		}
		return buffer.toString();
	}

	/** the set a new entry starts from; the dialog's name, comment and options are put on it */
	protected GenericParameters createNewGenericParameters(GenericParametersEditorDialog dialog) {
		return new GenericParameters();
	}

	protected void adjustForNumColumns(int numColumns) {
		((GridData) tableViewer.getTable().getLayoutData()).horizontalSpan = numColumns - 1;
	}

	/**
	 * The label spans a row of its own. Below it, the table takes numColumns - 1 columns and the
	 * button column takes the last one.
	 */
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		Label label = getLabelControl(parent);
		GridData ld = new GridData();
		ld.horizontalSpan = numColumns;
		label.setLayoutData(ld);
		tableViewer = new GenericParametersTableViewer(parent);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = numColumns - 1;
		gd.heightHint = 200;
		tableViewer.getTable().setLayoutData(gd);
		buttons = new Composite(parent, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		addButton("genericparameters.new", new Listener() {
			public void handleEvent(Event event) {
				// The dialog opens on an empty set. Only after OK is the real set made, filled by
				// apply and added at the end.
				GenericParametersEditorDialog dialog = openDialog(new GenericParameters());
				if (dialog != null) {
					GenericParameters p = createNewGenericParameters(dialog);
					apply(p, dialog);
					list().add(p);
					tableViewer.refresh();
				}
			}
		});
		addButton("genericparameters.edit", new Listener() {
			public void handleEvent(Event event) {
				GenericParameters p = tableViewer.getCurrentSelection();
				if (p != null) {
					GenericParametersEditorDialog dialog = openDialog(p);
					if (dialog != null) {
						// Edits the selected set in place; cancelling leaves it as it was.
						apply(p, dialog);
						tableViewer.refresh();
					}
				}
			}
		});
		addButton("delete", new Listener() {
			public void handleEvent(Event event) {
				GenericParameters p = tableViewer.getCurrentSelection();
				if (p != null) {
					// Removed without asking; the store still holds the set until doStore.
					list().remove(p);
					tableViewer.refresh();
				}
			}
		});
		addButton("genericparameters.up", new MoveListener(-1));
		addButton("genericparameters.down", new MoveListener(1));
	}

	private List<GenericParameters> list() {
		return tableViewer.getGenericParameters();
	}

	private void addButton(String key, Listener listener) {
		Button button = new Button(buttons, SWT.PUSH);
		button.setText(Messages.getString(key));
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.addListener(SWT.Selection, listener);
	}

	class MoveListener implements Listener {
		int move;

		MoveListener(int move) {
			this.move = move;
		}

		public void handleEvent(Event event) {
			GenericParameters p = tableViewer.getCurrentSelection();
			if (p == null) {
				return;
			}
			// An index outside the list does nothing. With three sets, up on the first gives -1
			// and nothing moves. Down on index 1 removes the set and adds it at 2, the new end.
			int index = list().indexOf(p) + move;
			if (index >= 0 && index < list().size()) {
				list().remove(p);
				list().add(index, p);
				tableViewer.refresh();
			}
		}
	}

	/** opens the editor dialog on the set; null when cancelled */
	private GenericParametersEditorDialog openDialog(GenericParameters p) {
		// The subclass reads the option values in okPressed, before the dialog closes.
		GenericParametersEditorDialog dialog = new GenericParametersEditorDialog(tableViewer.getTable().getShell()) {
			protected void okPressed() {
				// the option controls are gone after close, so read them now
				if (getOptionEditor() != null) {
					setParameters(getOptionEditor().getParameters());
				}
				super.okPressed();
			}
		};
		dialog.setWindowTitle(getLabelText());
		dialog.setName(p.getName());
		dialog.setComment(p.getComment());
		dialog.setDialogWidth(dialogWidth);
		dialog.setDialogHeight(dialogHeight);
		if (optionEditorClass != null) {
			try {
				// If creating the editor fails, the error is logged and the dialog edits only the
				// name and comment.
				dialog.setOptionEditor((GenericParametersOptionUIEditor) optionEditorClass.getDeclaredConstructor().newInstance());
				// The dialog gets a copy of the map, so cancelling leaves the set's options
				// untouched.
				dialog.setParameters(new HashMap<String, String>(p.getParameters()));
			} catch (Exception e) {
				log.warn("option editor:" + optionEditorClass, e);
			}
		}
		if (dialog.open() != IDialogConstants.OK_ID) {
			return null;
		}
		return dialog;
	}

	private void apply(GenericParameters p, GenericParametersEditorDialog dialog) {
		// putAll merges the maps: keys missing from the dialog's map keep their old values in the
		// set.
		Map map = dialog.getOptionEditor() != null ? dialog.getParameters() : null;
		if (map != null) {
			p.getParameters().putAll(map);
		}
		p.setName(dialog.getName());
		p.setComment(dialog.getComment());
	}

	protected void doLoad() {
		// Replaces the whole working list, which also drops any unsaved edits.
		tableViewer.setGenericParametersList(GenericParametersTableViewer.loadList(getPreferenceStore().getString(getPreferenceName())));
	}

	protected void doLoadDefault() {
		tableViewer.setGenericParametersList(GenericParametersTableViewer.loadList(getPreferenceStore().getDefaultString(getPreferenceName())));
	}

	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), toStoreString(list().toArray(new GenericParameters[0])));
	}

	public int getNumberOfControls() {
		// The table and the button column; the label sits on its own row above them.
		return 2;
	}

	public void setOptionEditorClass(Class optionEditorClass) {
		this.optionEditorClass = optionEditorClass;
	}

	public void setDialogWidth(int dialogWidth) {
		this.dialogWidth = dialogWidth;
	}

	public void setDialogHeight(int dialogHeight) {
		this.dialogHeight = dialogHeight;
	}
}
