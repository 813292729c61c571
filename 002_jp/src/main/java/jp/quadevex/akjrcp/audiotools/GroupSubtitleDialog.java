/*
 * Dialog that asks for a grouping time in milliseconds using a spinner-and-scale control capped at
 * 3000 and preset to 400. The modify listener keeps the time field in step with the control, and
 * getTime reads that field after the dialog closes.
 */
package jp.quadevex.akjrcp.audiotools;

import jp.quadevex.akjrcp.ui.param.ParamItem;
import jp.quadevex.akjrcp.ui.param.ParamItemActionListener;
import jp.quadevex.akjrcp.ui.param.ParamSpinnerAndScale;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class GroupSubtitleDialog extends Dialog {
	public GroupSubtitleDialog(Shell parentShell, String dialogTitle) {
		super(parentShell);
		this.title = dialogTitle;
	}

	long time;

	String title;

	private ParamSpinnerAndScale groupTime;

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);// ダイアログのタイトル設定
	}

	@Override
	protected Control createDialogArea(Composite root) {
		root.setLayout(new GridLayout(1, false));
		groupTime = new ParamSpinnerAndScale(root, SWT.NONE, "group", "time msec");
		groupTime.setMaximum(3000);
		// setTime writes to groupTime, so it only works once groupTime exists. Calling it here
		// replaces any earlier time with 400.
		setTime(400);
		groupTime.setParamItemActionListener(new ParamItemActionListener() {

			@Override
			public void paramItemModified(ParamItem item) {
				// The text is parsed as a double and then truncated, so "400.0" becomes 400.
				time = (long) Double.parseDouble(groupTime.getValue());
			}
		});
		return root;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
		groupTime.setValue(time + "");
	}
}
