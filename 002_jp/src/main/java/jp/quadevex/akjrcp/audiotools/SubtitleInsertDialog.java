/*
 * Dialog that collects a block of text to insert and a mode that picks line or character. The
 * radio group's values and its display labels are the same localized strings, so the mode is found
 * by comparing the selected value with the line label. The text area copies its contents into
 * lines on every edit. The widgets are not filled from isLine or lines, so setLine and setLines
 * change only what the getters return.
 */
package jp.quadevex.akjrcp.audiotools;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.param.LayoutDataBuilder;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import jp.quadevex.akjrcp.ui.param.ParamItem;
import jp.quadevex.akjrcp.ui.param.ParamItemActionListener;
import jp.quadevex.akjrcp.ui.param.ParamRadioGroup;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SubtitleInsertDialog extends Dialog {
	public SubtitleInsertDialog(Shell parentShell, String dialogTitle) {
		super(parentShell);
		this.title = dialogTitle;
	}

	/**
	 * Defaults to line mode until the radio group reports a change.
	 */
	boolean isLine = true;

	String lines = "";

	String title;

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);// ダイアログのタイトル設定
	}

	@Override
	protected Control createDialogArea(Composite root) {
		root.setLayout(new GridLayout(1, false));
		ParamRadioGroup type = new ParamRadioGroup(root, SWT.NONE, "mode", Messages.getString("insertdialog.mode"),
				new String[] { Messages.getString("insertdialog.line"),
						Messages.getString("insertdialog.char") }, new String[] {
						Messages.getString("insertdialog.line"), Messages.getString("insertdialog.char") }, 2);
		type.setParamItemActionListener(new ParamItemActionListener() {

			@Override
			public void paramItemModified(ParamItem item) {
				// For example, choosing the character option yields the char label, which does not
				// equal the line label, so isLine becomes false.
				isLine = item.getValue().equals(Messages.getString("insertdialog.line"));
			}
		});
		final Text text = WidgetBuilder.createTextArea(root, "");
		text.setLayoutData(LayoutDataBuilder.hintGridData(600, 400));
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Updated on each keystroke, so lines holds the full text as it was at the last
				// edit.
				lines = text.getText();
			}
		});
		return root;
	}

	public boolean isLine() {
		return isLine;
	}

	public void setLine(boolean isLine) {
		this.isLine = isLine;
	}

	public String getLines() {
		return lines;
	}

	public void setLines(String lines) {
		this.lines = lines;
	}

}
