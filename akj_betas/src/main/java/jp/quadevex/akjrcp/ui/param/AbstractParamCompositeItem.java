/*
 * Base for parameter items that can hook WheelCheck onto SWT controls; each event it receives is
 * reported as a change of this item.
 */
package jp.quadevex.akjrcp.ui.param;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * AbstractParamItem that also reports mouse wheel moves.
 */
public abstract class AbstractParamCompositeItem extends AbstractParamItem {

	public AbstractParamCompositeItem(Composite parent, int style) {
		super(parent, style);
	}

	public class WheelCheck implements Listener {
		public void handleEvent(Event event) {
			// With no listener set, the event is ignored.
			if (paramActionListener != null)
				paramActionListener.paramItemModified(self);
		}
	}
}
