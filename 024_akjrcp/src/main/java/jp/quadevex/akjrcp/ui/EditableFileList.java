/*
 * A JFace table of files that the user fills by drag and drop or a file dialog, then reorders or
 * trims through a context menu or the Delete key. The rows come from the fileList field, which the
 * content provider returns in order and the label provider shows as absolute paths. Drops and
 * dialog picks both pass through addDragAndDropFile, which applies the optional FilenameFilter
 * before addFile appends the file. Each change to the list notifies registered
 * IPropertyChangeListeners, with an ACTION_* string as the event property, so callers can re-read
 * getFileList. Only the two-argument constructor builds the menu, the key handler and the drop
 * target.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 追加削除並び替え可能なTableViewer.<br>
 * ただし、これは単一選択のみの処理とする。<br>
 */
public class EditableFileList extends TableViewer{
    /** log */
    public static Log log = LogFactory.getLog(EditableFileList.class);

    /** ファイルリスト */
    protected ArrayList fileList = new ArrayList();
    
    /** リスト最上部移動メニュー */
    private MenuItem moveTop;
    /** リスト最下部移動メニュー */
    private MenuItem moveBottom;
    /** リスト上移動メニュー */
    private MenuItem moveUp;
    /** リスト下移動メニュー */
    private MenuItem moveDown;
    /** リスト削除メニュー */
    private MenuItem removeFile;
    
    /**
     * リストが変化したことを通知するためのリスナ.
     */
    private List<IPropertyChangeListener> propertyChangeListeners = new ArrayList<IPropertyChangeListener>();
    
    /** ファイルを受け入れるフィルター */
    protected FilenameFilter filenameFilter;

    /** ファイル追加メニュー */
    private MenuItem addfile;

	/**
	 * リリストがへ追加されたことを表す定数.
	 * 定義済み（const)
	 */
    public static final String ACTION_ADD = "add";
	/**
	 * リリストから削除されたことを表す定数.
	 * 定義済み（const)
	 */
    public static final String ACTION_REMOVE = "remove";
	/**
	 * リスト内でのファイル移動があったことを表す定数.
	 * 定義済み（const)
	 */
    public static final String ACTION_MOVE = "move";

	/**
	 * リスナ を登録する.
	 * @param listener 登録するリスナ
	 * @category ListenerManagerMethod
	 */
    public void addPropertyChangeListener(IPropertyChangeListener listener){
        // Listeners are kept and called in registration order; adding the same listener twice
        // makes it receive every event twice.
        propertyChangeListeners.add(listener);
    }

	/**
	 * リスナ を削除する.
	 * @param listener 削除するリスナ
	 * @category ListenerManagerMethod
	 */
    public void removePropertyChangeListener(IPropertyChangeListener listener){
        // Removes only the first registration equal to listener, so a listener added twice stays
        // registered once.
        propertyChangeListeners.remove(listener);
    }
    
	/**
	 * メニューが選択されたときの処理【AdaptersはUI】
	 * 
	 * 定義済み（UI)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public class MenuSelection implements SelectionListener{
		/**
		 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		public void widgetSelected(SelectionEvent e){
		    // Dispatch compares the event source by identity with the MenuItem fields set in the
		    // constructor.
		    if(e.getSource() == addfile){
		        openFile();
		    }else if (e.getSource() == moveTop){	
				moveTop();
			}else if (e.getSource() == moveBottom){	
				moveBottom();
			}else if (e.getSource() == moveUp){	
				moveUp();
			}else if (e.getSource() == moveDown){	
				moveDown();
			}else if (e.getSource() == removeFile){	
				removeFile();
			}
			// Runs after every item, because the move and remove methods change only fileList and
			// do not refresh; without it the table would show the old order.
			refresh(true);
		}

        /**
         * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
         */
        public void widgetDefaultSelected(SelectionEvent e)
        {
            
        }
	}
	
	/**
	 * 選択されている項目を削除する. 
	 * @category ModifyData
	 */
	public void removeFile(){
		log.info("remove");
		// An empty selection yields an empty array, so nothing is removed and no event fires.
		File[] files = getSelectionFiles();
		for(int i = 0 ; i < files.length ; i++){
			// List.remove(Object) matches by File.equals, that is by path, and drops only the
			// first equal entry, so a path added twice keeps one copy.
			fileList.remove(files[i]);
		}
		// Listeners get one ACTION_REMOVE per call, however many files were removed.
		if(files.length > 0){
			firePropertyChanged(ACTION_REMOVE);
		}
	}
	/**
	 * 選択されている項目を上に移動する.
	 * @category ModifyData
	 *
	 */
	public void moveUp(){
		File[] files = getSelectionFiles();
		// Moves act only when exactly one row is selected; zero or several selected rows leave the
		// list and the listeners untouched.
		if(files.length == 1){
			// The index is taken before removal, and after removal the item belongs at index-1,
			// clamped to 0 so the first entry stays first. Example: [a,b,c] with c selected gives
			// index 2, list [a,b], insert at 1, result [a,c,b].
			int index = fileList.indexOf(files[0]);
			fileList.remove(files[0]);
			fileList.add(Math.max(0, index -1), files[0]);
			firePropertyChanged(ACTION_MOVE);
		}
		
	}
	/**
	 * 選択されている項目を下に移動する.
	 * @category ModifyData
	 */
	public void moveDown(){
		File[] files = getSelectionFiles();
		if(files.length == 1){
			int index = fileList.indexOf(files[0]);
			fileList.remove(files[0]);
			// After removal the list is one shorter, so index+1 is one step past the old place;
			// min against the new size keeps the last entry last. Example: [a,b,c] with a selected
			// gives index 0, list [b,c], insert at 1, result [b,a,c]; with c selected, index 2,
			// list [a,b], min(2,3)=2 appends it again.
			fileList.add(Math.min(fileList.size(), index +1), files[0]);
			firePropertyChanged(ACTION_MOVE);
		}
	}
	
	/**
	 * 選択されている項目を一番上に移動する.
	 * @category ModifyData
	 */
	public void moveTop(){
		File[] files = getSelectionFiles();
		if(files.length == 1){
			// The entry is removed first so it is not duplicated when it is reinserted at the
			// head.
			fileList.remove(files[0]);
			fileList.add(0, files[0]);
			firePropertyChanged(ACTION_MOVE);
		}
	}
	/**
	 * Same single-selection rule as moveTop, but the removed entry is appended at the end and
	 * ACTION_MOVE fires.
	 */
	public void moveBottom(){
		File[] files = getSelectionFiles();
		if(files.length == 1){
			fileList.remove(files[0]);
			fileList.add(files[0]);
			firePropertyChanged(ACTION_MOVE);
		}
	}
	
	/**
	 * コンストラクタ.<br>
	 * @param parent 親
	 * @param style スタイル
	 */
    public EditableFileList(Composite parent, int style)
	{
		super(parent, style);

		setLabelProvider(new ViewLabelProvider());
		setContentProvider(new ViewContentProvider());

		MenuSelection selection = new MenuSelection();
		// The menu is created on the table and attached to it as its context menu; items appear in
		// the order they are created below.
		Menu menu = new Menu(getTable());
		getTable().setMenu(menu);
		
		addfile = new MenuItem(menu, SWT.PUSH);
		addfile.setText(Messages.getString("FileListTable.addfile"));
		addfile.addSelectionListener(selection);

		new MenuItem(menu, SWT.SEPARATOR);
		
		moveTop = new MenuItem(menu, SWT.PUSH);
		moveTop.setText(Messages.getString("FileListTable.moveTop"));
		moveTop.addSelectionListener(selection);
		moveBottom = new MenuItem(menu, SWT.PUSH);
		moveBottom.setText(Messages.getString("FileListTable.moveBottom"));
		moveBottom.addSelectionListener(selection);
		moveUp = new MenuItem(menu, SWT.PUSH);
		moveUp.setText(Messages.getString("FileListTable.moveUp"));
		moveUp.addSelectionListener(selection);
		moveDown = new MenuItem(menu, SWT.PUSH);
		moveDown.setText(Messages.getString("FileListTable.moveDown"));
		moveDown.addSelectionListener(selection);
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		removeFile = new MenuItem(menu, SWT.PUSH);
		removeFile.setText(Messages.getString("FileListTable.removeFile"));
		removeFile.addSelectionListener(selection);
		
		// Delete acts on key release and refreshes here, because removeFile does not refresh.
		getTable().addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent event){
				if(event.keyCode == SWT.DEL){
					removeFile();
					refresh(true);
				}
			}
		});
		
		//ドロップされたファイルのパスを受け取る 
		Transfer[] types = new Transfer[] { FileTransfer.getInstance() }; 
		//対応する操作を設定する   ＤＲＯＰ＿ＣＯＰＹ，または，ＭＯＶＥ 
		int operations = DND.DROP_COPY| DND.DROP_MOVE; 
		// Accepting both copy and move lets drops through from sources that offer either
		// operation; the handler only reads the paths.
		DropTarget target = new DropTarget(getTable(), operations); 
		// FileTransfer delivers the dropped items as a String[] of paths, which DropMonitor.drop
		// casts event.data to.
		target.setTransfer(types); 
		target.addDropListener(new DropMonitor()); 
		
		getTable().setLinesVisible(true);
	}
	
	/**
	 * ドライアンドドロップで、ファイルの入力を受け付けます.
	 * @category UIAdapters
	 */
	public class DropMonitor extends DropTargetAdapter{ 
		/**
		 * @see org.eclipse.swt.dnd.DropTargetListener#dragEnter(org.eclipse.swt.dnd.DropTargetEvent)
		 */
		public void dragEnter(DropTargetEvent event){ 
	     //アイテムがグループ上に置かれた 
           }
		/**
		 * @see org.eclipse.swt.dnd.DropTargetListener#dragOver(org.eclipse.swt.dnd.DropTargetEvent)
		 */  
		public void dragOver(DropTargetEvent event){ 
	     //アイテムがグループ上を移動中  
		}
		/*
		 *（非Javadoc）
		 * @see org.eclipse.swt.dnd.DropTargetListener#drop(org.eclipse.swt.dnd.DropTargetEvent)
		 */  
		public void drop(DropTargetEvent event){ 
			// Each dropped path goes through the filter check, and each accepted file triggers its
			// own ACTION_ADD and refresh.
			String files[] = (String[]) event.data; 
			for(int i = 0 ; i < files.length ; i++){ 
				addDragAndDropFile(files[i]);
			} 
		} 
	} 
	/**
	 * ドラッグアンドドロップでファイルを受け入れる処理.<br>
	 * フィルター合致している場合のみ入力を受け付けます.
	 * @param fileName ファイル名
	 * @category UISupport
	 */
    public void addDragAndDropFile(String fileName){
		File file = new File(fileName);
		if(filenameFilter != null){
			// The filter gets the parent directory and the bare name, as FilenameFilter expects; a
			// path with no parent passes null as the directory, and rejected files are dropped
			// silently.
			if(filenameFilter.accept(file.getParentFile(), file.getName())){
				addFile(file);
			}
		}else{
			// With no filter every path is accepted, directories included.
			addFile(file);
		}
	}
    /**
     * コンストラクタ.<br>
     * @param parent 親
     */
    public EditableFileList(Composite parent)
	{
		// Sets only the providers, with no context menu, Delete key handling or drop target, so
		// the list changes only through the public methods or subclasses.
		super(parent);
		
		setLabelProvider(new ViewLabelProvider());
		setContentProvider(new ViewContentProvider());
	}
	/**
	 * ファイルを選択します.<br>
	 * @category UIAdapters
	 */
	public void openFile(){
		FileDialog dialog = new FileDialog(getTable().getShell(), SWT.OPEN | SWT.MULTI);
		// SWT.MULTI allows several files; open() returns null when the user cancels, and then
		// nothing is added.
		String path = dialog.open();
		
		if(path != null){
			// getFileNames gives bare names only, so each is joined with getFilterPath, the chosen
			// directory, to rebuild the full path.
			String[] names = dialog.getFileNames();
			for(int i = 0 ; i < names.length ; i++){
				// Going through addDragAndDropFile applies the same filter as drops, and each
				// accepted file fires its own ACTION_ADD.
				addDragAndDropFile(new File(dialog.getFilterPath(), names[i]).getPath());
			}
		}
	}
	
	/*
	 * ①ビューの内容作成 ViewContentProvider 
	 */

	class ViewContentProvider implements IStructuredContentProvider {
		/**
		 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(Viewer, Object, Object)
		 */
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		/**
		 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
		 */
		public void dispose() {
		}
		/**
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(Object)
		 */
		public Object[] getElements(Object parent) {
			// The viewer input is ignored; rows always mirror fileList in its current order,
			// returned as a fresh array.
			return fileList.toArray();
		}
	}
	
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(Object, int)
		 */
		public String getColumnText(Object obj, int index) {
			// Every column shows the absolute path; the column index is not used.
			return ((File)obj).getAbsolutePath();
		}
		/**
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(Object, int)
		 */
		public Image getColumnImage(Object obj, int index) {
			return null;
		}
	}
	

	/**
	 * ファイルをリストへ追加する.<br>
	 * 通知処理をするので、一連の処理の最後で一度のみ実行すること
	 * @param file 追加するファイル
	 * @category ModifyData
	 */
	protected void addFile(File file){
		// No duplicate check, so adding a path already present creates a second row.
		fileList.add(file);
		
		// Listeners are told before the table refreshes, so getFileList already includes the file
		// when they are notified, though the display does not yet show it.
		firePropertyChanged(ACTION_ADD);
		//内部でファイルの追加時の処理
		refresh(true);
	}

	/**
	 * リスナに変化を通知します.
	 * @param action 変化を示す定数。以下に定義。
	 * ACTION_ADD 
	 * ACTION_MOVE
	 * ACTION_REMOVE
	 * @category NotifyAdapterMethod 
	 */
	public void firePropertyChanged(String action)
	{
		// The action string is the event's property name and both the old and new values are null,
		// so listeners must read getFileList to see the result.
		PropertyChangeEvent event = new PropertyChangeEvent(this, action, null, null);
		 // Iterating over a copy lets a listener add or remove listeners inside propertyChange
		 // without disturbing this loop; such changes apply from the next event.
		 IPropertyChangeListener[] listenres =  propertyChangeListeners.toArray(new IPropertyChangeListener[propertyChangeListeners.size()]);
		 for(int i = 0 ; i < listenres.length ; i++){
			 listenres[i].propertyChange(event);
		 }

	}
	
    /**
	 * フィルタを取得する.<br>.
	 * @return フィルター
	 * @category ModifyData 
	 */
	public FilenameFilter getFilenameFilter()
	{
		return filenameFilter;
	}

    /**
	 * フィルタを設定する.<br>.
	 * @param filenameFilter フィルター
	 * @category ModifyData 
	 */
	public void setFilenameFilter(FilenameFilter filenameFilter)
	{
		this.filenameFilter = filenameFilter;
	}
	
    /**
     * リストを取得する. 
     * @return リスト
     */
    public File[] getFileList()
	{
		// Returns a new array, so callers may change it without touching fileList; the File
		// objects themselves are shared.
		return (File[])fileList.toArray(new File[0]);
	}
    
    /**
     * 選択しているファイルを取得する. 
     * @return 選択しているファイル
     */
    public File[] getSelectionFiles(){
    	ISelection selection = getSelection();
    	// The elements are the File objects held in fileList, so remove and indexOf can find them
    	// there again; an empty selection gives an empty array.
    	return (File[])((IStructuredSelection)selection).toList().toArray(new File[0]);
    }

}
