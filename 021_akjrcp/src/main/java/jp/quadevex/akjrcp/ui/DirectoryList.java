/*
 * Shows the entries of one directory in a JFace table, one row per File, with its name and a
 * folder or file icon. The caller sets a base directory and, if wanted, a filename filter.
 * updateDirectory then rebuilds fileList from the file system, and the inner content provider
 * hands that list to the viewer on each refresh. A refresh must follow the rebuild for the table
 * to change, and openDirectory does both steps in that order.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class DirectoryList extends TableViewer {
	public static Log log = LogFactory.getLog(DirectoryList.class);

	
	
	/**
	 * thisファイルリスト
	 */
	protected ArrayList fileList=new ArrayList();
	/**
	 * ファイル名のフィルタ
	 */
	protected FilenameFilter filenameFilter;
	
	protected File baseDirectory;
	
	/**
	 * Created once when the class loads and shared by every instance, on the default display.
	 */
	protected static Image fileImage;
	protected static Image folderImage;
	static{
		fileImage=new Image(Display.getDefault(),
						DirectoryList.class.getClassLoader().getResourceAsStream(
								"jp/quadevex/akjrcp/resource/file.png"));
		folderImage=new Image(Display.getDefault(),
						DirectoryList.class.getClassLoader().getResourceAsStream(
								"jp/quadevex/akjrcp/resource/folder.png"));
	}
	
	public DirectoryList(Composite parent, int style) {
		super(parent, style);
		setLabelProvider(new ViewLabelProvider(this));
		setContentProvider(new ViewContentProvider());
	}
	public DirectoryList(Composite parent) {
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
			
			// Ignores the viewer input and returns the current contents of fileList, so the table
			// shows whatever updateDirectory or addFile last put there.
			return fileList.toArray();
		}
	}
    static class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
    	final DirectoryList list;
    	ViewLabelProvider(DirectoryList list){
    		this.list=list;
    	}
    	
		public String getColumnText(Object obj, int index) {
			// Only the last path component is shown, whatever the column index.
			return ((File)obj).getName();
		}
		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}
		
		public Image getImage(Object obj) {
		    File file=(File)obj;
		    // Decided on each call from the live file system, so an entry deleted since the
		    // listing is not a directory and gets the file icon.
		    if(file.isDirectory()){
		    	return folderImage;
		    }else{
		    	return fileImage;
		    }
		   
		}
    }
    
    /***************************************
	 * ディレクトリを開く
	 ***************************************/
    public void updateDirectory(){
        
    	//リストの消去
    	fileList.removeAll(fileList);
    	
    	//ディレクトリをリストにつめる
    	String[] list=null;
    	// baseDirectory must be set beforehand. With a filter, only the names it accepts for
    	// baseDirectory are listed.
    	if(filenameFilter!=null){
    		list=baseDirectory.list(filenameFilter);
    	}else{
    		list=baseDirectory.list();
    	}
    	// File.list returns null when the path is not a readable directory, and the null check
    	// then leaves fileList empty instead of failing. The table is not refreshed here.
    	for(int i=0;list!=null&&i<list.length;i++){
    	    addFile(new File(baseDirectory,list[i]));
    	}
    }
    
    public void openDirectory(String name){
    	// The base directory is set, the list is rebuilt from it, and then refresh makes the
    	// viewer ask the content provider for the new elements. For a folder holding a.txt and
    	// sub, this shows two rows, with sub getting the folder icon.
    	setBaseDirectory(new File(name));
    	updateDirectory();
    	this.refresh();
    }
   
    /**
     * ファイルの削除
     * @param name ファイル名
     */
    protected void removeFile(String name){
        // Matching relies on File.equals, so the name is resolved against the current
        // baseDirectory. A name that is not in the list removes nothing, and the table is not
        // refreshed.
        File file=new File(baseDirectory,name);
    	fileList.remove(file);
    }
    /**
     * 文字列リストにある判定
     * @param base　文字列配列
     * @param string　判定用文字
     * @return　あるときtrue
     */
    protected boolean isExist(String[] base,String string){
    	for(int i=0;i<base.length;i++){
    		if(base[i].equals(string)){
    			return true;
    		}
    	}
    	return false;
    }
    /**
     * ファイルの追加
     * @param file ファイル
     */
    protected void addFile(File file){
    	log.info("add:"+file.getAbsolutePath());
    	fileList.add(file);
    }
    
    
	public File getBaseDirectory() {
		return baseDirectory;
	}
	public void setBaseDirectory(File baseDirectory) {
		this.baseDirectory = baseDirectory;
	}
	public FilenameFilter getFilenameFilter() {
		return filenameFilter;
	}
	public void setFilenameFilter(FilenameFilter filenameFilter) {
		this.filenameFilter = filenameFilter;
	}
	public File[] getFileList(){
       return (File[])fileList.toArray(new File[0]);
	}
	public File[] getSelectionFiles(){
		// Assumes a structured selection of File elements, as the content provider supplies. An
		// empty selection yields an empty array.
		ISelection selection=this.getSelection();
		return (File[])
			((IStructuredSelection)selection).toList().toArray(new File[0]);
	}
}
