/*
 * Clears the other check boxes of a group when one of them becomes checked. The same instance has
 * to be added as the selection listener of every button in the group, as well as through
 * addButton.
 */
package jp.quadevex.akjrcp.videotools.dvdtoxvid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

/**
 * Makes check boxes act as radio buttons: checking one unchecks the others.
 */
public class CheckToRadio implements SelectionListener {
	private List<Button> buttons = new ArrayList<Button>();

	public void addButton(Button button) {
		buttons.add(button);
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		// Unchecking a box leaves the others as they are, so all of them can end up unchecked.
		if (!((Button) e.getSource()).getSelection()) {
			return;
		}
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i) != e.getSource()) {
				buttons.get(i).setSelection(false);
			}
		}
	}
}
