package jp.quadevex.akjrcp.util;

import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer.FileStatusChangeEvent;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer.FileStatusChangeListener;

import org.eclipse.ui.part.ViewPart;

/**
 * A view with one run/cancel job: the ExecutingControler hooks call the do* methods.
 */
public abstract class ExecutingControlerView extends ViewPart {

	/**
	 * Each hook only forwards to the matching abstract do* method, so subclasses implement those.
	 */
	protected ExecutingControler executer = new ExecutingControler() {
		public boolean canExecute() {
			return doCanExecute();
		}

		public void beforeExecute() {
			doBeforeExecute();
		}

		public void inExecute() {
			doInExecute();
		}

		public void afterExecute() {
			doAfterExecute();
		}

		public void cancelExecuting() {
			doCancelExecute();
		}
	};

	public abstract boolean doCanExecute();

	public abstract void doBeforeExecute();

	public abstract void doInExecute();

	public abstract void doAfterExecute();

	public abstract void doCancelExecute();

	/**
	 * Give it to the file choosers: the run button follows doCanExecute.
	 */
	public class FileSelected implements FileStatusChangeListener {
		public void addList(FileStatusChangeEvent event) {
			// The run state is re-checked whenever a path is added or removed.
			executer.updateControlSwitch();
		}

		public void removeList(FileStatusChangeEvent event) {
			executer.updateControlSwitch();
		}
	}
}
