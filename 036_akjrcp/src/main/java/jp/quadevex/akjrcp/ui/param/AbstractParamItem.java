/*
 * Base composite for parameter widgets: subclasses build their controls, then attach ModifiCheck
 * or SelectionCheck so that edits and selections report the item to the listener set by
 * setParamItemActionListener. Until a listener is set, these events are dropped, and a later call
 * replaces the earlier listener.
 */
package jp.quadevex.akjrcp.ui.param;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractParamItem extends Composite implements
		ParamItem {

	protected ParamItemActionListener paramActionListener;
	/**
	 * The inner listener classes pass this reference to the listener as the item that changed.
	 */
	protected ParamItem self = this;

	public static final int LAYOUT_FILL_BOTH = -1;
	public static final int LAYOUT_FILL_HORIZONTAL = 0;

	public AbstractParamItem(Composite parent, int style) {
		super(parent, style);
	}

	public void setParamItemActionListener(
			ParamItemActionListener listener) {
		this.paramActionListener = listener;
	}

	protected class ModifiCheck implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			if (paramActionListener != null)
				paramActionListener.paramItemModified(self);
		}
	}
	public class SelectionCheck implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
			if (paramActionListener != null)
				paramActionListener.paramItemModified(self);
		}

		public void widgetSelected(SelectionEvent e) {
			if (paramActionListener != null)
				paramActionListener.paramItemModified(self);
		}

	}

}
