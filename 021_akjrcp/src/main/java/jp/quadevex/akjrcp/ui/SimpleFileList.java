/*
 * A table viewer that lists files by absolute path and is backed by its own fileList rather than
 * by the viewer input. Adding and clearing change fileList and then refresh the table, and the
 * content provider returns fileList on each refresh. popFile takes the first file, queue-style,
 * without refreshing, so the table keeps showing that file until the next refresh.
 * selectFile(File) finds a row by comparing absolute paths in the current list order.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class SimpleFileList extends TableViewer{
    public static Log log = LogFactory.getLog(SimpleFileList.class);
    List fileList = new ArrayList();
    /**
     * Only this constructor turns on grid lines.
     */
    public SimpleFileList(Composite parent, int style) {
        super(parent, style);
        this.setLabelProvider(new ViewLabelProvider(this));
        this.setContentProvider(new ViewContentProvider());
        getTable().setLinesVisible(true);

    }

    public SimpleFileList(Composite parent) {
        super(parent);
        this.setLabelProvider(new ViewLabelProvider(this));
        this.setContentProvider(new ViewContentProvider());
    }

    public void selectFile(int i){
        log.info("select:" + i);
        getTable().setSelection(i);
    }
    /**
     * A null file clears the selection, and a file not in the list leaves the selection as it is.
     * With duplicates, the first matching row is selected.
     */
    public void selectFile(File file){
        if (file == null){
            getTable().setSelection(-1);
            return;
        }
        File[] list = getFileList();
        for (int i = 0; i < list.length; i++){
            if (list[i].getAbsolutePath().equals(file.getAbsolutePath())){
                getTable().setSelection(i);
                return;
            }
        }

    }

    /**
     * Takes files from the front, so they come out in the order they were added; returns null when
     * the list is empty.
     */
    public File popFile() {
        if (fileList.size() > 0) {
            Object obj = (Object) fileList.get(0);
            fileList.remove(obj);
            return (File) obj;
        }
        return null;
    }

    class ViewContentProvider implements IStructuredContentProvider {
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }

        public void dispose() {
        }

        /**
         * Returns fileList whatever the viewer input is.
         */
        public Object[] getElements(Object parent) {
            return fileList.toArray();

        }
    }
    static class ViewLabelProvider extends LabelProvider implements
            ITableLabelProvider {

        final SimpleFileList list;


        ViewLabelProvider(SimpleFileList list) {
            this.list = list;
        }

        public String getColumnText(Object obj, int index) {
            return ((File)obj).getAbsolutePath();

        }

        public Image getColumnImage(Object obj, int index) {
            return null;

        }

    }
    public void removeFiles() {
        // Removing the list's own elements from itself empties it.
        fileList.removeAll(fileList);
        refresh();

    }

    public void addFile(File model) {
        fileList.add(model);
        // refresh(true) also updates the labels of existing rows.
        refresh(true);
    }
    public int countFiles() {
        return fileList.size();
    }

    public File[] getFileList() {
        return (File[])fileList.toArray(new File[]{});
    }


}
