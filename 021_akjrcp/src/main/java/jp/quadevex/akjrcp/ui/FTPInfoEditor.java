/*
 * A preference field editor that shows a list of FTPInfo entries in a table beside New, Edit and
 * Remove buttons, and keeps the whole list as one preference string. doFillIntoGrid builds the
 * label, then the table viewer (which also creates the backing list), then the button column.
 * doLoad fills that list, so it depends on getTable having run first. Each button handler changes
 * the shared list, refreshes the viewer and at once rewrites the store through saveStore, while
 * doStore does nothing. Entries are stored one per line with tab-separated fields, and toFTPInfos
 * parses that text back.
 */
package jp.quadevex.akjrcp.ui;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.util.FTPInfo;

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

public class FTPInfoEditor extends FieldEditor{

    private Button newButton;
    private Button editButton;
    private Button removeButton;
    private TableViewer table;
    /**
     * Backing list shared by the viewer (as its input), the button handler and saveStore; it stays
     * null until getTable first runs.
     */
    private List ftpInfoList;
    private Label label;
    private Composite menus;

    public FTPInfoEditor(String name, String labelText, Composite parent) {
        super(name, labelText, parent);
    }

    protected void adjustForNumColumns(int numColumns) {
        System.out.println("adjust:" + numColumns);

    }

    /**
     * Creates the viewer and its list only on the first call; later calls ignore parent and return
     * the same table.
     */
    private Table getTable(Composite parent){
        if (table == null){
            ftpInfoList = new ArrayList();
            table = new TableViewer(parent);
            table.setLabelProvider(new ViewLabelProvider(this));
            table.setContentProvider(new ViewContentProvider());
            table.setInput(ftpInfoList);
        }
        return table.getTable();

    }

    /**
     * Spans the label across all columns, then gives the table every column but the last, which
     * holds the button composite.
     */
    protected void doFillIntoGrid(Composite parent, int numColumns) {
        Label l = getLabel(parent);
        GridData ld = new GridData();
        ld.horizontalSpan = numColumns;
        l.setLayoutData(ld);
        Table ft = getTable(parent);
        GridData gd = new GridData(GridData.FILL_BOTH);
        System.out.println("col:" + numColumns);
        // For example, numColumns 2 gives the table a span of 1 and leaves one cell for the
        // buttons.
        gd.horizontalSpan = numColumns - 1;
        gd.minimumHeight = 100;
        ft.setLayoutData(gd);
        Composite p = getMenus(parent);
        p.setLayoutData(new GridData());

    }

    private Label getLabel(Composite p) {
        if (label == null){
            label = new Label(p,SWT.NONE);
            label.setText(getLabelText());
        }
        return label;
    }

    /**
     * Builds the three buttons once, stacked in a one-column grid; each gets its own ButtonSelect,
     * which dispatches on the event widget.
     */
    private Composite getMenus(Composite p){
        if (menus == null){
            menus = new Composite(p,SWT.NONE);
            menus.setLayout(new GridLayout());
            newButton = createButton(menus,Messages.getString("ftpInfo.new"));
            editButton = createButton(menus,Messages.getString("ftpInfo.edit"));
            removeButton = createButton(menus,Messages.getString("ftpInfo.remove"));
        }
        return menus;
    }

    public Button createButton(Composite p,String label){
        Button bt = new Button(p,SWT.NONE);
        bt.setText(label);
        bt.addSelectionListener(new ButtonSelect());
        bt.setLayoutData(new GridData());
        return bt;
    }

    /**
     * New appends the dialog's result, Edit copies the dialog's values into the selected entry,
     * and Remove deletes the selected entry; each then refreshes and saves. With no row selected,
     * the index is -1 and Edit and Remove return early.
     */
    public class ButtonSelect implements SelectionListener {

        public void widgetSelected(SelectionEvent e) {
            if (e.widget == newButton) {
                FTPInfoDialog dialog = new FTPInfoDialog(getPage().getShell());
                int bt = dialog.open();
                System.out.println(bt);
                // Only a return of 0 adds the entry; any other code leaves the list unchanged.
                if (bt == 0) {
                    FTPInfo info = dialog.getFtpInfo();
                    ftpInfoList.add(info);
                    table.refresh();
                    saveStore();
                }
            } else if (e.widget == editButton) {
                int index = table.getTable().getSelectionIndex();
                if (index < 0) {
                    return;
                }
                // The row index is used directly as a list index because the content provider
                // returns the list in its own order.
                FTPInfo info = (FTPInfo) ftpInfoList.get(index);
                FTPInfoDialog dialog = new FTPInfoDialog(getPage().getShell());
                dialog.setFtpInfo(info);
                int bt = dialog.open();
                System.out.println(bt);
                if (bt == 0) {
                    // Copies the values into the existing object, so the list keeps the same
                    // instance and only its fields change.
                    info.copyValue(dialog.getFtpInfo());
                    table.refresh();
                    saveStore();
                }
            } else if (e.widget == removeButton) {
                int index = table.getTable().getSelectionIndex();
                if (index < 0) {
                    return;
                }
                ftpInfoList.remove(ftpInfoList.get(index));
                table.refresh();
                saveStore();
            } else if (e.widget == table.getTable()){
            }

        }

        public void widgetDefaultSelected(SelectionEvent e) {
            ;

        }

    }

    /**
     * Returns one entry per line, and empty text gives an empty array. String.split drops trailing
     * empty strings, so the newline that saveStore writes after the last entry adds no extra
     * entry: "a\tb\n" gives one FTPInfo.
     */
    public static FTPInfo[] toFTPInfos(String text) {

        if (text.length() == 0){
            return new FTPInfo[0];
        }
        String[] line = text.split("\n");
        FTPInfo[] infos = new FTPInfo[line.length];
        for (int i = 0; i < infos.length;i++){
            infos[i] = toFTPInfo(line[i]);
        }
        return infos;
    }

    /**
     * Fixed field order: name, host, user, password, dir, port. toFTPInfo reads the fields back by
     * these same positions, so the format relies on no field holding a tab or a newline.
     */
    private String toStoreString(FTPInfo info){
        String str = "";
        str += info.getName()+ "\t";
        str += info.getHost()+ "\t";
        str += info.getUser()+ "\t";
        str += info.getPassword()+ "\t";
        str += info.getDir()+ "\t";
        str += info.getPort();
        return str;
    }

    /**
     * Fills fields by position. Missing trailing fields keep FTPInfo's own defaults, and fields
     * past the sixth are ignored. Because split drops trailing empty strings, an empty port at the
     * end never reaches the i == 5 branch.
     */
    private static FTPInfo toFTPInfo(String values)
    {
        FTPInfo ftp = new FTPInfo();
        String[] split = values.split("\t");
        for (int i = 0; i < split.length;i++){
            if (i == 0){
                ftp.setName(split[i]);
            }else if ( i == 1){
                ftp.setHost(split[i]);
            }else if ( i == 2){
                ftp.setUser(split[i]);
            }else if ( i == 3){
                ftp.setPassword(split[i]);
            }else if ( i == 4){
                ftp.setDir(split[i]);
            }
            else if (i == 5){
                // An empty or non-numeric port is skipped, leaving the port as FTPInfo had it.
                if (split[i].length()>0){
                    try {
                        ftp.setPort(Integer.parseInt(split[i]));
                    } catch (Exception e) {
                        ;
                    }
                }
            }

        }
        return ftp;

    }

    /**
     * (非 Javadoc)
     *
     * @see org.eclipse.jface.preference.FieldEditor#doLoad()
     */

    protected void doLoad() {
        // Appends to the list that getTable created, so doFillIntoGrid must have run before this.
        FTPInfo[] infos = toFTPInfos(getPreferenceStore().getString(getPreferenceName()));
        for (int i =0; i < infos.length; i++){
            ftpInfoList.add(infos[i]);
        }
        table.refresh();
    }

    protected void doLoadDefault() {

    }

    private void saveStore(){
        // Marks the editor as no longer showing the default, then rebuilds the whole string from
        // the current list, ending each entry with a newline.
        setPresentsDefaultValue(false);
        StringBuffer buffer = new StringBuffer();
        FTPInfo[] infos = (FTPInfo[]) ftpInfoList.toArray(new FTPInfo[]{});
        for (int i = 0 ; i < infos.length; i++){
            buffer.append(this.toStoreString(infos[i]) + "\n");
        }
        getPreferenceStore().setValue(getPreferenceName(),buffer.toString());
    }

    protected void doStore() {
    }


    public int getNumberOfControls() {
        // Asks the page for two grid columns: one for the table and one for the buttons.
        return 2;
    }

    class ViewContentProvider implements IStructuredContentProvider {
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }

        public void dispose() {
        }

        public Object[] getElements(Object parent) {
            // The viewer input is the list itself, so the elements are an array of its entries in
            // list order.
            return ((List) parent).toArray();

        }
    }

    static class ViewLabelProvider extends LabelProvider implements
            ITableLabelProvider {
        final FTPInfoEditor editor;
        ViewLabelProvider(FTPInfoEditor editor) {
            this.editor = editor;
        }

        public String getColumnText(Object obj, int index) {
            // Every column gets the same text, taken from FTPInfo's own label.
            return ((FTPInfo)obj).toLabel();
        }

        public Image getColumnImage(Object obj, int index) {
            return null;

        }

    }



}
