/*
 * Two-column table, name and comment, over a list of GenericParameters. That list is the viewer
 * input and also the object getGenericParameters returns, so callers change it directly and then
 * call refresh. It also offers a helper to name copies, an empty popup menu for callers to fill,
 * and loadList to parse a stored string into sets.
 */
package jp.quadevex.akjrcp.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Table of saved parameter sets (name, comment).
 */
public class GenericParametersTableViewer extends TableViewer {
	/**
	 * Callers edit this list in place; setGenericParametersList swaps it for another.
	 */
	private List<GenericParameters> list = new ArrayList<GenericParameters>();
	private Menu popUpMenu;

	public GenericParametersTableViewer(Composite parent) {
		super(parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		getTable().setHeaderVisible(true);
		getTable().setLinesVisible(true);
		TableColumn name = new TableColumn(getTable(), SWT.LEFT);
		name.setText(Messages.getString("genericparameters.name"));
		name.setWidth(120);
		TableColumn comment = new TableColumn(getTable(), SWT.LEFT);
		comment.setText(Messages.getString("genericparameters.comment"));
		comment.setWidth(200);
		setContentProvider(new ArrayContentProvider());
		setLabelProvider(new ParametersLabelProvider());
		// The menu starts empty; callers add items through getPopUpMenu.
		popUpMenu = new Menu(getTable());
		getTable().setMenu(popUpMenu);
		setInput(list);
	}

	class ParametersLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int index) {
			return null;
		}

		public String getColumnText(Object element, int index) {
			GenericParameters p = (GenericParameters) element;
			// The comment column turns line breaks into spaces so each set stays on one row.
			return index == 0 ? p.getName() : p.getComment().replace("\n", " ");
		}
	}

	public void setGenericParametersList(List<GenericParameters> list) {
		this.list = list;
		setInput(list);
	}

	public List<GenericParameters> getGenericParameters() {
		return list;
	}

	/** the selected set, or null */
	public GenericParameters getCurrentSelection() {
		// SWT.SINGLE allows at most one selected row. An empty selection gives null.
		return (GenericParameters) ((IStructuredSelection) getSelection()).getFirstElement();
	}

	/** a name for a copy of the set that no set in the table has yet, e.g. "name(2)" */
	public String copiedName(GenericParameters parameters) {
		// Tries base(2), base(3) and so on until a name is free. For example, with "a" and "a(2)"
		// in the table this gives "a(3)". A null set gives "(2)".
		String base = parameters == null ? "" : parameters.getName();
		for (int i = 2;; i++) {
			String name = base + "(" + i + ")";
			boolean used = false;
			for (int j = 0; j < list.size(); j++) {
				if (list.get(j).getName().equals(name)) {
					used = true;
					break;
				}
			}
			if (!used) {
				return name;
			}
		}
	}

	public Menu getPopUpMenu() {
		return popUpMenu;
	}

	/** one set per line (GenericParameters.csvToParameters) */
	public static List<GenericParameters> loadList(String text) {
		List<GenericParameters> result = new ArrayList<GenericParameters>();
		if (text == null) {
			return result;
		}
		// Accepts LF or CRLF line ends and skips blank lines. Null text gives an empty list.
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() > 0) {
				result.add(GenericParameters.csvToParameters(lines[i]));
			}
		}
		return result;
	}
}
