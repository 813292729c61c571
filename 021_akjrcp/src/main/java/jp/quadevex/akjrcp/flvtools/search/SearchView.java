/*
 * View where the user types keywords, keeps a saved list of them, and opens YouTube search results
 * in a browser. The keyword list lives in keyList. Each change is written to the plugin
 * preferences as newline-separated YoutubeSearchKey formats, and createPartControl reads it back
 * from there. Searches build a results URL from the URL-encoded words and the stored sort mode.
 * openURL then opens it in Firefox or in the system's .html program, depending on useFirefox. A
 * preference listener refreshes the table when the Firefox setting changes, so the row icons
 * follow it.
 */
package jp.quadevex.akjrcp.flvtools.search;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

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
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class SearchView extends ViewPart {

	/**
	 * Preference key holding the saved keyword list, one YoutubeSearchKey.toFormat string per
	 * line.
	 */
	public final static String SEARCH_KEYS = "search_view.search_keys";
	
	public static Log log = LogFactory.getLog(SearchView.class);
	
	public static final String ID = SearchView.class.getName();
	TableViewer viewer;
	private Action action1;
	private Action action2;
	private Action doubleClickAction;
	
	/**
	 * Shared source of truth for the table and for the saved preference; every change to it is
	 * followed by viewer.refresh and updateKeywordData.
	 */
	private ArrayList keyList = new ArrayList();
	
	private Button addButton;
	private Button searchButton;
	private Text inputText;
	
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			log.debug(oldInput + "," + newInput);
		}
		public void dispose() {
		}
		public Object[] getElements(Object parent) {
			// The viewer input is ignored; rows always come straight from keyList, so a refresh is
			// enough to show changes to the list.
			return keyList.toArray(new YoutubeSearchKey[0]);
		}
	}
	static class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		final SearchView view;
		
		/**
		 * Created on first need from the .html program's icon data and reused for every row; only
		 * this provider owns it, so dispose frees it here, while the shared FirefoxUtil icons are
		 * left alone.
		 */
		private Image programImage;
		
		ViewLabelProvider(SearchView view) {
			this.view = view;
		}
		public void dispose() {
			if(programImage != null) {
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
		public Image getImage(Object obj) {
			// Every row gets the same icon. Firefox's icon is used when it is enabled and
			// installed. Otherwise the browser's icon is used, or the generic icon when no program
			// is registered for .html or it has no image data.
			if(view.useFirefox()) {
				// Firefox アイコン
				return FirefoxUtil.getFirefoxImage();
			} else {
				// デフォルトアイコン
				Program program = Program.findProgram(".html");
				if(program == null) {
					return FirefoxUtil.getOtherImage();
				}
				log.info(program.getName());
				ImageData imgData = program.getImageData();
				if(imgData == null) {
					return FirefoxUtil.getOtherImage();
				} else {
					if(programImage == null) {
						programImage = new Image(PlatformUI.getWorkbench().getDisplay(), 
								imgData);
					}
					return programImage;
				}
			}
		}
	}
	/**
	 * No compare method is overridden, so the ViewerSorter default orders rows by their label
	 * text, that is YoutubeSearchKey.toString.
	 */
	static class NameSorter extends ViewerSorter {
		final SearchView view;
		
		NameSorter(SearchView view) {
			this.view = view;
		}
	}
	
	/**
	 * Removes the given keys from the list, redraws the table and saves the shorter list. Keys not
	 * in the list are ignored by removeAll.
	 */
	final void remove(List objects) {
		keyList.removeAll(objects);
		YoutubeSearchKey[] keys = (YoutubeSearchKey[])objects.toArray(new YoutubeSearchKey[0]);
		viewer.refresh();
		updateKeywordData();
	}

	private void updateKeywordData() {
		Akj_betasPlugin.getDefault().getPluginPreferences().setValue(SEARCH_KEYS, 
					this.getSearchKeysFormat());
	}

	/**
	 * Each key ends with a newline, so two keys produce "k1\n k2\n" in the same order as the list.
	 * An empty list gives an empty string.
	 */
	private String getSearchKeysFormat() {
		String value = "";
		YoutubeSearchKey[] keys = (YoutubeSearchKey[])keyList.toArray(new YoutubeSearchKey[0]);
		for(int i=0;i<keys.length;i++) {
			value = value + keys[i].toFormat() + "\n";
		}
		return value;
	}

	private void setSearchKeysFormat() {
		// Clearing first keeps a repeat load from doubling the keys.
		keyList.removeAll(keyList);
		
		String value = Akj_betasPlugin.getDefault().getPluginPreferences().getString(SEARCH_KEYS);
		log.debug("value=" + value);
		// A missing or empty preference leaves the list empty rather than making one blank key.
		if(value.equals("")) { return; }
		// String.split drops the trailing empty piece left by the final newline, so each line maps
		// to exactly one key.
		String[] ls = value.split("\n");
		for(int i=0;i<ls.length;i++) {
			YoutubeSearchKey key = new YoutubeSearchKey();
			log.info(ls[i]);
			key.setFormat(ls[i]);
			keyList.add(key);
		}
	}

	/**
	 * Used both by the text field, where Enter fires the default selection, and by the add button;
	 * both paths go to addText.
	 */
	public class TextSubmitListener implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			SearchView.this.addText();
		}
		public void widgetDefaultSelected(SelectionEvent e) {
			SearchView.this.addText();
		}
	}
	
	public void addText() {
		String text = inputText.getText();
		// Empty input is ignored. Otherwise the typed text becomes a key with no label, is saved,
		// and the field is cleared for the next entry.
		if(text.length() > 0) {
			keyList.add(new YoutubeSearchKey(text, null));
			viewer.refresh();
			updateKeywordData();
			inputText.setText("");
		}
	}
	
	/**
	 * Searches the typed text directly, without adding it to the saved list.
	 */
	public class SearchAction implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			String v = inputText.getText();
			SearchView.this.search(v);
			viewer.refresh();
		}
		public void widgetDefaultSelected(SelectionEvent e) {
			
		}
	}
	
	public void widgetSelected(SelectionEvent e) {
		
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
		
	}
	
	public class SettingMonitor implements Preferences.IPropertyChangeListener {

		public void propertyChange(Preferences.PropertyChangeEvent event) {
			log.info(event.getProperty());
			// Only the Firefox setting changes how rows look, so other property changes need no
			// refresh.
			if(event.getProperty().equals(SearchPage.USE_FIREFOX))
				viewer.refresh();
		}
		
	}
	
	public void createPartControl(Composite parent) {
		
		// Registered before the widgets exist, so a setting change is caught from the start of the
		// view's life.
		Akj_betasPlugin.getDefault().getPluginPreferences().addPropertyChangeListener(new SettingMonitor());
		
		// Must run before setInput so the first getElements call already sees the saved keys.
		setSearchKeysFormat();
		
		// Two columns: the text field and the table each span both, and the search and add buttons
		// sit side by side between them.
		GridLayout gridLayout = new GridLayout(2,false);
		
		parent.setLayout(gridLayout);
		
		inputText = new Text(parent, SWT.SINGLE);
		GridData layout1 = new GridData(GridData.FILL_HORIZONTAL);
		layout1.horizontalSpan = 2;
		inputText.setLayoutData(layout1);
		inputText.addSelectionListener(this.new TextSubmitListener());
		
		searchButton = new Button(parent, SWT.NONE);
		searchButton.setText(Messages.getString("search"));
		searchButton.setToolTipText(Messages.getString("search_tooltip"));
		searchButton.addSelectionListener(this.new SearchAction());
		
		addButton = new Button(parent, SWT.NONE);
		addButton.setText(Messages.getString("add"));
		addButton.setToolTipText(Messages.getString("add_tooltip"));
		addButton.addSelectionListener(this.new TextSubmitListener());
		
		viewer = new TableViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.getTable().setToolTipText(Messages.getString("searchtable_tooltip"));
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider(this));
		viewer.setSorter(new NameSorter(this));
		viewer.setInput(getViewSite());
		GridData layout4 = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL | 
				GridData.FILL_BOTH);
		layout4.horizontalSpan = 2;
		viewer.getControl().setLayoutData(layout4);

		
		// Actions must exist before the menus, the toolbar and the double-click hook refer to
		// them.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// Clearing on each show lets fillContextMenu rebuild the menu against the current state
		// each time.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				SearchView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering with the viewer as selection provider lets other plug-ins add items at the
		// "additions" separator.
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

	private void makeActions() {
		action1 = new Action() {
			public void run() {
				removeSelection();
			}
			private void removeSelection() {
				SearchView.this.remove(((IStructuredSelection)viewer.getSelection()).toList());
			}

		};
		action1.setText(Messages.getString("remove_selections"));
		action1.setToolTipText(Messages.getString("remove_selections"));
		action1.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
				getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));
		
		action2 = new Action() {
			public void run() {
				showMessage("Action 2 executed");
			}
		};
		action2.setText("Action 2");
		action2.setToolTipText("Action 2 tooltip");
		action2.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
				getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));
		
		// ダブルクリック
		doubleClickAction = new Action() {
			public void run() {
				ISelection selection = viewer.getSelection();
				// The first element is read only for the debug log; the search words come from the
				// loop below.
				Object obj = ((IStructuredSelection)selection).toArray()[0];
				log.debug(obj.getClass().getName());
				
				String word = "";
				
				Object[] objs = ((IStructuredSelection)selection).toArray();
				// Joins the keywords of all selected rows with single spaces, so selecting "cat"
				// and "dog" searches "cat dog" and finds pages matching both.
				for(int i=0;i<objs.length;i++) {
					if(objs[i] instanceof YoutubeSearchKey) {
						word = word + ((YoutubeSearchKey)objs[i]).getKeyword();
						if(i != objs.length-1) {
							word = word + " ";
						}
					}
				}
				
				search(word);
				viewer.refresh();
			}
		};
	}

	/**
	 * Builds the YouTube results URL and opens it. For example, "cat dog" with the view-count sort
	 * becomes results?search_query=cat+dog&search_sort=video_view_count, because URLEncoder turns
	 * spaces into plus signs.
	 */
	public void search(String key) {
		log.debug("key=" + key);
		try {
			String encoded = URLEncoder.encode(key, "UTF-8");
			log.debug("encoded=" + encoded);
			String baseURL = "http://www.youtube.com/results?search_query=" + encoded;
			// relevance 関連度
			String sort = Akj_betasPlugin.getDefault().getPluginPreferences().getString(SearchPage.MODE_SORT);
			// default は 関連度
			if(!sort.equals(SearchPage.SORT_RELAVANCE)) {
				baseURL = baseURL + "&search_sort=" + sort;
			}
			openURL(baseURL);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the user has enabled Firefox and the executable exists at FirefoxUtil's path.
	 * The row icon and the opening method both follow this value.
	 */
	public boolean useFirefox() {
		if(Akj_betasPlugin.getDefault().getPluginPreferences().
				getBoolean(SearchPage.USE_FIREFOX)) {
			if(FirefoxUtil.isAvailable())
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	
	public void openURL(String url_) {
		if(this.useFirefox()) {
			FirefoxUtil.openURL(url_);
		} else {
			// When no program is registered for .html, nothing is opened and no message is shown.
			Program program = Program.findProgram(".html");
			if(program != null) {
				log.debug(program.getName());
				program.execute(url_);
			}
		}
		
	}
	


	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}
	final void showMessage(String message) {
		MessageDialog.openInformation(viewer.getControl().getShell(),
				"Sample View", message);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
