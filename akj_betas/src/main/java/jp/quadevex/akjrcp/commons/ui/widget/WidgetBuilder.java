/*
 * Factory helpers that create a labelled SWT widget, menu item or grid composite in one call and
 * return it for further setup; none of them sets layout data. The composites get a GridLayout with
 * its default margins, unlike the ones from LayoutBuilder.
 */
package jp.quadevex.akjrcp.commons.ui.widget;

import jp.quadevex.akjrcp.commons.ui.EditableFileList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

/**
 * Short hands for the widgets the views make.
 */
public class WidgetBuilder {
	public static Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		return label;
	}

	public static Button createButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		return button;
	}

	public static Button createCheckButton(Composite parent, String text, boolean selection) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setSelection(selection);
		return button;
	}

	public static Text createBorderText(Composite parent, String text) {
		Text t = new Text(parent, SWT.BORDER);
		t.setText(text);
		return t;
	}

	public static Text createTextArea(Composite parent, String text) {
		Text t = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		t.setText(text);
		return t;
	}

	public static Composite createGridLayoutComposite(Composite parent, int style) {
		// One column, with cells not forced to an equal width.
		return createGridLayoutComposite(parent, style, 1, false);
	}

	public static Composite createGridLayoutComposite(Composite parent, int style, int cols, boolean equal) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new GridLayout(cols, equal));
		return composite;
	}

	public static Composite createTwoGridLayoutComposite(Composite parent, int style) {
		return createGridLayoutComposite(parent, style, 2, false);
	}

	public static MenuItem createPushMenu(Menu parent, String text) {
		MenuItem item = new MenuItem(parent, SWT.PUSH);
		item.setText(text);
		return item;
	}

	public static MenuItem createSeparateMenu(Menu parent) {
		return new MenuItem(parent, SWT.SEPARATOR);
	}

	public static EditableFileList createFileList(Composite parent, int style, String extension) {
		// SWT.BORDER is always added to the caller's style.
		EditableFileList list = new EditableFileList(parent, style | SWT.BORDER);
		// The extension string uses EditableFileList's semicolon pattern form, such as
		// "*.gif;*.png".
		list.setFilterExtension(extension);
		// A bare Object is set as the input before the list is returned, so callers need not set
		// one themselves.
		list.setInput(new Object());
		return list;
	}
}
