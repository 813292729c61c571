/*
 * A JFace table of EditableListData items that can be reordered or trimmed through a context menu
 * or the Delete key, and driven from code by index or by value. Rows come from dataList, which the
 * content provider returns in order and the label provider shows through each item's getLabel. No
 * change notifications are sent; callers read state through getDatas, countDatas,
 * getSelectionDatas or popData. removeAll, addData and popData refresh the table themselves, while
 * removeSelection and the move methods leave refreshing to the menu and key handlers that call
 * them.
 */
package jp.quadevex.akjrcp.ui;

import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 追加削除並び替え可能なTableViewer.<br>
 * ただし、これは単一選択のみの処理とする。<br>
 */
public class EditableList extends TableViewer{
	
    /** log */
    public static Log log = LogFactory.getLog(EditableList.class);

    /** データリスト */
    protected List<EditableListData> dataList = new ArrayList<EditableListData>();
    
    /** リスト最上部移動メニュー */
    private MenuItem moveTop;
    /** リスト最下部移動メニュー */
    private MenuItem moveBottom;
    /** リスト上移動メニュー */
    private MenuItem moveUp;
    /** リスト下移動メニュー */
    private MenuItem moveDown;
    /** リスト削除メニュー */
    private MenuItem removeData;

    /** ファイル追加メニュー */
    private MenuItem addfile;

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
			if(e.getSource() == addfile){
				//追加メニューでは何もしない
			}else if (e.getSource() == moveTop){	
				moveTop();
			}else if (e.getSource() == moveBottom){	
				moveBottom();
			}else if (e.getSource() == moveUp){	
				moveUp();
			}else if (e.getSource() == moveDown){	
				moveDown();
			}else if (e.getSource() == removeData){	
				removeSelection();
			}
			// The move and remove methods change only dataList, so this refresh is what updates
			// the rows.
			refresh(true);
		}

        /**
         * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
         */
        public void widgetDefaultSelected(SelectionEvent e)
        {
            
        }
	}
	
	public void removeAll(){
		// Clears in place, so the list set as viewer input stays the same object.
		dataList.clear();
		refresh(true);
	}

	/**
	 * 選択されている項目を削除する. 
	 * @category ModifyData
	 */
	public void removeSelection(){
		log.info("remove");
		// An empty selection gives an empty array and changes nothing; each selected item removes
		// the first element equal to it.
		EditableListData[] files = getSelectionDatas();
		for(int i = 0 ; i < files.length ; i++){
			dataList.remove(files[i]);
		}
	}
	/**
	 * 選択されている項目を上に移動する.
	 * @category ModifyData
	 *
	 */
	public void moveUp(){
		EditableListData[] files = getSelectionDatas();
		// Only a single selected row moves, with the same index arithmetic as the file list:
		// [a,b,c] with b selected becomes [b,a,c] on moveUp and [a,c,b] on moveDown.
		if(files.length == 1){
			int index = dataList.indexOf(files[0]);
			dataList.remove(files[0]);
			dataList.add(Math.max(0, index -1), files[0]);
		}
		
	}
	/**
	 * 選択されている項目を下に移動する.
	 * @category ModifyData
	 */
	public void moveDown(){
		EditableListData[] files = getSelectionDatas();
		if(files.length == 1){
			int index = dataList.indexOf(files[0]);
			dataList.remove(files[0]);
			// The size here is taken after removal, so the last item is reinserted at the end and
			// stays last.
			dataList.add(Math.min(dataList.size(), index +1), files[0]);
		}
	}
	
	/**
	 * 選択されている項目を一番上に移動する.
	 * @category ModifyData
	 */
	public void moveTop(){
		EditableListData[] files = getSelectionDatas();
		if(files.length == 1){
			dataList.remove(files[0]);
			dataList.add(0, files[0]);
		}
	}
	/**
	 * Removes the single selected item from its place and appends it at the end.
	 */
	public void moveBottom(){
		EditableListData[] files = getSelectionDatas();
		if(files.length == 1){
			dataList.remove(files[0]);
			dataList.add(files[0]);
		}
	}

	
	/**
	 * コンストラクタ.<br>
	 * @param parent 親
	 * @param style スタイル
	 */
    public EditableList(Composite parent, int style)
	{
		super(parent, style);

		setLabelProvider(new ViewLabelProvider());
		setContentProvider(new ViewContentProvider());

		MenuSelection selection = new MenuSelection();
		Menu menu = new Menu(getTable());
		getTable().setMenu(menu);
		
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

		removeData = new MenuItem(menu, SWT.PUSH);
		removeData.setText(Messages.getString("EditableList.remove"));
		removeData.addSelectionListener(selection);


		// Delete acts on key release, removing the selection and refreshing, since removeSelection
		// does not refresh.
		getTable().addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent event){
				if(event.keyCode == SWT.DEL){
					removeSelection();
					refresh(true);
				}
			}
		});
		
		getTable().setLinesVisible(true);
		// The input is the data list itself, though getElements reads dataList directly and
		// ignores its argument.
		setInput(dataList);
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
			log.info("getElement");
			// Returns a fresh array in list order, so table row i is dataList element i unless a
			// sorter or filter is added to the viewer; selectData relies on that.
			return dataList.toArray();
		}
	}
	
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(Object, int)
		 */
		public String getColumnText(Object obj, int index) {
			log.info("getColumnText:"+obj);
			// Every column shows getLabel; the column index is unused.
			return ((EditableListData)obj).getLabel();
		}
		/**
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(Object, int)
		 */
		public Image getColumnImage(Object obj, int index) {
			return null;
		}
	}
	

	/**
	 * データをリストへ追加する.<br>
	 * @param data 追加するデータ
	 * @category ModifyData
	 */
	protected void addData(EditableListData data){
		// No duplicate check and no notification; the refresh shows the new last row.
		dataList.add(data);
		refresh(true);
	}


    
    /**
     * リストを取得する. 
     * @return リスト
     */
    public EditableListData[] getDatas()
	{
		// A fresh array sized to the list; the items themselves are shared with dataList.
		return (EditableListData[])dataList.toArray(new EditableListData[dataList.size()]);
	}
    
    /**
     * 選択しているデータを取得する. 
     * @return 選択しているデータ
     */
    public EditableListData[] getSelectionDatas(){
    	ISelection selection = getSelection();
    	// The selected elements are the same objects held in dataList, so they can be removed or
    	// located with equals.
    	return (EditableListData[])((IStructuredSelection)selection).toList().toArray(new EditableListData[0]);
    }
    
    public void selectData(int index){
	    log.info("select:"+index);
		// Table.setSelection(int) clears the current selection first and ignores an out-of-range
		// index, so a bad index leaves nothing selected.
		getTable().setSelection(index);
	}
    /**
     * Overloads resolve by static type: an argument typed EditableListData, or a null literal,
     * goes to the overload below, so this one serves other types.
     */
    public void selectData(Object object){
    	if (object == null){
        	// -1 is out of range, so the table ends with no selection.
        	getTable().setSelection(-1);
        	return;
        }
        EditableListData[] list = getDatas();
        for(int i = 0 ; i < list.length ; i++){
    		// Compares getValue with equals and selects the first match; with no match the
    		// selection is left as it was.
    		if(list[i].getValue().equals(object)){
    			getTable().setSelection(i);
    			return;
    		}
    	}
	} 
    public void selectData(EditableListData data){
    	if (data == null){
    		getTable().setSelection(-1);
    		return;
    	}
        EditableListData[] list = getDatas();
        for(int i = 0 ; i < list.length ; i++){
    		// Matches the item itself by equals rather than by its value; with no match the
    		// selection is unchanged.
    		if(list[i].equals(data)){
    			getTable().setSelection(i);
    			return;
    		}
    	}
	}

    /**
     * データの数を参照します 
     * @return 格納データの数
     */
    public int countDatas(){
		return dataList.size();
	}

    /**
     * 先頭データを取り出します 
     * @return 先頭データです。データがなかったらnullです。
     */
    public EditableListData popData(){
		// Takes from index 0, so repeated calls drain the list in display order, and the refresh
		// removes the row from the table.
		if(dataList.size() > 0){
			Object obj = dataList.get(0);
			dataList.remove(obj);
			refresh(true);
			return (EditableListData)obj;
		}else{
			return null;
		}
	}

}
