/*
 * Base composite whose stack layout switches between the subclass's controls and a
 * progress-and-list panel. While canConvert is true, files dropped on the controls go into the
 * list; the first drop switches to the list and starts a conversion. initConvert and beforeConvert
 * run on the UI thread, then a new thread converts the file at the head of the list, pops it and
 * queues a table refresh, repeating until the list is empty or the shared cancel flag is set.
 * FinishConvert then runs afterConvert and releaseConvert on the UI thread and shows the controls
 * again.
 */
package jp.quadevex.akjrcp.dropsomething;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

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

/**
 * DropsomethingのTabの元になるComposite
 * 
 */
public abstract class DropsomethingTab extends Composite implements FilenameFilter{

	private ProgressAndList plist;
	private StackLayout stack = new StackLayout();
	
	public DropsomethingTab(Composite parent, int style) {
		super(parent, style);
		this.setLayout(stack);
		plist = new ProgressAndList(this,SWT.NONE);
		plist.getSimpleFileList().setInput(new ArrayList());
		plist.getCancelButton().addSelectionListener(new CancelAction());
		plist.setFilenameFilter(this);
		// The subclass builds its controls after the list panel exists, and they become the first
		// visible page.
		controler = createControls(this);
		stack.topControl = controler;
		// Drops are watched on the controls page only.
		new DropMonitor(this,controler);
	}
	
	/**
	 * @param parent
	 * @return
	 */
	public abstract Composite createControls(Composite parent);

	/**
	 * 変換を中止し、残りのファイルを一覧から削除する
	 */
	public class CancelAction implements SelectionListener{
		public void widgetSelected(SelectionEvent e) {
			// The flag is set first so the worker stops before its next file; the file being
			// converted is still finished, then the rest of the list is cleared.
			cancel = true;
			cancelConvert();
			plist.getSimpleFileList().removeFiles();
		}
		public void widgetDefaultSelected(SelectionEvent e) {}
	}

	/**
	 * 変換開始
	 */
	public void startConvert(){
		cancel = false;
		plist.getSimpleFileList().getTable().select(0);
		initConvert();
		beforeConvert();
		// Each start makes a new thread, so inconvert runs off the UI thread and must reach
		// widgets through the display.
		Thread t = new Thread(new ConvertFile());
		t.start();
	}

	public abstract void inconvert(File infile);
	public abstract void beforeConvert();
	public abstract void afterConvert();
	public abstract void cancelConvert();
	
	/**
	 * 一覧の先頭から順にファイルを変換する
	 */
	public class ConvertFile implements Runnable{
		
		public void run(){
			while(true){
				int size;
				// The count is checked before the cancel flag on each pass; a file is popped only
				// after inconvert returns, so the head of the list is always the file in progress.
				if((size = plist.getSimpleFileList().countFiles()) == 0) break;
				if(cancel) break;
				File infile = plist.getSimpleFileList().getFileList()[0];
				inconvert(infile);
				plist.getSimpleFileList().popFile();
				// asyncExec queues the refresh without waiting, so the next file starts at once.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new UpdateTable());
			}
			PlatformUI.getWorkbench().getDisplay().asyncExec(new FinishConvert());
		}

		}

	/** 変換終了アクション */
	public class FinishConvert implements Runnable{
		public void run(){
			afterConvert();
			releaseConvert();
			// Making the controls the top page again is what lets the next drop start a new
			// conversion in addDragAndDropFile.
			stack.topControl = controler;
			layout();
		}
	}

	/** 変換中の表示のアクション */
	public class UpdateTable implements Runnable{
		public void run(){
			plist.getSimpleFileList().refresh(true);
			plist.getSimpleFileList().getTable().select(0);
		}
	}

	/**
	 * D&Dビュー内部でのD&Dを監視する
	 */
	public static class DropMonitor extends DropTargetAdapter{
		final DropsomethingTab tab;
		public DropMonitor(
				DropsomethingTab tab,
				Composite controler) {
			this.tab=tab;
			Transfer[] types = new Transfer[] { FileTransfer.getInstance() };
			// Only file transfers, by copy or move, are accepted.
			int operations = DND.DROP_COPY | DND.DROP_MOVE;
			DropTarget target = new DropTarget( 
					controler,
					operations);			
			target.setTransfer( types );
			target.addDropListener(this);
		}
		/* (非 Javadoc)
		 * @see org.eclipse.swt.dnd.DropTargetAdapter#dragEnter(org.eclipse.swt.dnd.DropTargetEvent)
		 */
		public void dragEnter(DropTargetEvent e) {
		}
		/* (非 Javadoc)
		 * @see org.eclipse.swt.dnd.DropTargetAdapter#dragOver(org.eclipse.swt.dnd.DropTargetEvent)
		 */
		public void dragOver(DropTargetEvent e) {
		}
		/* (非 Javadoc)
		 * @see org.eclipse.swt.dnd.DropTargetAdapter#drop(org.eclipse.swt.dnd.DropTargetEvent)
		 */
		public void drop(DropTargetEvent e) {
			// While canConvert is false, drops are ignored.
			if(tab.isCanConvert()){
				// FileTransfer delivers an array of path strings, each added in order.
				String[] files = (String[])e.data;
				for(int i=0;i<files.length;i++){
					tab.addDragAndDropFile(files[i]);
				}
			}
		}
	}
	
	/**
	 * D&Dされた時の操作
	 * @param filename
	 */
	public void addDragAndDropFile(String filename){
		// The top page serves as the busy flag: the controls mean idle, so the first file switches
		// pages and starts converting, and later files are only appended.
		if(stack.topControl == controler){
			stack.topControl = plist;
			plist.addFile(filename);
			layout();
			startConvert();
		}else{
			plist.addFile(filename);
			layout();
		}
	}
	
	/**
	 * D&D関連の処理に使う
	 */
	private Composite controler;
	/**
	 * Starts false, so drops are ignored until a subclass calls setCanConvert(true).
	 */
	private boolean canConvert;
	private boolean cancel;

	public boolean isCanConvert() {
		return canConvert;
	}

	/**
	 * @param canConvert
	 */
	public void setCanConvert(boolean canConvert) {
		this.canConvert = canConvert;
	}

	/* (非 Javadoc)
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	public boolean accept(File parent, String name) {
		// Passed to the list as its filename filter in the constructor; this default accepts every
		// name.
		return true;
	}
	
	public void initConvert() {}
	public void releaseConvert(){}

	/**
	 * @param obj 
	 * @return
	 */
	public int compare(Object obj) {
		boolean check = obj instanceof DropsomethingTab;
		// Returns -1 for any argument.
		return -1;
	}
}
