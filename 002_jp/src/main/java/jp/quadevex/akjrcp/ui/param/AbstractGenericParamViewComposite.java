/*
 * Shows the saved parameter sets in a table and loads the selected set's map into a
 * GenericParametersOptionList editor, where the user changes values. The editor's modified flag
 * enables the Save button. New, Save, Edit and the Delete pop-up item change the table's list and
 * write the whole list back to the store as one string. PreferenceStoreMonitor then reloads the
 * table whenever that key changes. The selected row index is stored too, and restored when the
 * controls are built. Subclasses supply the default set and can hook in through selectionChanged
 * and filterSaveParameters.
 */
package jp.quadevex.akjrcp.ui.param;

import java.util.List;
import java.util.Map;

import jp.quadevex.akjrcp.ui.GenericParameters;
import jp.quadevex.akjrcp.ui.GenericParametersEditorDialog;
import jp.quadevex.akjrcp.ui.GenericParametersEventListener;
import jp.quadevex.akjrcp.ui.GenericParametersFieldEditor;
import jp.quadevex.akjrcp.ui.GenericParametersOptionList;
import jp.quadevex.akjrcp.ui.GenericParametersSaveDialog;
import jp.quadevex.akjrcp.ui.GenericParametersTableViewer;
import jp.quadevex.akjrcp.ui.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;

/**
 * Panel that lists saved parameter sets, which live as one string in a preference store under
 * "<preferenceKey>.settings_data", and feeds the selected set to an editor. Call
 * setPreferenceStore before createControls: without a store the table starts empty.
 */
public abstract class AbstractGenericParamViewComposite extends Composite {
	public static Log log = LogFactory
			.getLog(AbstractGenericParamViewComposite.class);

	/**
	 * Supplies the set that loads into the editor when no row is selected, and the template for
	 * New. tableSelectionChanged dereferences the result, so it must not return null.
	 */
	public abstract GenericParameters makeDefaultGenericParameters();

	protected GenericParametersTableViewer tableViewer;

	protected GenericParametersOptionList editor;
	protected Button saveSetting;
	protected Button newSetting;
	private Button editSetting;
	

	private String preferenceKey;
	/**
	 * Both suffixes are appended to preferenceKey after a dot, so a key "foo" stores its list
	 * under "foo.settings_data".
	 */
	public static final String SELECTION_INDEX="settings_selection_index";
    public static final String SETTINGS="settings_data";
	  
    private IPreferenceStore preferenceStore;
    
    /**
     * Forwards table selection events to tableSelectionChanged, except while rightClicked is set.
     */
    public class SelectChanged implements ISelectionChangedListener{

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			if(!rightClicked){
				tableSelectionChanged();
			}
		}
		
	}
	
   
	/**
	 * With no selection (index -1) this falls back to the first row, so it returns null only when
	 * the table is empty, e.g. index 0 with a count of 0.
	 */
	public GenericParameters getSelectionItem() {
		int index = tableViewer.getTable().getSelectionIndex();
		if (index == -1) {
			index = 0;
		}
		if (index >= 0
				&& index < tableViewer.getTable().getItemCount()) {
			GenericParameters param;
			param = (GenericParameters) tableViewer.getTable()
					.getItem(index).getData();
			return param;
		} else {
			log.warn("index outbound:" + index);
		}
		return null;
	}

	/**
	 * Selects the first row whose name equals the string and leaves the selection as it is when
	 * none matches. Table.setSelection does not notify selection listeners, so the editor is not
	 * reloaded here.
	 */
	public void setSelectionItem(String string) {
		log.info("selectItem:" + string);
		int size = tableViewer.getTable().getItemCount();
		for (int i = 0; i < size; i++) {
			GenericParameters naviParam = (GenericParameters) tableViewer
					.getTable().getItem(i).getData();
			if (naviParam.getName().equals(string)) {
				log.info("call select change:" + string);
				tableViewer.getTable().setSelection(i);
				return;
			}
		}
	}

	/**
	 * Loads the selected row's map, or the default set's map, into the editor. Save is disabled
	 * because the editor now matches a stored set.
	 */
	public void tableSelectionChanged() {
		saveSetting.setEnabled(false);
		GenericParameters defaultParam;
		int selection=tableViewer.getTable().getSelectionIndex();
		if (selection >= 0) {
			log.info("table item changed:" + selection);
			defaultParam = (GenericParameters) tableViewer.getTable()
					.getItem(tableViewer
							.getTable().getSelectionIndex()).getData();
		} else {
			defaultParam = makeDefaultGenericParameters();
		}
		if(defaultParam==null){
			log.warn("maybe makeDefault broken");
		}
		Map map=defaultParam.getParameters(); 
		
		editor.setParameters(map);
		// Disabled again after setParameters, so that a modified notification raised while the map
		// is loading does not leave Save enabled.
		saveSetting.setEnabled(false);
		selectionChanged();
	}
	
	/** Called after the table selection has been applied to the editor; does nothing by default. */
	public void selectionChanged(){
		
	}
	 
	/**
	 * Builds the new set from makeDefaultGenericParameters, not from the editor's current values.
	 * It takes only the name and comment from the dialog, appends the set as the last row and
	 * persists the list.
	 */
	public class GenericNew implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			GenericParametersEditorDialog dialog = new GenericParametersEditorDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getShell());
			int result = dialog.open();
			if (result == IDialogConstants.OK_ID) {
				GenericParameters newed=makeDefaultGenericParameters();
				
				newed.setName(dialog.getName());
				newed.setComment(dialog.getComment());
				tableViewer.getGenericParameters().add(
						newed);
				tableViewer.refresh();
				doSave();
				// Selecting the row programmatically fires no selection event, so
				// tableSelectionChanged is called by hand to load the new set into the editor.
				tableViewer.getTable().setSelection(
						tableViewer.getTable()
								.getItemCount() - 1);
				tableSelectionChanged();
			} else {
				log.info(result);
			}
		}
	}

	/**
	 * Renames the selected set and replaces its values with the editor's current map, not the
	 * stored one, in a 480 by 480 dialog. The table index is used against the list, so table order
	 * must match list order.
	 */
	public class GenericEdit implements SelectionListener {
		int dialogWidth=480;
		int dialogHeight=480;
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			int index = tableViewer.getTable()
					.getSelectionIndex();
			if (index == -1) {
				return;
			}
			GenericParameters setting = (GenericParameters) tableViewer
					.getGenericParameters().get(index);
			log.trace(GenericParameters.mapToCsv(editor.getParameters()));
		
			GenericParametersEditorDialog dialog = new GenericParametersEditorDialog(
					PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell());
			dialog.setName(setting.getName());
			dialog.setComment(setting.getComment());
			final Map newMap=editor.getParameters();
			dialog.setParameters(newMap);
			dialog.setDialogWidth(dialogWidth);
			dialog.setDialogHeight(dialogHeight);
			int result=dialog.open();
			if (result == IDialogConstants.OK_ID) {
				// Recorded so that updateSettingTable, which runs when doSave's write reaches
				// PreferenceStoreMonitor, reselects this same row after reloading.
				lastSelection=index;
				log.warn("maybe dont work");
				filterSaveParameters(newMap);
				setting.setParameters(newMap);
				setting.setName(dialog.getName());
				setting.setComment(dialog.getComment());
				doSave();
			} else {
				log.info(result);
			}
		}

	}

	/**
	 * Serialises every set in table order and writes it under "<key>.settings_data"; without a
	 * store nothing is written, as in GenericSave.
	 */
	protected void doSave() {
		GenericParameters[] infos = (GenericParameters[]) tableViewer
				.getGenericParameters().toArray(
						new GenericParameters[0]);
		String newValue = GenericParametersFieldEditor
				.toStoreString(infos);
		if(getPreferenceStore()!=null){
			getPreferenceStore().setValue(
				getPreferenceKey() + "." + "settings_data",
				newValue);
		}
	}
	/**
	 * For a selected set, the dialog proposes a copied name and its comment; with nothing selected
	 * it proposes a localized default name. After OK the editor's map is either written over the
	 * selected set or appended as a new set, then the list is persisted and reselected.
	 */
	public class GenericSave  implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			 GenericParameters parameter = tableViewer.getCurrentSelection();
			GenericParametersSaveDialog dialog = new GenericParametersSaveDialog(
					PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell());
			String oldName = null;
			if (parameter == null) {
				dialog.setName(jp.quadevex.akjrcp.akj_betas.Messages
						.getString("dropsomething.newsetting"));
				
			} else {
				oldName=parameter.getName();
				String newName=tableViewer.copiedName(parameter);
				dialog.setName(newName);
				dialog.setComment(parameter.getComment());
				
			}
			int ret=dialog.open();
			if (ret == IDialogConstants.OK_ID) {
				int selection;
			    log.info("Save:"+dialog.isSaveOverwrite());
					Map<String,String> newMap=editor.getParameters();
					filterSaveParameters(newMap);
					// Overwriting needs both the dialog's overwrite choice and a selected set. The
					// set keeps its old name, so a name typed in the dialog is used only for a new
					// set.
					if(dialog.isSaveOverwrite() && parameter!=null){
						parameter.setParameters(newMap);
						parameter.setName(oldName);
						parameter.setComment(dialog.getComment());
						selection=tableViewer.getTable().getSelectionIndex();
						
					}else{
						GenericParameters newParam=new GenericParameters(newMap);
						newParam.setName(dialog.getName());
						newParam.setComment(dialog.getComment());

						tableViewer.getGenericParameters().add(newParam );
						tableViewer.refresh();
						selection=tableViewer.getTable().getItemCount()-1;
					}
					GenericParameters [] infos=(GenericParameters[]) tableViewer.getGenericParameters().toArray(new GenericParameters[0]);
					String newValue=GenericParametersFieldEditor.toStoreString(infos);
					log.info("saved:"+getPreferenceKey() + "." + "settings_data"+","+newValue);
					if(getPreferenceStore()!=null){
						getPreferenceStore().setValue(getPreferenceKey() + "." + "settings_data", newValue);	
					}
					// Reselecting and reloading the editor disables Save, since the stored set now
					// matches the editor.
					tableViewer.getTable().setSelection(selection);
					tableSelectionChanged();

				}
		}
	}

	/**
	 * Hook that receives the editor's map before Edit or Save stores it. By default it leaves the
	 * map unchanged; an override can change or remove entries in place.
	 */
	protected void filterSaveParameters(Map<String, String> map) {
		 
	}

	/**
	 * Persists the selected row index. It is registered only at the end of createControls, after
	 * the stored index has been restored.
	 */
	public class StoreSelect implements ISelectionChangedListener{

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			log.trace("selection Index Changed:"+getPreferenceKey() + "." + SELECTION_INDEX);
			if(getPreferenceStore()!=null){
				getPreferenceStore().setValue(getPreferenceKey() + "." + SELECTION_INDEX,
			tableViewer.getTable().getSelectionIndex());
			}
		}
		 
	 }

	/**
	 * Only the key is kept here; the store and widgets come later through setPreferenceStore and
	 * createControls.
	 */
	public AbstractGenericParamViewComposite(Composite parent, int style,String key) {
		super(parent,style);

		this.preferenceKey=key;
	}
	/**
	 * Selects the first item equal to the given text; with no match the combo's selection stays as
	 * it was.
	 */
	public void selectCombo(CCombo combo,String selection){
		int s=combo.getItemCount();
		for(int i=0;i<s;i++){
			if(combo.getItem(i).equals(selection)){
				combo.select(i);
				break;
			}
		}
	}
	

	/**
	 * Returns the play time, as hh:mm:ss, that fits into maxMega megabytes
	 * at the given bit rate.
	 */
	public String toTime(long paramBits, long maxMega) {
		// paramBits must be at least 8, or bytespersec is 0 and the division below throws
		// ArithmeticException. Example: 8000 bits and 1 MB give 1000 bytes/s and 1048576 bytes, so
		// 1048 s, which is returned as "00:17:28".
		long bytespersec = ( paramBits ) / 8;
		long maxKbytes = 1024 * 1024;
		long total = maxKbytes * maxMega;
		long second = (total / bytespersec);
		long hours = second / 3600;
		second %= 3600;
		long min = second / 60;
		second = second % 60;
		String hstring = hours + "";
		if (hstring.length() < 2) {
			hstring = "0" + hstring;
		}
		String mstring = min + "";
		if (mstring.length() < 2) {
			mstring = "0" + mstring;
		}
		String sstring = second + "";
		if (sstring.length() < 2) {
			sstring = "0" + sstring;
		}
		return hstring + ":" + mstring + ":" + sstring;
	}

	/**
	 * Reads the store without a null check, so this needs a store to be set;
	 * PreferenceStoreMonitor, its caller here, is registered only when one is. An empty list
	 * leaves the editor as it was.
	 */
	public void updateSettingTable() {
		List<GenericParameters> list = GenericParametersTableViewer
				.loadList(getPreferenceStore().getString(getPreferenceKey() + "." + SETTINGS));
		tableViewer.setGenericParametersList(list);
		if (tableViewer.getTable().getItemCount() > 0) {
			if(lastSelection>=0 && lastSelection<tableViewer.getTable().getItemCount()){
				tableViewer.getTable().setSelection(lastSelection);
			}else{
				tableViewer.getTable().setSelection(0);
			}
			tableSelectionChanged();
		}
	}
	/**
	 * Reacts only to the settings key, so a write of the selection index does not reload the
	 * table.
	 */
	public class PreferenceStoreMonitor implements IPropertyChangeListener{

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			log.trace(event.getProperty());
			if(event.getProperty().equals(getPreferenceKey() + "." + SETTINGS)){
				updateSettingTable();
			}
		}
	}
	
	public boolean setFocus(){
		return this.tableViewer.getTable().setFocus();
	}
	
	private boolean rightClicked;
	/**
	 * Starts at 0 and is set only by GenericEdit, so a reload reselects the first row unless an
	 * edit chose another.
	 */
	private int lastSelection;
	/**
	 * Must run once, after the key and store are set: it creates tableViewer and the buttons that
	 * the listeners and setFocus use. Without a store it skips the loading, the Delete item, the
	 * store monitor and the selection restore.
	 */
	public void createControls(GenericParametersOptionList editor) {
		 this.editor=editor;
			setLayout(new FillLayout());
			Composite main=new Composite(this,SWT.NONE);
			GridLayout layout=new GridLayout(1,true);
			layout.marginHeight=3;
			layout.marginWidth=5;
			main.setLayout(layout);
			
			
			Composite list = new Composite(main, SWT.NONE);
			{
				GridData gd = new GridData(GridData.FILL_BOTH);
				list.setLayoutData(gd);
			}
			
			{
				GridLayout layout1 = new GridLayout(2, false);
				layout1.marginHeight = 0;
				layout1.marginWidth = 0;
				list.setLayout(layout1);
			}
			
			log.info("load:"+getPreferenceKey()
					+ "." + "settings_data");
			 
			    GridData gd = new GridData(GridData.FILL_BOTH);
				gd.widthHint = 180;
				gd.heightHint = 200;
				tableViewer = new GenericParametersTableViewer(list);
				tableViewer.getTable().setLayoutData(gd);
			 if(getPreferenceStore()!=null){
				 List<GenericParameters> list1 =
					 GenericParametersTableViewer.loadList(
					 getPreferenceStore().getString(getPreferenceKey()
							+ "." + "settings_data"));
				tableViewer.setGenericParametersList(list1);
				// Removes the selected set and persists the list. The editor is not reloaded here;
				// the store change reaches updateSettingTable, which reselects a row.
				final Menu menu=tableViewer.getPopUpMenu();
				final MenuItem delete=new MenuItem(menu,SWT.PUSH);
				delete.setText(Messages
						.getString("delete"));
				delete.addSelectionListener(new SelectionListener(){
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
						
					}

					@Override
					public void widgetSelected(SelectionEvent e) {
						int index = tableViewer.getTable()
								.getSelectionIndex();
						if (index >= 0) {
							GenericParameters setting = (GenericParameters) tableViewer
									.getGenericParameters().get(index);
							tableViewer.getGenericParameters().remove(
									setting);
							tableViewer.refresh();
							log.info("deleted:" + index);
							doSave();
						}
					}
					
				});
			 }
		tableViewer.addSelectionChangedListener(new SelectChanged());
			Composite buttons=new Composite(list,SWT.NONE);
			buttons.setLayout(new GridLayout(1,false));
		    newSetting=new Button(buttons,SWT.NONE);
		    newSetting.setText(jp.quadevex.akjrcp.akj_betas.Messages.getString("h264converter.new"));
		    newSetting.addSelectionListener(new GenericNew());
			saveSetting = new Button(buttons, SWT.NONE);
			saveSetting.setText(jp.quadevex.akjrcp.akj_betas.Messages.getString("h264converter.save"));
			saveSetting.setEnabled(false);
			saveSetting.addSelectionListener(new GenericSave());
			editSetting=new Button(buttons,SWT.NONE);
			editSetting.setText(jp.quadevex.akjrcp.akj_betas.Messages.getString("h264converter.edit"));
			editSetting.addSelectionListener(new GenericEdit());
			
			
			// The editor's modified state alone enables or disables Save between table selections.
			this.editor.addListener(new GenericParametersEventListener(){

				@Override
				public void updateModified(boolean modified) {
					saveSetting.setEnabled(modified);
				}});
			if(getPreferenceStore()!=null){
				final PreferenceStoreMonitor monitor=new PreferenceStoreMonitor();
				getPreferenceStore().addPropertyChangeListener(monitor);
				// Removes the monitor on dispose, so the store does not keep calling into a
				// disposed table.
				addDisposeListener(new DisposeListener(){
					@Override
					public void widgetDisposed(DisposeEvent e) {
						getPreferenceStore().removePropertyChangeListener(monitor);
					}});
			// getInt returns 0 when the key is absent. A stored index beyond the row count falls
			// back to row 0; for example, an index of 5 with 3 rows selects row 0.
			int defaultSelect=getPreferenceStore().getInt(getPreferenceKey()+"."+SELECTION_INDEX);
			
			log.info("defaultSelect:"+defaultSelect+","+getPreferenceKey() + "." + SELECTION_INDEX);
			if (tableViewer.getTable().getItemCount() > defaultSelect) {
				tableViewer.getTable().setSelection(
						Math.max(0,defaultSelect));
				
			} else if (tableViewer.getTable().getItemCount() > 0) {
				tableViewer.getTable().setSelection(0);
				
			} else {
				log.info("item is empty");
			}
			} 
			 // Called directly because setSelection fires no event. With no row selected, the
			 // editor gets the default set.
			 tableSelectionChanged();
			 tableViewer.addSelectionChangedListener(new StoreSelect());
				    
	}

	public Object getControler() {
		return this;
	}
	public String getPreferenceKey() {
		return preferenceKey;
	}

	public void setPreferenceKey(String key) {
		this.preferenceKey = key;
	}

	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}

	public void setPreferenceStore(IPreferenceStore preferenceStore) {
		this.preferenceStore = preferenceStore;
	}



}
