/*
 * Dialog for a signed time shift. A radio group sets direction to -1 for "minus" or 1 for any
 * other value, and a time control supplies the amount. The time control starts from the time
 * field, so setTime prefills it only when called before the area is created. The caller reads the
 * amount from getTime and the sign from getDirection.
 */
package jp.quadevex.akjrcp.audiotools;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.param.ParamItem;
import jp.quadevex.akjrcp.ui.param.ParamItemActionListener;
import jp.quadevex.akjrcp.ui.param.ParamRadioGroup;
import jp.quadevex.akjrcp.ui.param.ParamTime;
import jp.quadevex.akjrcp.util.TimeUtils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SubtitleMoveDialog extends Dialog {
	public SubtitleMoveDialog(Shell parentShell, String dialogTitle) {
		super(parentShell);
		this.title = dialogTitle;
	}

	long time;
	/**
	 * Starts at 1 to match the "plus" selection made in createDialogArea.
	 */
	int direction = 1;

	String title;

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);// ダイアログのタイトル設定
	}

	@Override
	protected Control createDialogArea(Composite root) {
		root.setLayout(new GridLayout(1, false));
		ParamRadioGroup plusMinus = new ParamRadioGroup(root, SWT.NONE, "direction", Messages.getString("srtmove.Direction"),
				new String[] { "minus", "plus" }, new String[] { Messages.getString("srtmove.left"),
						Messages.getString("srtmove.right") }, 2);
		plusMinus.setParamItemActionListener(new ParamItemActionListener() {
			@Override
			public void paramItemModified(ParamItem item) {
				// Any value other than "minus" counts as forward, so only the exact "minus" string
				// gives -1.
				if (item.getValue().equals("minus")) {
					direction = -1;
				} else {
					direction = 1;
				}
			}
		});
		// Selects "plus" after the listener is attached, keeping the radio group in line with the
		// direction default of 1.
		plusMinus.setValue("plus");
		final ParamTime timeParam = new ParamTime(root, SWT.NONE, "time", Messages.getString("srtmove.Time"), false, true,
				true, true);
		// time is turned into text for the control here. setTime called after creation does not
		// update the control.
		timeParam.setValue(TimeUtils.toTimeText(time));
		timeParam.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// time changes only on a selection event from the time control, so without one
				// getTime returns the preset value.
				time = timeParam.getTime();
			}
		});
		return root;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

}
