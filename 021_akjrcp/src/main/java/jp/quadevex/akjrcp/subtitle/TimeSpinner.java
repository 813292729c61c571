/*
 * Composite that edits a duration as hours, minutes, seconds and milliseconds in four spinners
 * separated by labels. setTime and getTime convert between these fields and a single millisecond
 * count. A shared modify listener carries overflow from one field into the next larger one.
 */
package jp.quadevex.akjrcp.subtitle;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class TimeSpinner extends Composite {

	private Spinner hourSpinner;
	private Spinner minuteSpinner;
	private Spinner secondSpinner;
	private Spinner millisecondSpinner;
	
	public TimeSpinner(Composite parent, int style) {
		super(parent, style);
		// Seven columns place the four spinners and three separator labels in one row.
		setLayout(new GridLayout(7, false));
		hourSpinner = new Spinner(this, 0);
		hourSpinner.setSelection(0);
		hourSpinner.setMaximum(999);
		Label label = new Label(this, 0);
		label.setText(":");
		label.setToolTipText("hour");
		minuteSpinner = new Spinner(this, 0);
		minuteSpinner.setSelection(0);
		// The maximum is one past the highest valid value, so reaching 60 triggers the carry in
		// SpinnerModified instead of stopping at 59.
		minuteSpinner.setMaximum(60);
		Label label2 = new Label(this, 0);
		label2.setText(":");
		label2.setToolTipText("minute");
		secondSpinner = new Spinner(this, 0);
		secondSpinner.setSelection(0);
		secondSpinner.setMaximum(60);
		Label label3 = new Label(this, 0);
		label3.setText(".");
		label3.setToolTipText("second");
		millisecondSpinner = new Spinner(this, 0);
		millisecondSpinner.setSelection(0);
		millisecondSpinner.setMaximum(1000);
		SpinnerModified spinnerModified = new SpinnerModified();
		hourSpinner.addModifyListener(spinnerModified);
		minuteSpinner.addModifyListener(spinnerModified);
		secondSpinner.addModifyListener(spinnerModified);
		millisecondSpinner.addModifyListener(spinnerModified);
	}

	public class SpinnerModified implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			Spinner spinner = (Spinner)e.getSource();
			if (spinner == hourSpinner) {
			} else if (spinner == minuteSpinner) {
				if (spinner.getSelection() == 60) {
					spinner.setSelection(0);
					hourSpinner.setSelection(hourSpinner.getSelection() + 1);
				}
			} else if (spinner == secondSpinner) {
				if (spinner.getSelection() == 60) {
					spinner.setSelection(0);
					minuteSpinner.setSelection(minuteSpinner.getSelection() + 1);
				}
			} else if (spinner == millisecondSpinner) {
				if (spinner.getSelection() == 1000) {
					spinner.setSelection(0);
					secondSpinner.setSelection(secondSpinner.getSelection() + 1);
				}
			}
		}
	}

	public void init() {
		hourSpinner.setSelection(0);
		minuteSpinner.setSelection(0);
		secondSpinner.setSelection(0);
		millisecondSpinner.setSelection(0);
	}

	public void setTime(long time) {
		long rest = time;
		long hour_millisecond = 60L * 60L * 1000L;
		int minute_millisecond = 60 * 1000;
		int second_millisecond = 1000;
		// Example: 3,723,456 ms gives 1 hour, then the remainder 123,456 gives 2 minutes, then
		// 3,456 gives 3 seconds, leaving 456 ms.
		int hour = (int)(time / hour_millisecond); rest = time % hour_millisecond;
		int minute = (int)(rest / minute_millisecond); rest %= minute_millisecond;
		int second = (int)(rest / second_millisecond); rest %= second_millisecond;
		hourSpinner.setSelection(hour);
		minuteSpinner.setSelection(minute);
		secondSpinner.setSelection(second);
		millisecondSpinner.setSelection((int)rest);
	}

	public long getTime() {
		long result = millisecondSpinner.getSelection();
		result += secondSpinner.getSelection() * 1000;
		result += minuteSpinner.getSelection() * 60 * 1000;
		// The 60L makes the hour term use long arithmetic; the other terms stay within int range
		// at the spinner maximums. For example, 1:02:03.456 returns 3,723,456.
		result += hourSpinner.getSelection() * 60L * 60 * 1000;
		return result;
	}
	
	
}
