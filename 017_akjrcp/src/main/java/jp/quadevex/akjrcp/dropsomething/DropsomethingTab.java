/*
 * Drop panel that swaps, through a StackLayout, between the subclass's controls and a progress
 * list. When canConvert is set, dropped files are queued, and the first drop starts a worker
 * thread. That thread converts the head of the queue with inconvert and pops it, until the queue
 * is empty or the run is cancelled. It then runs FinishConvert on the UI thread, which calls
 * afterConvert and releaseConvert and shows the controls again. Files dropped during a run join
 * the same queue. A counter, convertId, marks older workers as stale. UI changes from the worker
 * go through syncExec.
 */
package jp.quadevex.akjrcp.dropsomething;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import jp.quadevex.akjrcp.util.ProcessPrinter;
import jp.quadevex.akjrcp.util.StatusBarUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public abstract class DropsomethingTab extends Composite implements FilenameFilter {
	public static Log log = LogFactory.getLog(DropsomethingTab.class);

	private ProgressAndList plist;
	private StackLayout stack;
	private Composite controler;
	/**
	 * False until a subclass sets it; while false, drops are rejected and cantConvertMessage is
	 * shown.
	 */
	private boolean canConvert;
	/**
	 * Both are volatile because the UI thread writes them and the worker thread reads them.
	 */
	private volatile boolean cancel;
	private volatile int convertId;
	private String preferenceKey;
	/**
	 * Divisor for progressBytes; zero turns progress reporting off.
	 */
	private int progressMaxBytes;

	private ProcessPrinter processPrinter;
	private String cantConvertMessage = "";
	
	private ViewPart viewPart;
	
	public String getPreferenceKey() {
		return preferenceKey;
	}

	public void setPreferenceKey(String preferenceKey) {
		this.preferenceKey = preferenceKey;
	}


	
	public DropsomethingTab(Composite parent, int style) {
		super(parent, style);
		stack = new StackLayout();
		setLayout(stack);

		plist = new ProgressAndList(this, SWT.NONE);

		plist.getSimpleFileList().setInput(new ArrayList<File>());
		plist.getCancelButton().addSelectionListener(new CancelAction());
		plist.setFilenameFilter(this);

		// Called from this constructor, so subclass implementations run before the subclass's own
		// field initializers and constructor body.
		controler = createControls(this);

		stack.topControl = controler;
		// Only the controls panel accepts drops; the list panel is not a drop target.
		new DropMonitor(controler);

	}

	/**
	 * Percentage equals kByte*100/progressMaxBytes in integer math; for example 512 of 2048 gives
	 * 51200/2048 = 25. A zero value is ignored rather than resetting the bar, and kByte*100 must
	 * stay within int range.
	 */
	public void progressBytes(int kByte) {
		if (kByte == 0 || progressMaxBytes == 0)return;
		int p = ((kByte*100)/progressMaxBytes);
		setProgress(p);
	}

	public void setProgress(int persent) {
		
		// Blocks until the UI thread has set the bar, so it can be called from the worker.
		PlatformUI.getWorkbench().getDisplay().syncExec(new SetProgress(persent));
	}
	
	public class SetProgress implements Runnable{
		private int value;
		public SetProgress(int value){this.value = value;}
		public void run() {
			plist.getProgressBar().setSelection(value);
		}
	}
	
	/**
	 * Sets cancel first so the worker neither pops nor continues, then lets the subclass stop its
	 * work, empties the queue, releases the run and shows the controls again; runs on the UI
	 * thread.
	 */
	protected void actionCancel(){
		cancel = true;
		cancelConvert();
		plist.getSimpleFileList().removeFiles();
		releaseConvert();
		stack.topControl = controler;
		layout();
		this.redraw();
	}
	public abstract Composite createControls(Composite parent);

	public class CancelAction implements SelectionListener {
		public void widgetDefaultSelected(SelectionEvent e) {

		}

		public void widgetSelected(SelectionEvent e) {
			actionCancel();
		}
	}
	
	/**
	 * Incrementing convertId makes any earlier worker stale, so it stops after its current file
	 * and skips FinishConvert; initConvert and beforeConvert run on the calling UI thread before
	 * the worker starts.
	 */
	public void startConvert() {
		cancel = false;
		convertId++;
		plist.getSimpleFileList().getTable().select(0);
		initConvert();
		beforeConvert();
		Thread t = new Thread(new ConvertFile());
		t.start();

	}

	public class ConvertFile implements Runnable {
		/**
		 * Captured when the Runnable is built, which happens right after the increment in
		 * startConvert.
		 */
		private final int id = convertId;
		public void run() {

			while (true) {
				int size = plist.getSimpleFileList().countFiles();
				if (size == 0 || cancel || id != convertId) {
					break;
				}
				
				
				// Always converts the head of the queue. The file is popped afterwards unless the
				// run was cancelled or replaced by a newer run.
				File file = plist.getSimpleFileList().getFileList()[0];
				// On failure the error goes to the status bar and the printer, and then the run is
				// cancelled on the UI thread. Because the id is unchanged, FinishConvert still
				// runs afterwards, so afterConvert runs and releaseConvert is called a second
				// time.
				try{
					inconvert(file);
				}catch (DropSomethingException ex){
					StatusBarUtils.showStatusBar(ex.getStatusMessage());
					if (processPrinter != null){
						try {
							processPrinter.printError(ex.getLogMessage());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					perfomeCancel();
					
					ex.printStackTrace();
					
				}

				
				if (!cancel && id == convertId) {
					plist.getSimpleFileList().popFile();
				}

				// Refreshes the table and reselects the new head after each file.
				PlatformUI.getWorkbench().getDisplay().syncExec(
						new UpdateTable());
				
			}
			// Reached both when the queue empties and when cancel is set, so afterConvert and
			// releaseConvert run at the end of every run that has not been replaced by a newer run.
			if (id == convertId) {
				PlatformUI.getWorkbench().getDisplay().syncExec(
						new FinishConvert());
			}
		}
	}
	
	protected void perfomeCancel(){
		PlatformUI.getWorkbench().getDisplay().syncExec(
				new ActionCancel());
	}

	public abstract void inconvert(File outputFileName) throws DropSomethingException;

	public abstract void beforeConvert();

	public abstract void afterConvert();

	public abstract void cancelConvert() ;

	/**
	 * Only passed to syncExec, so its run executes on the UI thread.
	 */
	protected class ActionCancel extends Thread{
		@Override
		public void run(){
			actionCancel();
		}
	}
	
	public class FinishConvert implements Runnable {
		public void run() {
			log.info("finish converting");
			afterConvert();
			releaseConvert();

			stack.topControl = controler;
			layout();
			DropsomethingTab.this.redraw();

		}
	}

	public class UpdateTable implements Runnable {
		public void run() {
			plist.getSimpleFileList().refresh(true);
			if (plist.getSimpleFileList().countFiles() > 0){
				plist.getSimpleFileList().getTable().select(0);
			}
		}
	}

	public class DropMonitor extends DropTargetAdapter {
		public DropMonitor(Composite controler) {
			Transfer[] types = new Transfer[] { FileTransfer.getInstance() };
			int operations = DND.DROP_COPY | DND.DROP_MOVE;
			DropTarget target = new DropTarget(controler, operations);
			target.setTransfer(types);
			target.addDropListener(this);
		}

		public void dragEnter(DropTargetEvent event) {


		}

		public void dragOver(DropTargetEvent event) {
		}

		public void drop(DropTargetEvent event) {
			if (isCanConvert()){

				// FileTransfer data is an array of path strings.
				String[] files = (String[]) event.data;
				for (int i = 0; i < files.length; i++){
					addDragAndDropFile(files[i]);
				}
			}else{
				log.info("cant convert:" + cantConvertMessage);
				StatusBarUtils.showStatusBar(cantConvertMessage);
			}
		}

	}

	/**
	 * The first drop switches to the list and starts a run; later drops only append, and the
	 * running worker reaches them in queue order.
	 */
	public void addDragAndDropFile(String name){
		if (stack.topControl == controler) {
			stack.topControl = plist;
			plist.addFile(name);
			layout();
			startConvert();
		} else {
			plist.addFile(name);
			layout();
		}
	}
	
	public boolean isCanConvert() {
		return canConvert;
	}

	public void setCanConvert(boolean canConvert) {
		this.canConvert = canConvert;
	}

	public int compare(Object e1) {
		boolean isTab = e1 instanceof DropsomethingTab;
		
		return isTab ? -1 : -1;
	}	

	/**
	 * No-op hooks; initConvert runs from startConvert, releaseConvert from FinishConvert and
	 * actionCancel.
	 */
	public void initConvert() {

	}

	public void releaseConvert() {

	}
	
	/**
	 * The tab is registered as the list's filename filter; this default admits every name, and
	 * subclasses can override it.
	 */
	public boolean accept(File dir, String name){
		return true;
	}

	public int getProgressMaxBytes() {
		return progressMaxBytes;
	}

	public void setProgressMaxBytes(int progressMaxBytes) {
		this.progressMaxBytes = progressMaxBytes;
	}

	public ViewPart getViewPart() {
		return viewPart;
	}

	public void setViewPart(ViewPart viewPart) {
		this.viewPart = viewPart;
	}

	/**
	 * Non-static inner class, so instances are created through a tab; statusMessage goes to the
	 * status bar and logMessage to the printer.
	 */
	public class DropSomethingException extends Exception {
		private static final long serialVersionUID = 1L;
		private String logMessage;
		private String statusMessage;
		public DropSomethingException(String messages,String statusMessage,String logMessage){
			super(messages);
			
			this.statusMessage = statusMessage;
			this.logMessage = logMessage;
		}
		public String getLogMessage() {
			return logMessage;
		}
		public void setLogMessage(String logMessage) {
			this.logMessage = logMessage;
		}
		public String getStatusMessage() {
			return statusMessage;
		}
		public void setStatusMessage(String statusMessage) {
			this.statusMessage = statusMessage;
		}
		
	}
	
	public ProcessPrinter getProcessPrinter() {
		return processPrinter;
	}

	public void setProcessPrinter(ProcessPrinter processPrinter) {
		this.processPrinter = processPrinter;
	}

	public String getCantConvertMessage() {
		return cantConvertMessage;
	}

	public void setCantConvertMessage(String cantConvertMessage) {
		this.cantConvertMessage = cantConvertMessage;
	}

	/**
	 * This getter and the setter below are aliases for cantConvertMessage.
	 */
	public String getCantConvertStatusbarMessage() {
		return getCantConvertMessage();
	}

	public void setCantConvertStatusbarMessage(String cantConvertMessage) {
		setCantConvertMessage(cantConvertMessage);
	}

	/**
	 * shows the text under the progress list; callable from the worker thread.
	 */
	public void setInfoText(final String text) {
		// asyncExec does not wait, and the list panel may be disposed by the time the runnable
		// runs, hence the check.
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!plist.isDisposed()) plist.setInfoText(text);
			}
		});
	}
	
}
