/*
 * Registers an SWT drop target that accepts only files and passes the dropped path array to a
 * DropFileListener.
 */
package jp.quadevex.akjrcp.util;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;

/**
 * Lets files be dropped on a control and hands their paths to the listener.
 */
public class DropFileMonitor {

	public DropFileMonitor(Control control, final DropFileListener listener) {
		DropTarget target = new DropTarget(control, DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE);
		target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				// A drag that enters is set to copy, whatever operation the source offered.
				event.detail = DND.DROP_COPY;
			}

			public void drop(DropTargetEvent event) {
				// Other data types are ignored rather than passed on.
				if (event.data instanceof String[]) {
					listener.dropFile((String[]) event.data);
				}
			}
		});
	}
}
