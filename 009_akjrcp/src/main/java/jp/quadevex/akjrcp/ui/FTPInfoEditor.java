/*
 * Keeps a list of FTP connection entries as one preference value and edits it through a table with
 * New, Edit and Remove buttons. Building the controls creates the list and its table viewer, and
 * doLoad then parses the stored string into that list. Each confirmed button action changes the
 * list, refreshes the viewer and writes the whole list straight back to the preference store
 * through saveStore. doStore and doLoadDefault do nothing, so the store changes only on those
 * button actions. The stored value has one line per entry, each holding six tab-separated fields,
 * so the fields must not contain a tab or a newline.
 */
package jp.quadevex.akjrcp.ui;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.util.FTPInfo;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

/**
 *
 * JFace FieldEditor - Can be managed FTPInfo preference.
 *
 *
 */
public class FTPInfoEditor extends FieldEditor
{

    /**
     * The three buttons are found again by identity in ButtonSelect to decide which action a click
     * means.
     */
    private Button newButton;
    private Button editButton;
    private Button removeButton;
    private TableViewer table;
    /**
     * This exact list object is the viewer input, so changing it and calling refresh is enough to
     * update the table.
     */
    private java.util.List ftpInfoList;
    private Label label;
    private Composite menus;

    /**
     * The JFace FieldEditor constructor builds the controls, so doFillIntoGrid and getTable run
     * here, before doLoad can use ftpInfoList and table.
     */
    public FTPInfoEditor(String key, String description, Composite parent) {
        super(key, description, parent);
    }

    /**
     * Left empty, so the column spans set in doFillIntoGrid stay as they are even if the page
     * later changes its column count.
     */
    @Override
    protected void adjustForNumColumns(int numColumns) {
    }

    /**
     * Creates the list and viewer only once, so later calls return the same table. doLoad would
     * throw NullPointerException if this had not run first.
     */
    private Table getTable(Composite parent) {
        if (table == null) {
            ftpInfoList = new ArrayList();
            table = new TableViewer(parent);
            table.setLabelProvider(new ViewLabelProvider());
            table.setContentProvider(new ViewContentProvider());
            table.setInput(ftpInfoList);
        }
        return table.getTable();
    }

    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns) {
        Label label = getLabel(parent);
        GridData ld = new GridData();
        ld.horizontalSpan = numColumns;
        label.setLayoutData(ld);

        Table table = getTable(parent);
        GridData gd = new GridData(GridData.FILL_BOTH);

        // One column is kept free for the button composite. With numColumns 2, the label spans 2
        // columns, the table 1 and the buttons 1.
        gd.horizontalSpan = numColumns - 1;
        gd.minimumHeight = 100;
        table.setLayoutData(gd);

        Composite menus = getMenus(parent);
        menus.setLayoutData(new GridData());
    }

    private Label getLabel(Composite parent) {
        if (label == null) {
            label = new Label(parent, SWT.NONE);
            label.setText(getLabelText());
        }
        return label;
    }

    private Composite getMenus(Composite parent) {

        if (menus == null) {
            menus = new Composite(parent, SWT.NONE);
            menus.setLayout(new GridLayout());
            newButton=createButton(menus,jp.quadevex.akjrcp.akj_betas.Messages.getString("ftpInfo.new"));
            editButton=createButton(menus, jp.quadevex.akjrcp.akj_betas.Messages.getString("ftpInfo.edit"));
            removeButton=createButton(menus, jp.quadevex.akjrcp.akj_betas.Messages.getString("ftpInfo.remove"));
        }
        return menus;
    }

    public Button createButton(Composite p,String label) {

        Button bt = new Button(p, SWT.NONE);
        bt.setText(label);
        bt.addSelectionListener(new ButtonSelect());
        bt.setLayoutData(new GridData());
        return bt;
    }
    
    /**
     * One instance is attached to each button and picks the action by comparing e.widget with the
     * button fields.
     */
    public class ButtonSelect implements SelectionListener{
            public void widgetSelected(SelectionEvent e) {
                if (e.widget == newButton) {
                    // Only an OK result adds the entry; any other return code leaves both the list
                    // and the store as they were.
                    FTPInfoDialog dialog = new FTPInfoDialog(getPage().getShell());
                    int bt = dialog.open();
                    if (bt == IDialogConstants.OK_ID) {
                        FTPInfo info = dialog.getFtpInfo();
                        ftpInfoList.add(info);
                        table.refresh();
                        saveStore();
                    }
                } else if (e.widget == editButton) {
                    // SWT returns -1 when no row is selected. The row index matches the list index
                    // because the content provider returns the list in order and no sorter is set.
                    int index = table.getTable().getSelectionIndex();
                    if (index < 0) {
                        return;
                    }
                    FTPInfo info=(FTPInfo)ftpInfoList.get(index);
                    FTPInfoDialog dialog = new FTPInfoDialog(getPage().getShell());
                    dialog.setFtpInfo(info);
                    int bt = dialog.open();
                    if (bt == IDialogConstants.OK_ID) {
                        // The existing list element is updated in place, so its position in the
                        // table does not change.
                        info.copyValue(dialog.getFtpInfo());
                        table.refresh();
                        saveStore();
                    }
                } else if (e.widget==removeButton) {
                    int index = table.getTable().getSelectionIndex();
                    if (index < 0) {
                        return;
                    }
                    // List.remove(Object) removes the first element equal to the selected one,
                    // which is the selected row unless an earlier entry compares equal to it.
                    ftpInfoList.remove(ftpInfoList.get(index));
                    table.refresh();
                    saveStore();
                } else if (e.widget == table.getTable()) {
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        }


    /**
     * An empty string gives an empty array. Each line gives one entry, and because split drops
     * trailing empty strings, a value ending in "\n" as written by saveStore gives no extra blank
     * entry.
     */
    public static FTPInfo[] toFTPInfos(String lines){
        if(lines.length()==0)return new FTPInfo[0];
        String[] line=lines.split("\n");
        FTPInfo[] infos=new FTPInfo[line.length];
        for(int i=0;i<infos.length;i++){
            infos[i]=toFTPInfo(line[i]);
        }
        return infos;
    }
    private String toStoreString(FTPInfo info){
        String str="";
        str+=info.getName()+"\t";
        str+=info.getHost()+"\t";
        str+=info.getUser()+"\t";
        str+=info.getPassword()+"\t";
        str+=info.getDir()+"\t";
        str+=info.getPort();
        return str;
    }
    /**
     * Fields are assigned by position. Since split drops trailing empty strings, "a\tb\t\t\t\t"
     * yields only name and host, and the other fields keep whatever FTPInfo starts with.
     */
    private static FTPInfo toFTPInfo(String text){
        FTPInfo info=new FTPInfo();
        String[] values=text.split("\t");
        for(int i=0;i<values.length;i++){
            if(i==0){
                info.setName(values[i]);
            }else if(i==1){
                info.setHost(values[i]);
            }else if(i==2){
                info.setUser(values[i]);
            }else if(i==3){
                info.setPassword(values[i]);
            }else if(i==4){
                info.setDir(values[i]);
            }else if(i==5 && values[i].length()>0){
                // An empty or non-numeric port is ignored, so the entry keeps its existing port
                // value instead of failing the whole load.
                try{info.setPort(Integer.parseInt(values[i]));}catch(Exception e){}
            }
        }
        return info;
    }

    @Override
    protected void doLoad() {
        // JFace preference stores return an empty string for a missing key, which toFTPInfos turns
        // into no entries.
        FTPInfo[] infos=toFTPInfos(getPreferenceStore().getString(getPreferenceName()));
        for(int i=0;i<infos.length;i++){
            ftpInfoList.add(infos[i]);
        }
        table.refresh();
    }

    @Override
    protected void doLoadDefault() {
    }

    /**
     * Marks the value as no longer the default, then rewrites every entry, each followed by "\n",
     * as the complete preference string.
     */
    private void saveStore(){
        setPresentsDefaultValue(false);
        StringBuffer buffer = new StringBuffer();
        FTPInfo[] infos=(FTPInfo[])ftpInfoList.toArray(new FTPInfo[0]);
        for(int i=0;i<infos.length;i++){
            buffer.append(toStoreString(infos[i])+"\n");
        }
        getPreferenceStore().setValue(getPreferenceName(), buffer.toString());
    }
    @Override
    protected void doStore() {
    }

    @Override
    public int getNumberOfControls() {
        // Two controls share a row, the table and the button column. The label sits on its own row
        // above them.
        return 2;
    }



    class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {

        @Override
        public String getColumnText(Object obj, int index) {
            // Every column index gets the same text, the whole entry label.
            return ((FTPInfo) obj).toLabel();
        }

        @Override
        public Image getColumnImage(Object obj, int index) {

            return null;
        }

    }

    class ViewContentProvider implements IStructuredContentProvider {

        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }

        public void dispose() {
        }

        public Object[] getElements(Object parent) {
            // Expects the viewer input to be a List and returns its elements in list order.
            return ((List) parent).toArray();
        }
    }
}
