/*
 * Keeps a user-ordered list of files in a JFace table. The user fills it by dropping files and
 * edits it through a context menu or the Delete key. fileList is the model: drops pass through
 * addDragAndDropFile and the optional filter into addFile, the menu listener moves or removes the
 * selected entry, and the table is then refreshed from fileList through the content provider. Only
 * the two-argument constructor builds the menu, the key handler and the drop target; the
 * one-argument constructor installs just the providers.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import jp.quadevex.akjrcp.akj_betas.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class EditableFileList extends TableViewer {
	/**
	 * ロガー
	 */
	public static Log log=LogFactory.getLog(EditableFileList.class);
	/**
	 * lists
	 */
	protected ArrayList fileList=new ArrayList();

	private MenuItem moveTop;
	private MenuItem moveBottom;
	private MenuItem moveUp;
	private MenuItem moveDown;
	private MenuItem removeFile;
	/**
	 * ファイル名のフィルタ
	 */
	protected FilenameFilter filenameFilter;
	private MenuItem addfile;

	/**
	 * All menu items share this one listener. It tells them apart by comparing the event source
	 * with the stored items, then refreshes the table once.
	 */
	public class MenuSelection implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			if (e.getSource() == addfile) {

			} else if (e.getSource() == moveTop) {
				moveTop();
			} else if (e.getSource() == moveBottom) {
				moveBottom();
			} else if (e.getSource() == moveUp) {
				moveUp();
			} else if (e.getSource() == moveDown) {
				moveDown();
			} else if (e.getSource() == removeFile) {
				removeFile();
			}

			EditableFileList.this.refresh(true);
		}

		public void widgetDefaultSelected(SelectionEvent e) {

		}
	}

	/**
	 * ファイルの選択部分を消去
	 */
	public  void removeFile(){
		log.info("remove");
		// remove(Object) deletes the first equal entry for each selected row. The caller refreshes
		// the table afterwards.
		File[] files=this.getSelectionFiles();
		
        for(int i=0;i<files.length;i++){
        	fileList.remove(files[i]);
        }
	}
	/**
	 * 選択ファイルを一つ上へ移動
	 *
	 */
	public void moveUp(){
		File[] files=this.getSelectionFiles();
		// Moves act only when exactly one row is selected; with none or several selected they do
		// nothing.
		if(files.length==1){
			
			int index=fileList.indexOf(files[0]);
			fileList.remove(files[0]);
			// The entry is taken out and put back one slot earlier, clamped at 0. An entry at
			// index 2 goes to 1, and one at index 0 stays first because max(0,-1) is 0.
			fileList.add(Math.max(0,index-1),files[0]);
			
		}
	}
	public void moveDown(){
		File[] files=this.getSelectionFiles();
		if(files.length==1){
			
			int index=fileList.indexOf(files[0]);
			fileList.remove(files[0]);
			// After the removal the list is one shorter, so clamping index+1 to the new size means
			// appending. In a three-item list, the item at 2 is removed, size becomes 2, and
			// min(2,3)=2 puts it back last.
			fileList.add(Math.min(fileList.size(), index+1),files[0]);
			
		}
	}
	public void moveTop(){
		File[] files=this.getSelectionFiles();
		if(files.length==1){
			// Removing before inserting keeps a single copy of the entry. It then goes to index 0
			// here, and to the end in moveBottom.
			fileList.remove(files[0]);
			fileList.add(0,files[0]);
		}
	}
	public void moveBottom(){
		File[] files=this.getSelectionFiles();
		if(files.length==1){
			fileList.remove(files[0]);
			fileList.add(files[0]);
		}
		
	}
	/**
	 * 新しくファイルリストを作成します。
	 * 
	 * @param parent
	 * @param style
	 */
	public EditableFileList(Composite parent, int style) {
		super(parent, style);

		setLabelProvider(new ViewLabelProvider(this));
		setContentProvider(new ViewContentProvider());
		MenuSelection selection = new MenuSelection();

		// The context menu belongs to the table. Its labels come from Messages bundle keys, and
		// each push item is wired to the shared listener.
		Menu menu = new Menu(getTable());

		getTable().setMenu(menu);

		addfile = new MenuItem(menu, SWT.PUSH);
		addfile.setText(Messages
				.getString("FileListTable.addfile"));
		addfile.addSelectionListener(selection);
	
		new MenuItem(menu, SWT.SEPARATOR);

		moveTop = new MenuItem(menu, SWT.PUSH);
		moveTop.setText(Messages.getString("FileListTable.moveTop"));
		moveTop.addSelectionListener(selection);

		moveBottom = new MenuItem(menu, SWT.PUSH);
		moveBottom.setText(Messages
				.getString("FileListTable.moveBottom"));
		moveBottom.addSelectionListener(selection);

		moveUp = new MenuItem(menu, SWT.PUSH);
		moveUp.setText(Messages.getString("FileListTable.moveUp"));
		moveUp.addSelectionListener(selection);
		moveDown = new MenuItem(menu, SWT.PUSH);
		moveDown.setText(Messages.getString("FileListTable.moveDown"));
		moveDown.addSelectionListener(selection);

		new MenuItem(menu, SWT.SEPARATOR);
		removeFile = new MenuItem(menu, SWT.PUSH);
		removeFile.setText(Messages
				.getString("FileListTable.removeFile"));

		removeFile.addSelectionListener(selection);
		
		getTable().addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent event) {
				// Key code 127 is the Delete character (SWT.DEL). The table is refreshed here
				// because removeFile itself does not refresh.
				if(event.keyCode==127){
					removeFile();
					EditableFileList.this.refresh(true);
				}
			}
		});

		/**
		 * モデル情報設定
		 */

		//ドラッグモデルの追加
		
		Transfer[] types = new Transfer[] { FileTransfer.getInstance() };
		// Accepts file lists dropped as move or copy. FileTransfer delivers them to
		// DropMonitor.drop.
		int operations = DND.DROP_MOVE | DND.DROP_COPY;

		DropTarget target2 = new DropTarget(getTable(), operations);
		target2.setTransfer(types);
		target2.addDropListener(new DropMonitor(this));
		getTable().setLinesVisible(true);
	}
	
	public static class DropMonitor extends DropTargetAdapter {

		final EditableFileList list;

		public DropMonitor(EditableFileList list) {
			this.list = list;
		}

		public void dragEnter(DropTargetEvent event) {

		}

		public void dragOver(DropTargetEvent event) {

		}

		public void drop(DropTargetEvent event) {
			// With FileTransfer, event.data is an array of path strings. Each path is offered to
			// the list in order, and each accepted one triggers its own refresh.
			String[] files = (String[]) event.data;
			for (int i = 0; i < files.length; i++) {
				list.addDragAndDropFile(files[i]);
			}
		}

	}
	public void addDragAndDropFile(String path) {
		File file = new File(path);
		if (filenameFilter != null) {
			// The filter gets the parent directory and the bare name, as FilenameFilter expects.
			// Paths it rejects are skipped without notice.
			if (filenameFilter.accept(file.getParentFile(), file.getName())) {
				addFile(file);
			}
		} else {
			addFile(file);
		}
	}
	
	public EditableFileList(Composite parent) {
		super(parent);
		setLabelProvider(new ViewLabelProvider(this));
		setContentProvider(new ViewContentProvider());
	}

	/***************************************
	 * データモデル
	 ***************************************/

	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {

			return fileList.toArray();
		}
	}

	static class ViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		final EditableFileList list;

		ViewLabelProvider(EditableFileList list) {
			this.list = list;
		}

		public String getColumnText(Object obj, int index) {
			// Rows show the full absolute path, and no icon is drawn.
			return ((File) obj).getAbsolutePath();
		}

		public Image getColumnImage(Object obj, int index) {
			return null;
		}

	}

	/**
	 * ファイルの追加
	 * 
	 * @param file
	 *            ファイル
	 */
	protected void addFile(File file) {

		// Duplicates are not checked, so dropping the same file twice gives two rows.
		fileList.add(file);
		this.refresh(true);

	}

	public FilenameFilter getFilenameFilter() {
		return filenameFilter;
	}

	public void setFilenameFilter(FilenameFilter filenameFilter) {
		this.filenameFilter = filenameFilter;
	}

	public File[] getFileList() {
		return (File[]) fileList.toArray(new File[0]);
	}

	public File[] getSelectionFiles() {
		ISelection selection = this.getSelection();
		// Assumes a structured selection of File elements. An empty selection gives an empty
		// array.
		return (File[]) ((IStructuredSelection) selection).toList().toArray(
				new File[0]);
	}
}
