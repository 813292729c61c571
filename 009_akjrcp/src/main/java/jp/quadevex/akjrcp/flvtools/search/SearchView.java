/*
 * Keeps an editable list of YouTube search keywords in an Eclipse view and turns a chosen keyword
 * into a YouTube results URL, which it hands to the open YoutubeViewer view. keyList is the single
 * store: the table reads it through ViewContentProvider, and every change is written back to the
 * plugin preferences. On creation, the list is reloaded from those preferences before the widgets
 * are built. Keywords come from the text field, the add button, or a CSV import, and they can be
 * exported again. Removal goes through a shared action, and a double-click searches the selected
 * rows. A preference listener is registered in createPartControl and removed in dispose, and it
 * repaints the row icons when the browser setting changes.
 */
package jp.quadevex.akjrcp.flvtools.search;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.youtube.YoutubeViewer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * <p>
 * YoutubeSearchKeyのリストを管理し、キーワード追加や検索実行＋結果表示等の制御を行います。
 * </p>
 * 
 */
public class SearchView extends ViewPart {

    /**
     * Preference key whose value is every key's toFormat() string, each ended by a newline.
     */
    public static final String SEARCH_KEYS = "search_view.search_keys";

    public static Log log = LogFactory.getLog(SearchView.class);

    /**
	 * The ID of the view.
	 */
    public static final String ID = SearchView.class.getName();

    private TableViewer viewer;
    private Action action1;
    private Action action2;
    private Action doubleClickAction;

    /**
     * Raw list of YoutubeSearchKey in insertion order. The table, preference persistence, import,
     * export and the duplicate check all share it. The table shows it sorted, but export writes it
     * in this order.
     */
    private ArrayList keyList = new ArrayList();

    private Button addButton;
    private Button searchButton;
    private SettingMonitor settingMonitor;

    private Text inputText;

    /**
	 * 検索キーを削除してデータを更新し、表示を更新します。
	 * 
	 * @param list
	 *            削除対象の検索キーのリスト
	 */
    private void remove(List list) {
        // The list is persisted only after the refresh, so the table and the stored preference end
        // up matching.
        keyList.removeAll(list);
        YoutubeSearchKey[] keys = (YoutubeSearchKey[]) list.toArray(new YoutubeSearchKey[0]);
        viewer.refresh();
        updateKeywordData();
    }

    /**
	 * プリファレンス情報を更新します。
	 */
    private void updateKeywordData() {
        Akj_betasPlugin.getDefault().getPluginPreferences().setValue(SEARCH_KEYS,
                getSearchKeysFormat());
    }

    /**
     * Serializes keyList into one preference string. For example, keys formatting as "a" and "b"
     * give "a\nb\n".
     */
    private String getSearchKeysFormat() {
        String value = "";

        YoutubeSearchKey[] keys = (YoutubeSearchKey[]) keyList.toArray(new YoutubeSearchKey[0]);

        for (int i = 0; i < keys.length; i++) {

            value += keys[i].toFormat() + "\n";
        }
        return value;
    }

    /**
     * Replaces keyList with the keys parsed from preferences. It must run before the viewer is
     * given its input, or the first display would be empty.
     */
    private void setSearchKeysFormat() {
        // Removing a list's own elements from itself clears it, so keys are not doubled when the
        // view is recreated.
        keyList.removeAll(keyList);
        // プリファレンス情報から再読み込み
        String value = Akj_betasPlugin.getDefault().getPluginPreferences().getString(SEARCH_KEYS);
        log.debug("value=" + value);

        // An empty preference means no keys were ever stored. Returning here avoids parsing a
        // blank key from split.
        if (value.equals("")) {
            return;
        } else {
            // String.split drops trailing empty strings, so the final newline written by
            // getSearchKeysFormat does not yield an extra empty key: "a\nb\n" becomes ["a", "b"].
            String[] values = value.split("\n");

            for (int i = 0; i < values.length; i++) {
                YoutubeSearchKey key = new YoutubeSearchKey();
                log.info(values[i]);
                key.setFormat(values[i]);
                keyList.add(key);
            }
        }
    }

    /**
     * Ignores the viewer input and always serves the current keyList, so a refresh() is enough to
     * show changes to the list.
     */
    class ViewContentProvider implements IStructuredContentProvider {
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
            log.debug(oldInput + "," + newInput);
        }

        public void dispose() {
        }

        public Object[] getElements(Object parent) {

            // Builds a new array on every call, so the viewer never holds the live list.
            return keyList.toArray(new YoutubeSearchKey[0]);

        }
    }

    /**
     * Each column shows the same text and icon. The text comes from LabelProvider.getText, which
     * uses the element's toString().
     */
    class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
        /**
         * Cached system browser icon. It is created lazily in getImage and owned by this provider,
         * which frees it in dispose.
         */
        private Image programImage;

        public void dispose() {
            if (programImage != null) {
                programImage.dispose();
                programImage = null;
            }
            super.dispose();
        }

        public String getColumnText(Object obj, int index) {
            return getText(obj);
        }

        public Image getColumnImage(Object obj, int index) {
            return getImage(obj);
        }

        /**
         * Every row gets the same icon: Firefox's when useFirefox() holds, else the system .html
         * handler's, else a fallback. In that middle case one Image is built and reused.
         */
        public Image getImage(Object obj) {

            if (useFirefox()) {
                return FirefoxUtil.getFirefoxImage();
            } else {
                Program program = Program.findProgram(".html");
                if (program == null) {
                    return FirefoxUtil.getOtherImage();
                }
                log.info(program.getName());
                ImageData data = program.getImageData();
                if (data == null) {
                    return FirefoxUtil.getOtherImage();
                } else {
                    if (programImage == null) {
                        programImage = new Image(PlatformUI.getWorkbench().getDisplay(), program
                                .getImageData());
                    }
                    return programImage;
                }

            }

        }
    }

    /**
     * With no overrides, the default ViewerSorter orders rows by their label text, so the table
     * order can differ from keyList.
     */
    class NameSorter extends ViewerSorter {
    }

    /**
     * Export button handler; only a real click triggers the export.
     */
    public class KeywordExportListener implements SelectionListener {
        public void widgetSelected(SelectionEvent e) {
            exportText();
        }

        public void widgetDefaultSelected(SelectionEvent e) {
        }
    }

    /**
     * Writes every keyword, one per line with CRLF endings, to a user-chosen file. A keyword list
     * "cat", "dog" gives "cat\r\ndog\r\n".
     */
    public void exportText() {
        FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);

        dialog.setFilterExtensions(new String[] { "*.csv" });

        String path = dialog.open();
        if (path != null) {
            File file = new File(path);
            // An existing file is replaced only if FileOverwriteControler approves; on refusal
            // nothing is written.
            if (file.exists()) {
                FileOverwriteControler foc = new FileOverwriteControler(getSite().getShell(), 1);
                boolean res = foc.canOverwrite(file);
                if (res == false) {
                    return;
                }
            }
            try {

                String text = "";

                int s = keyList.size();
                for (int i = 0; i < s; i++) {
                    YoutubeSearchKey ys = (YoutubeSearchKey) keyList.get(i);
                    text += ys.getKeyword() + "\r\n";

                }

                // Uses the Commons IO overload without a charset, so the platform default encoding
                // applies. I/O errors are only printed, and the user gets no message.
                FileUtils.writeStringToFile(new File(path), text);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Import button handler; only a real click triggers the import.
     */
    public class KeywordInmportListener implements SelectionListener {
        public void widgetSelected(SelectionEvent e) {
            importText();
        }

        public void widgetDefaultSelected(SelectionEvent e) {
        }
    }

    /**
     * Reads a file with one keyword per line and adds each new non-empty keyword to the list. The
     * search keys it creates carry a null second argument.
     */
    public void importText() {
        FileDialog dialog = new FileDialog(getSite().getShell(), SWT.OPEN);

        dialog.setFilterExtensions(new String[] { "*.csv" });

        String path = dialog.open();
        if (path != null) {
            String text;
            try {
                // Reads with the platform default encoding, matching the export.
                text = IOUtils.toString(new FileInputStream(new File(path)));
                // Removing CR first lets files with CRLF or LF endings split identically on LF.
                text = StringUtils.replace(text, "\r", "");
                String[] values = text.split("\n");
                for (int i = 0; i < values.length; i++) {
                    if (values[i].length() > 0) {
                        // Lines equal to a keyword already present, including one added earlier
                        // from the same file, are skipped.
                        if (isAlreadyExistKeyword(values[i]) == false) {
                            keyList.add(new YoutubeSearchKey(values[i], null));
                            // The table is refreshed and the preferences rewritten for each added
                            // line, not once per file.
                            viewer.refresh();
                            updateKeywordData();
                        }
                    }
                }

            } catch (FileNotFoundException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }



    }

    /**
     * Used both for Enter in the text field (default selection) and for the add button (plain
     * selection), so both paths add and search.
     */
    public class TextSubmitListener implements SelectionListener {
        public void widgetSelected(SelectionEvent e) {
            addText();
        }

        public void widgetDefaultSelected(SelectionEvent e) {
            addText();
        }
    }

    /**
     * Adds the typed text as a new key, searches it, persists the list, and then clears the field.
     * Empty input does nothing.
     */
    public void addText() {
        String value = inputText.getText();
        if (value.length() > 0) {

            keyList.add(new YoutubeSearchKey(value, null));
            viewer.refresh();
            search(value);
            updateKeywordData();
            inputText.setText("");
        }
    }

    /**
     * The search button searches the typed text without adding it to the list or clearing the
     * field.
     */
    public class SearchAction implements SelectionListener {
        public void widgetSelected(SelectionEvent e) {
            String value = inputText.getText();
            search(value);
            viewer.refresh();
        }

        public void widgetDefaultSelected(SelectionEvent e) {
        }
    }


    /**
     * Only a change to the "search.use_firefox" preference matters here. Refreshing makes getImage
     * run again, so every row switches its icon.
     */
    public class SettingMonitor implements Preferences.IPropertyChangeListener {

        public void propertyChange(Preferences.PropertyChangeEvent event) {
            log.info(event.getProperty());
            if (event.getProperty().equals("search.use_firefox")) {
                viewer.refresh();
            }

        }

    }

    /**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
    public void createPartControl(Composite parent) {

        // Registered on the plugin preferences, so dispose must remove it or it would outlive the
        // view.
        settingMonitor = new SettingMonitor();
        Akj_betasPlugin.getDefault().getPluginPreferences().addPropertyChangeListener(
                settingMonitor);

        // プリファレンス情報から再読み込み
        setSearchKeysFormat();

        GridLayout layout = new GridLayout(2, false);

        parent.setLayout(layout);

        inputText = new Text(parent, SWT.SINGLE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 4;
        inputText.setLayoutData(gd);

        inputText.addSelectionListener(new TextSubmitListener());

        searchButton = new Button(parent, SWT.NONE);
        searchButton.setText(Messages.getString("search"));
        searchButton.setToolTipText(Messages.getString("search_tooltip"));
        searchButton.addSelectionListener(new SearchAction());
        addButton = new Button(parent, SWT.NONE);
        addButton.setText(Messages.getString("add"));
        addButton.setToolTipText(Messages.getString("add_tooltip"));
        addButton.addSelectionListener(new TextSubmitListener());

        // SWT.MULTI allows several rows to be selected, which the remove and double-click actions
        // rely on.
        viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.getTable().setToolTipText(Messages.getString("searchtable_tooltip"));
        viewer.setContentProvider(new ViewContentProvider());
        viewer.setLabelProvider(new ViewLabelProvider());
        viewer.setSorter(new NameSorter());
        // The input object is ignored by ViewContentProvider, but setting it starts the first
        // fetch of elements.
        viewer.setInput(getViewSite());
        GridData viewerLD = new GridData(GridData.FILL_BOTH);
        viewerLD.horizontalSpan = 2;
        viewer.getControl().setLayoutData(viewerLD);


        Button importButton = new Button(parent, SWT.NONE);
        importButton.setText(Messages.getString("search.import"));
        importButton.addSelectionListener(new KeywordInmportListener());
        Button exportButton = new Button(parent, SWT.NONE);
        exportButton.setText(Messages.getString("search.export"));
        exportButton.addSelectionListener(new KeywordExportListener());

        // The actions must exist before the menus and the double-click listener refer to them.
        makeActions();
        hookContextMenu();
        hookDoubleClickAction();
        contributeToActionBars();
    }

    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The context menu is emptied and refilled by fillContextMenu each time it opens.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                SearchView.this.fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
        // Registering the menu lets other plug-ins add entries at the "additions" separator.
        getSite().registerContextMenu(menuMgr, viewer);
    }

    private void contributeToActionBars() {
        IActionBars bars = getViewSite().getActionBars();
        fillLocalPullDown(bars.getMenuManager());
        fillLocalToolBar(bars.getToolBarManager());
    }

    private void fillLocalPullDown(IMenuManager manager) {
        manager.add(action1);
        manager.add(new Separator());

    }

    private void fillContextMenu(IMenuManager manager) {
        manager.add(action1);

        // Other plug-ins can contribute there actions here
        manager.add(new Separator("additions"));
    }

    private void fillLocalToolBar(IToolBarManager manager) {
        manager.add(action1);

    }

    /**
     * Matches by exact, case-sensitive keyword text and scans the whole list.
     */
    private boolean isAlreadyExistKeyword(String keyword) {

        for (int i = 0; i < keyList.size(); i++) {
            YoutubeSearchKey key = (YoutubeSearchKey) keyList.get(i);
            if (key.getKeyword().equals(keyword)) {
                return true;
            }
        }

        return false;

    }

    private void makeActions() {
        // Removes every selected row. The same action appears in the view's pull-down menu, its
        // toolbar and the table's context menu.
        action1 = new Action() {
            public void run() {
                removeSelection();
            }

            private void removeSelection() {
                SearchView.this.remove(((IStructuredSelection) viewer.getSelection()).toList());
            }
        };
        action1.setText(Messages.getString("remove_selections"));
        action1.setToolTipText(Messages.getString("remove_selections"));
        action1.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
                ISharedImages.IMG_OBJS_INFO_TSK));

        action2 = new Action() {
            public void run() {
                showMessage("Action 2 executed");
            }
        };
        action2.setText("Action 2");
        action2.setToolTipText("Action 2 tooltip");
        action2.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
                ISharedImages.IMG_OBJS_INFO_TSK));
        // Joins the keywords of all selected rows with single spaces and runs one search.
        // Selecting "cat" and "dog" searches "cat dog".
        doubleClickAction = new Action() {
            public void run() {
                ISelection selection = viewer.getSelection();
                Object obj = ((IStructuredSelection) selection).toArray()[0];
                log.debug(obj.getClass().getName());
                String word = "";
                Object[] objs = ((IStructuredSelection) selection).toArray();
                for (int i = 0; i < objs.length; i++) {
                    if (objs[i] instanceof YoutubeSearchKey) {
                        word += ((YoutubeSearchKey) objs[i]).getKeyword();
                        if (i != (objs.length - 1)) {
                            word += " ";
                        }
                    }
                }

                SearchView.this.search(word);
                viewer.refresh();
            }
        };
    }

    /**
     * Builds a YouTube results URL. URLEncoder turns "cat dog" into "cat+dog", and a sort mode
     * other than "relevance" is appended as search_sort.
     */
    public void search(String key) {
        log.debug("key=" + key);
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            String encoded = (URLEncoder.encode(key, "UTF-8"));
            log.debug("encoded=" + encoded);


            String baserUrl = "http://www.youtube.com/results?search_query=" + encoded;

            String sort = Akj_betasPlugin.getDefault().getPluginPreferences().getString(
                    "search.search_mode");
            if (!sort.equals("relevance")) {
                baserUrl += "&search_sort=" + sort;
            }
            openURL(baserUrl);
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
    }

    /**
     * True only when the preference is on and FirefoxUtil reports Firefox as available. Otherwise
     * the system .html handler's icon is used.
     */
    public boolean useFirefox() {
        if (Akj_betasPlugin.getDefault().getPluginPreferences().getBoolean(
                "search.use_firefox")) {
            if (FirefoxUtil.isAvailable()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The URL is shown only if the YoutubeViewer view is open in the active page; otherwise it is
     * silently dropped.
     */
    public void openURL(String url) {
        YoutubeViewer viewer = (YoutubeViewer) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getActivePage().findView(YoutubeViewer.ID);
        if (viewer != null) {
            viewer.openURL(url);
        }
    }

    private void hookDoubleClickAction() {
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                doubleClickAction.run();
            }
        });
    }

    private void showMessage(String message) {
        MessageDialog.openInformation(viewer.getControl().getShell(), "Sample View", message);
    }

    /**
	 * Passing the focus request to the viewer's control.
	 */
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    /**
     * Unregisters the preference listener added in createPartControl.
     */
    public void dispose() {
        Akj_betasPlugin.getDefault().getPluginPreferences().removePropertyChangeListener(
                settingMonitor);
        super.dispose();
    }

    public void widgetSelected(SelectionEvent e) {

    }

    public void widgetDefaultSelected(SelectionEvent e) {

    }
}
