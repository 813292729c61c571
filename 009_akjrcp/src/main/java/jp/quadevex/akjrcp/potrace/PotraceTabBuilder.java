/*
 * Builds a tab in an Eclipse view that traces dropped image files with the external mkbitmap and
 * potrace programs. createTab adds the tab item and the overwrite asker, then createControl builds
 * the inner PotraceConvertTab once and attaches it. The inner tab keeps a list of ParamItem
 * widgets keyed by option name. Named setting sets, stored as one preference string, fill those
 * widgets when a table row is selected, and the save button writes the widget values back.
 * beforeConvert copies the non-empty widget values into a fresh PotraceExecuter, inconvert hands
 * it a file, and PotraceMonitor relays progress, failures and overwrite questions.
 */
package jp.quadevex.akjrcp.potrace;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.dropsomething.DirectoryBasedDropSomething;
import jp.quadevex.akjrcp.dropsomething.DropsomethingTab;
import jp.quadevex.akjrcp.dropsomething.IDropSomething;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.ui.GenericParameters;
import jp.quadevex.akjrcp.ui.GenericParametersFieldEditor;
import jp.quadevex.akjrcp.ui.GenericParametersSaveDialog;
import jp.quadevex.akjrcp.ui.GenericParametersTableViewer;
import jp.quadevex.akjrcp.ui.param.ParamBoolean;
import jp.quadevex.akjrcp.ui.param.ParamColor;
import jp.quadevex.akjrcp.ui.param.ParamCombo;
import jp.quadevex.akjrcp.ui.param.ParamItem;
import jp.quadevex.akjrcp.ui.param.ParamItemActionListener;
import jp.quadevex.akjrcp.ui.param.ParamSpinner;
import jp.quadevex.akjrcp.ui.param.ParamSpinnerAndScale;
import jp.quadevex.akjrcp.util.image.ImageUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class PotraceTabBuilder implements IDropSomething {
	/**
	 * Shared static logger, also used by the inner classes for selection and setting traces.
	 */
	public static Log log = LogFactory.getLog(PotraceTabBuilder.class);

	/**
	 * Created in createTab with the tab folder's shell; PotraceMonitor.askOverwrite passes it to
	 * FileOverwriteControler.askOverwrite for each output file that needs a decision.
	 */
	private FileOverwriteControler fileOverwriteControler;
	
	/**
	 * Key handed to setPreferenceKey in createControls.
	 */
	public static final String POTRACE_CONVERT= "potraceconvert";
	/**
	 * Built only on the first createControl call; later calls see it non-null and reuse it.
	 */
	private DropsomethingTab dtab;
	private CTabItem tabItem1;
	/**
	 * Needs tabItem1 to exist already, so createTab must run first; otherwise setControl is called
	 * on null and throws NullPointerException.
	 */
	public void createControl(ViewPart viewPart,CTabFolder tab) {
		if(dtab==null) {
			dtab = new PotraceConvertTab(tab, SWT.NONE);
			dtab.setViewPart(viewPart);
			tabItem1.setControl(dtab);
		}
	}

	@Override
	public void createTab(ViewPart viewPart,CTabFolder tab) {
		// デフォルトパラメータ値を設定
		Akj_betasPlugin.getDefault().getPreferenceStore().setDefault("", "");
		// The tab item is created before createControl because createControl attaches the content
		// to it.
		tabItem1 = new CTabItem(tab, SWT.NONE);
		tabItem1.setText(Messages.getString("potraceconvert.tab"));
		fileOverwriteControler = new FileOverwriteControler(tab.getShell());
		createControl(viewPart, tab);
	}
	
	/**
	 * Content of the potrace tab: a table of saved setting sets with a save button, a basic page
	 * (directory choice, export format, mkbitmap and potrace options) and an advanced page
	 * (colours, transparency, overlay, blur). It also turns the widget values into executer
	 * settings for each conversion run.
	 */
	public class PotraceConvertTab extends DirectoryBasedDropSomething {

		private Label dragHere;

		private String currentTarget;

		private java.util.List settingList;

		private GenericParametersTableViewer tableViewer;
		/**
		 * Every option widget, in registration order; tableSelectionChanged, toNewParameterMap and
		 * ItemModifyCheck all walk this list, so a widget that is not added here is neither
		 * loaded, saved nor passed to the executer.
		 */
		private java.util.List<ParamItem> paramList;

		private Button saveSetting;
		
		/**
		 * Must be created before the first addParamList call, as createControls does; otherwise
		 * each widget receives a null listener.
		 */
		ItemModifyCheck itemModifyCheck;
		
		/**
		 * Registers a widget and makes every later edit of it re-check whether the save button
		 * should be enabled.
		 */
		public void addParamList(ParamItem param) {
			paramList.add(param);
			param.setParamItemActionListener(itemModifyCheck);
		}
		
		/**
		 * Enables the save button when at least one registered widget reports itself modified. The
		 * scan stops at the first modified widget; if none is modified, the button is disabled.
		 */
		public class ItemModifyCheck implements ParamItemActionListener {
			@Override
			public void paramItemModified(ParamItem source) {
				boolean check=false;
				for (int i = 0; i < paramList.size(); i++) {
					ParamItem param = paramList.get(i);
					if(param.isModified()) {
						check = true;
						break;	
					}
				}		
				saveSetting.setEnabled(check);
			}
		}
		
		/**
		 * Starts as "png", matching the radio button preselected in createControls; ExportSelect
		 * replaces it with the clicked button's text.
		 */
		private String selectedExport="png";
		

		public class SelectChanged implements ISelectionChangedListener {
			public void selectionChanged(SelectionChangedEvent event) {
				tableSelectionChanged();
			}
		}
		
		/**
		 * Widgets whose value is an empty string are left out. For example, with "n" at "" and "t"
		 * at "2", the map holds only t=2, so code downstream treats a missing key as unset.
		 */
		public Map<String,String> toNewParameterMap() {
			Map<String,String> newMap = new HashMap<String, String>();
			for (int i = 0; i < paramList.size(); i++) {
				ParamItem item = paramList.get(i);
				if(item.getValue().length()>0){
					newMap.put(item.getKey(), item.getValue());
				}
			}
			return newMap;
		}
		
		
		/**
		 * Loads the selected set, or a built-in default set when no row is selected, into every
		 * widget. The save button is disabled both before and after the loop because setValue may
		 * fire ItemModifyCheck and re-enable it; the final call leaves a freshly loaded set
		 * counted as unmodified.
		 */
		public void tableSelectionChanged() {
			saveSetting.setEnabled(false);
			GenericParameters info;
			int selection = tableViewer.getTable().getSelectionIndex();
			if(selection>=0) {
				log.info("table item changed:" + selection);
				info = (GenericParameters)tableViewer.getTable().getItem(tableViewer.getTable().getSelectionIndex()).getData();
				log.info("size:"+paramList.size());
			}else {
				// Used when the table has no selection, for example when no sets are stored yet.
				info = new GenericParameters();
				info.set("POTRACE_USE","1");
				info.set("MKBITMAP_USE","1");
				// basic
				info.set("t","2");
				info.set("a", "1");
				info.set("n", "");
				info.set("O", "0.2");
				info.set("u", "10");
				info.set("z", "minority");
				info.set("C","#000000");
				info.set("MKBITMAP_t", "0.45");
				info.set("MKBITMAP_f","4");
				info.set("MKBITMAP_s","2");
				info.set("MKBITMAP_i","");
				info.set("GLOBAL_backgroundColor", "#ffffff");
				info.set("GLOBAL_line_transparent", "100");
				info.set("GLOBAL_image_transparent", "100");
				info.set("GLOBAL_bluar_image", "1");
				
			}
			// Keys missing from the set clear their widget to "", so switching from a set that has
			// "n" to one without it does not carry the old value over.
			Map aMap = info.getParameters();
			for (int i = 0; i < paramList.size(); i++) {
				ParamItem item = paramList.get(i);
				String val = (String)aMap.get(item.getKey());
				
				if(val!=null){
					log.info(item.getKey()+","+val);
					item.setValue(val);
				} else {
					item.setValue("");
				}
			}
			saveSetting.setEnabled(false);
		}

		/**
		 * Save button handler. It opens a dialog prefilled with a copied name and the comment of
		 * the selected set. On OK it either overwrites the selected set or appends a new one,
		 * stores all sets as one preference string, and reselects the saved row.
		 */
		public class GenericSave implements SelectionListener{

			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				// Null when no row is selected; the dialog then opens without a prefilled name or
				// comment.
				GenericParameters compressInfo = (GenericParameters)tableViewer.getCurrentSelection();
				org.eclipse.jface.window.Window dm = new GenericParametersSaveDialog(PlatformUI.getWorkbench() .getActiveWorkbenchWindow().getShell() );
				if(compressInfo!=null) {
					String newName = tableViewer.copiedName(compressInfo);
					((GenericParametersSaveDialog)dm).setName(newName); 
					((GenericParametersSaveDialog)dm).setComment(compressInfo.getComment()); 
				}	
				int ret = dm.open();
				// 0 is the JFace Window.OK return code; cancelling leaves the sets and the
				// preference untouched.
				if(ret==0) {
					log.info("Save:"+((GenericParametersSaveDialog)dm).isSaveOverwrite());
					
					Map newMap = toNewParameterMap();
					int selection;
					if(((GenericParametersSaveDialog)dm).isSaveOverwrite()){
						// Overwrites the selected object in place, so the table's list already
						// holds the new values and only its index is needed.
						compressInfo.setParameters(newMap);
						compressInfo.setComment(((GenericParametersSaveDialog)dm).getComment());
						selection = tableViewer.getTable().getSelectionIndex();
					}else{
						GenericParameters info = new GenericParameters(newMap);
						info.setName(((GenericParametersSaveDialog)dm).getName());
						info.setComment(((GenericParametersSaveDialog)dm).getComment());
						tableViewer.getGenericParameters().add(info);
						tableViewer.refresh();
						// The new set is appended last, so its row is count minus one; with three
						// stored sets it lands at index 3.
						selection = tableViewer.getTable().getItemCount() - 1;
					}

					GenericParameters[] infos = (GenericParameters[])tableViewer.getGenericParameters().toArray(new GenericParameters[0]);
					String newValue = GenericParametersFieldEditor.toStoreString(infos);
			        // The same key is read by createControls and updateSettingTable, so the saved
			        // list is what the next load shows.
			        getPreferenceStore().setValue("potracesetting.potrace_settings", newValue);
					
					// SWT's Table.setSelection sends no selection event, so tableSelectionChanged
					// is called directly to reload the widgets and disable the save button.
					tableViewer.getTable().setSelection(selection);
					tableSelectionChanged();
				}
			}
		}

		/**
		 * Records the format of the radio button that was clicked; the stored text later becomes
		 * the output extension.
		 */
		private class ExportSelect implements SelectionListener {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			public void widgetSelected(SelectionEvent arg0) {
				selectedExport = ((Button)(arg0.getSource())).getText();
			}
		}
		
		/**
		 * Each radio gets its own ExportSelect listener, and its label is the exact extension
		 * string used in beforeConvert.
		 */
		private Button createRadio(Composite parent,String s1) {
			Button svg = new Button(parent,SWT.RADIO);
			ExportSelect se = new ExportSelect();
			svg.addSelectionListener(se);
			svg.setText(s1);
			return svg;
		}
		
		/**
		 * Builds the whole tab. itemModifyCheck and paramList are created first because every
		 * addParamList call depends on them. The table is filled from the stored settings string,
		 * and the row saved under the index key is selected. tableSelectionChanged then loads that
		 * row's values into the widgets, and StoreSelect is attached last so that from then on
		 * user selections are recorded.
		 */
		public Composite createControls(Composite parent) {
			itemModifyCheck = new ItemModifyCheck();
			paramList = new ArrayList<ParamItem>();
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(1, true));

			Composite listComposite = new Composite(composite, SWT.NONE);
			listComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			listComposite.setLayout(new GridLayout(2,false));

			// Parses the single preference string that GenericSave writes back through
			// GenericParametersFieldEditor.toStoreString.
			java.util.List list = GenericParametersTableViewer.loadList(getPreferenceStore().getString("potracesetting.potrace_settings"));
			
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			// Keeps the settings table short so the option groups below stay visible.
			gd.heightHint=40;
			tableViewer = new GenericParametersTableViewer(listComposite);
			tableViewer.getTable().setLayoutData(gd);
			tableViewer.setGenericParametersList(list);
			tableViewer.addSelectionChangedListener( new SelectChanged());
			
			saveSetting = new Button(listComposite,SWT.NONE);
			saveSetting.setText(jp.quadevex.akjrcp.akj_betas.Messages.getString("h264converter.save"));

			saveSetting.setEnabled(false);
			saveSetting.addSelectionListener(new GenericSave());
	             
	         
			settingList = new ArrayList();
			
			setPreferenceKey(POTRACE_CONVERT);

			SavePreferenceStore savePreferenceStore = new SavePreferenceStore();
             
			// Tab ========================================================
			final CTabFolder tab = new CTabFolder(composite, SWT.BORDER | SWT.FLAT);
			GridData gd2 = new GridData(GridData.FILL_BOTH);
			tab.setLayoutData(gd2);

           
            
			// Basic Settings ===========================================================
			Composite basicComposite = new Composite(tab, SWT.NONE);
			basicComposite.setLayout(new GridLayout(1, true));
            
			// Local variable, separate from the builder's tabItem1 field; it labels the basic page
			// of the inner tab folder.
			CTabItem tabItem1 = new CTabItem(tab, SWT.NONE);
			tabItem1.setText(Messages.getString("potraceconvert.basic"));
			tabItem1.setControl(basicComposite);
            
			createDirectoryInfo(basicComposite);
            
			dragHere = new Label(basicComposite, SWT.NONE);
			dragHere.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            
			// Select Format
			Group export = new Group(basicComposite,SWT.NONE);
			export.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Nine columns for the eight radio buttons keep them on one row.
			export.setLayout(new GridLayout(9,false));
			export.setText(Messages.getString("potraceconvert.export"));
			createRadio(export,"svg");
			createRadio(export,"ps");
			createRadio(export,"eps");
			createRadio(export,"pdf");
			// Preselected to match the initial value of selectedExport.
			createRadio(export,"png").setSelection(true);
			createRadio(export,"jpg");
			createRadio(export,"bmp");
			createRadio(export,"pnm");
			
			// Mkbitmap
			final int spinnerWidth=145;
			Group mkbitmapG = new Group(basicComposite,SWT.NONE);
			mkbitmapG.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			mkbitmapG.setText(Messages.getString("potraceconvert.mkbitmap"));
			mkbitmapG.setLayout(new GridLayout(2,false));

			ParamBoolean useMkbitmap = new ParamBoolean(mkbitmapG, SWT.NONE, "MKBITMAP_USE", Messages.getString("potraceconvert.use_mkbitmap"));
			addParamList(useMkbitmap);
			
			Composite p1A = new Composite(mkbitmapG,SWT.NONE);
			p1A.setLayout(new GridLayout(3,false));
			// Whole numbers only, from 1 to 16; the built-in default set uses 2.
			ParamSpinner mkbitmap_s = new ParamSpinner(p1A,SWT.NONE, "MKBITMAP_s", "size");
			mkbitmap_s.setDigits(0);
			mkbitmap_s.setMaximum(16);
			mkbitmap_s.setMinimum(1);
			addParamList(mkbitmap_s);

			ParamBoolean param_g = new ParamBoolean(p1A,SWT.NONE, "MKBITMAP_g", "grey");
			addParamList(param_g);

			ParamBoolean param_i = new ParamBoolean(p1A,SWT.NONE, "MKBITMAP_i", "invert");
			addParamList(param_i);

			ParamSpinnerAndScale mkbitmap_f = createParamSpinnerAndScale(mkbitmapG, SWT.NONE, "MKBITMAP_f", "high pass filter", spinnerWidth);
			mkbitmap_f.setDigits(0);
			mkbitmap_f.setMaximum(50);
			mkbitmap_f.setMinimum(0);
			addParamList(mkbitmap_f);
	
			// Built directly rather than through createParamSpinnerAndScale so that it can get a
			// background image on its scale and a wider 400-pixel layout. It takes three decimals
			// from 0.001 to 1, and the default set uses 0.45.
			ParamSpinnerAndScale mkbitmap_t = new ParamSpinnerAndScale(mkbitmapG, SWT.NONE, "MKBITMAP_t", "-t" );
			Image bgImage = ImageUtils.loadImage(Akj_betasPlugin.PLUGIN_ID, "icons/tbg32.png");
			mkbitmap_t.getSpinnerAndScale().getScale().setBackgroundImage( bgImage);
			GridData data = new GridData( GridData.FILL_HORIZONTAL );
			data.widthHint = 400;
			mkbitmap_t.getSpinnerAndScale().setLayoutData( data );
			mkbitmap_t.setDigits(3);
			mkbitmap_t.setMaximum(1);
			mkbitmap_t.setMinimum(0.001);
			addParamList(mkbitmap_t);

			// POtrace
			Group potraceG = new Group(basicComposite,SWT.NONE);
			potraceG.setLayout(new GridLayout(4,true));
			potraceG.setText(Messages.getString("potraceconvert.potrace"));

			ParamBoolean usePotrace = new ParamBoolean(potraceG, SWT.NONE, "POTRACE_USE", Messages.getString("potraceconvert.use_potrace"));
			addParamList(usePotrace);

			// Option keys in this group are used as they stand; the tooltips show the long option
			// each one stands for.
			ParamBoolean param_n = new ParamBoolean(potraceG, SWT.NONE, "n", "n");
			addParamList(param_n);
			param_n.setToolTipText(
                    "longcurve            - turn off curve optimization"
			);
	
			// The allowed values are fixed here; the default set picks "minority".
			ParamCombo param_z = new ParamCombo(potraceG, SWT.NONE, "z", "z",new String[]{"black","white","right","left","minority","majority"}); 
			addParamList(param_z);
			param_z.setToolTipText(
                    "turnpolicy <policy>  - how to resolve ambiguities in path decomposition"
			);

			// Blank filler that takes the fourth cell of the first row in the four-column grid
			// (use, n, z, filler), so the sliders start on a new row.
			Label label = new Label(potraceG,SWT.NONE);
			
			ParamSpinnerAndScale param_t = createParamSpinnerAndScale(potraceG, SWT.NONE, "t", "t", spinnerWidth); 
			param_t.setMaximum(300);
			param_t.setMinimum(1);
			addParamList(param_t);
			param_t.setToolTipText(
					"turdsize <n>         - suppress speckles of up to this size (default 2)"
			);
			
			ParamSpinnerAndScale param_a = createParamSpinnerAndScale(potraceG, SWT.NONE, "a", "a", spinnerWidth); 
			param_a.setDigits(2);
			// Two decimals from 0 to 1.34; the default set uses 1.
			param_a.setMaximum(1.34);
			param_a.setMinimum(0);
			addParamList(param_a);
			param_a.setToolTipText(
					"alphamax <n>         - corner threshold parameter (default 1)"
			);
	

			ParamSpinnerAndScale param_O = createParamSpinnerAndScale(potraceG, SWT.NONE, "O", "O", spinnerWidth); 
			param_O.setDigits(2);
			param_O.setMaximum(1);
			// Two decimals from 0.01 to 1; the default set uses 0.2.
			param_O.setMinimum(0.01);
			addParamList(param_O);
			param_O.setToolTipText(
					"opttolerance <n>     - curve optimization tolerance (default 0.2)"
				);
			
			ParamSpinnerAndScale param_u = createParamSpinnerAndScale(potraceG, SWT.NONE, "u", "u", spinnerWidth); 
			param_u.setMaximum(100);
			param_u.setMinimum(1);
			addParamList(param_u);
			param_u.setToolTipText(
					"unit <n>             - quantize output to 1/unit pixels (default 10)"
			);

	// ====================================================================			
	// <Advanced Settings>
	// ====================================================================			
			
			
			Composite advancedComposite = new Composite(tab,SWT.NONE);
			advancedComposite.setLayout(new GridLayout(2,false));
			CTabItem tabItem2 = new CTabItem(tab, SWT.NONE);
			tabItem2.setText(Messages.getString("potraceconvert.advanced"));
			tabItem2.setControl(advancedComposite);
			// Fills the advanced page; these widgets go into the same paramList, so they are saved
			// and loaded with the basic options.
			createAdvancedControl(advancedComposite);
			// Opens on the basic page.
			tab.setSelection(0);
			tab.forceFocus();
            
			updateStatus();
	             
			// Reloads the table through updateSettingTable whenever the settings-list key changes
			// in the plugin preferences.
			Akj_betasPlugin.getDefault().getPluginPreferences().addPropertyChangeListener(new PreferenceStoreMonitor());
			// Restores the last selected row. For example, with three stored sets: index 2 selects
			// row 2; index 5 is out of range and falls back to row 0; index -1, stored when the
			// selection was cleared, is raised to 0 by Math.max.
			int defaultSelect = getPreferenceStore().getInt("potracesetting.potrace_settings_index");
			log.info("defaultSelect:"+defaultSelect);
			if(tableViewer.getTable().getItemCount()>defaultSelect){
				tableViewer.getTable().setSelection(Math.max(0,defaultSelect));
			}else if(tableViewer.getTable().getItemCount()>0) {
				tableViewer.getTable().setSelection(0);
			}else {
				log.info("item is empty");
			}
			// Loads the selected set, or the defaults when the table is empty, into the widgets.
			tableSelectionChanged();
			tableViewer.addSelectionChangedListener(new StoreSelect());
			return composite;
		}

	
		/**
		 * Keys starting with GLOBAL_ are read by beforeConvert and turned into executer settings,
		 * while "C" is passed on in the generic parameters. The transparency values are
		 * percentages from 1 to 100, which beforeConvert divides by 100.
		 */
		private void createAdvancedControl(Composite advanced) {
			
			ParamColor lineColor = new ParamColor(advanced, SWT.NONE, "C", Messages.getString("potrace.lineColor") );
			lineColor.setToolTipText( Messages.getString("potrace.lineColor_tooltip"));
			addParamList(lineColor);
			
			ParamSpinnerAndScale line_transparent = createParamSpinnerAndScale(advanced, SWT.NONE, "GLOBAL_line_transparent", Messages.getString("potrace.line_transparent"), 200); 
			line_transparent.setMaximum(100);
			line_transparent.setMinimum(1);
			addParamList(line_transparent);
			line_transparent.setToolTipText( Messages.getString("potrace.line_transparent_tooltip"));
	
			// 背景色
			ParamColor bgColor = new ParamColor(advanced, SWT.NONE, "GLOBAL_backgroundColor", Messages.getString("potrace.backgroundColor"));
			bgColor.setToolTipText( Messages.getString("potrace.backgroundColor_tooltip"));
			addParamList(bgColor);
			
			// 画像の透過度
			ParamSpinnerAndScale image_transparent= createParamSpinnerAndScale(advanced, SWT.NONE, "GLOBAL_image_transparent", Messages.getString("potrace.image_transparent"), 200); 
			image_transparent.setMaximum(100);
			image_transparent.setMinimum(1);
			addParamList(image_transparent);
			image_transparent.setToolTipText( Messages.getString("potrace.image_transparent_tooltip"));

			// 元画像と重ね合わせ
			ParamBoolean draw_image = new ParamBoolean(advanced, SWT.NONE, "GLOBAL_draw_image", Messages.getString("potrace.drawImage"));
			draw_image.setToolTipText( Messages.getString("potrace.drawImage_tooltip"));
			addParamList(draw_image);
			
			// ブラー
			ParamSpinnerAndScale bluar_image= createParamSpinnerAndScale(advanced, SWT.NONE, "GLOBAL_bluar_image", Messages.getString("potrace.bluar_image"), 200); 
			bluar_image.setMaximum(100);
			bluar_image.setMinimum(1);
			addParamList(bluar_image);
			bluar_image.setToolTipText( Messages.getString("potrace.bluar_image_tooltip"));
		}
		

		/**
		 * Wraps ParamSpinnerAndScale construction and gives the spinner-and-scale a fixed width
		 * hint in pixels.
		 */
		private ParamSpinnerAndScale createParamSpinnerAndScale(Composite p1A,int style, String key,String label,int size){
			ParamSpinnerAndScale param_a = new ParamSpinnerAndScale(p1A,style, key, label);
			GridData grid = new GridData();
			grid.widthHint=size;
			param_a.getSpinnerAndScale().setLayoutData(grid);
			return param_a;
		}
		
		/**
		 * Stores the selected row index so createControls can restore it next time; -1 is stored
		 * when the selection is cleared.
		 */
		public class StoreSelect implements ISelectionChangedListener {
			public void selectionChanged(SelectionChangedEvent event) {
				getPreferenceStore().setValue("potracesetting.potrace_settings_index", tableViewer.getTable().getSelectionIndex());
			}
		}

		
		/**
		 * Rereads the stored sets and selects the first row when there is one; an empty list
		 * leaves nothing selected.
		 */
		public void updateSettingTable(){
			java.util.List list = GenericParametersTableViewer.loadList(Akj_betasPlugin.getDefault().getPreferenceStore().getString("potracesetting.potrace_settings"));
			tableViewer.setGenericParametersList(list);
			if(tableViewer.getTable().getItemCount()>0){
				tableViewer.getTable().setSelection(0);
			}
		}
		
		public class PreferenceStoreMonitor implements Preferences.IPropertyChangeListener {
			public void propertyChange(Preferences.PropertyChangeEvent event) {
				log.info(event.getProperty());
				// Reacts only to the settings-list key; the index key written by StoreSelect is
				// just logged.
				if(event.getProperty().equals("potracesetting.potrace_settings")){
					updateSettingTable();
				}
			}
		}
		public class SavePreferenceStore implements SelectionListener {

			public void widgetDefaultSelected(SelectionEvent arg0) {

			}
			public void widgetSelected(SelectionEvent event) {
				storeControl((Control)event.getSource());
			}
		}

		public void restoreControl(Control target) {
			IPreferenceStore store = getPreferenceStore();
		}

		/**
		 * Selects the first item whose text equals target exactly; when nothing matches, the
		 * current selection is kept.
		 */
		public void selectCombo(CCombo combo,String target) {
			int s = combo.getItemCount();
			for (int i = 0; i < s; i++) {
				if(combo.getItem(i).equals(target)) {
					combo.select(i);
					break;
				}
			}
		}
		
		public void storeControl(Control target) {
			IPreferenceStore store = getPreferenceStore();
        }

		/**
		 * Needs beforeConvert to have created potraceExecuter; before that the field is null and
		 * this call throws NullPointerException.
		 */
		public void inconvert(File targetFile) {
			potraceExecuter.execute( new File[]{targetFile});  
		}

		private PotraceExecuter potraceExecuter;
		
		/**
		 * Creates a new executer for each run, so the widget values, export format and folder
		 * choices are taken at the moment the run starts, and edits made during the run do not
		 * apply.
		 */
		public void beforeConvert() {
			// Mkbitmpap
			String mkBitmapPath = Akj_betasPlugin.getDefault().getPreferenceStore().getString("potracesetting.mkbitmpap_path");

			
			// Process
			potraceExecuter = new PotraceExecuter();
			potraceExecuter.setExecuteListener(new PotraceMonitor());
			potraceExecuter.setPotracePath(Akj_betasPlugin.getDefault().getPreferenceStore().getString("potracesetting.potrace_path"));
			potraceExecuter.setMkBitmapPath(mkBitmapPath);
			potraceExecuter.setProcessPrinter(Akj_betasPlugin.getDefault().getProcessPrinter());
			// parameter
			Map<String,String> newMap = toNewParameterMap();
			GenericParameters setting = new GenericParameters(newMap);
			
			// Set from the radio choice first; the "pnm" choice is then replaced below by the
			// concrete format.
			potraceExecuter.setOutputExtension(selectedExport);
			
			// 拡張子によってpgm,pbmを選択
			if(selectedExport.equals("pnm")){
				if(setting.getParameters().get("POTRACE_USE")!=null ||
						setting.getParameters().get("MKBITMAP_g")!= null) {
					potraceExecuter.setOutputExtension("pgm");
				}else{
					potraceExecuter.setOutputExtension("pbm");
				}
			}

			// raster outputs are traced through postscript
			if(selectedExport.equals("png")||
				selectedExport.equals("jpg") ||
				selectedExport.equals("bmp")
			) {
				// Added only to this run's setting object, not to the widgets or the saved sets.
				setting.set("b", "postscript");
				setting.set("c", "1");  
			}
			
			log.info("GLOBAL_draw_image:"+setting.getParameters().get("GLOBAL_draw_image"));
			// Overlay is turned on by the mere presence of the key, whatever its value.
			if(setting.getParameters().get("GLOBAL_draw_image")!=null) {
				potraceExecuter.setMixImage(true);
			} else {
				potraceExecuter.setMixImage(false);
			}
			
			// empty values are left out of the map, so a missing key means unset
			if(setting.getParameters().get("GLOBAL_line_transparent")!=null && !setting.getParameters().get("GLOBAL_line_transparent").equals("")){   // default 100
				// Percent to fraction: "100" becomes 1.0 and "50" becomes 0.5; an unparsable value
				// throws NumberFormatException and stops beforeConvert.
				potraceExecuter.setLineTransparent((float)(Double.parseDouble((String)setting.getParameters().get("GLOBAL_line_transparent"))/100));
			}
			if(setting.getParameters().get("GLOBAL_image_transparent")!=null && !setting.getParameters().get("GLOBAL_image_transparent").equals("")){   // default 100
				potraceExecuter.setImageTransparent((float)(Double.parseDouble((String)setting.getParameters().get("GLOBAL_image_transparent"))/100));
			}
			if(setting.getParameters().get("GLOBAL_backgroundColor")!=null && !setting.getParameters().get("GLOBAL_backgroundColor").equals("")){
				potraceExecuter.setBgColor((String)setting.getParameters().get("GLOBAL_backgroundColor"));
			}
			if(setting.getParameters().get("GLOBAL_bluar_image")!=null && !setting.getParameters().get("GLOBAL_bluar_image").equals("")){
				// Parsed as a double, then cut to an int, so "2.7" gives a blur of 2.
				potraceExecuter.setBlur((int)Double.parseDouble((String)setting.getParameters().get("GLOBAL_bluar_image")));
			}
			// Passed after the raster options are added, so the executer also sees "b" and "c" for
			// png, jpg and bmp.
			potraceExecuter.setGenericParameters(setting);
			
			// ExportDir
			potraceExecuter.setSameDirectory(samefolder.getSelection());
			potraceExecuter.setBackup(backup.getSelection());

			// An export directory is set only when output does not go next to the source file.
			if(!samefolder.getSelection())
				potraceExecuter.setExportDir(directoryChooser.getAbsoluteFilePath());

		}
	
		public void afterConvert() {
		}
	
	
		/**
		 * Feeds executer events back to the UI: the progress bar is reset at the start and end of
		 * a run and set to 100 per finished file, failures and process output go to the plugin's
		 * process printer, and overwrite questions go to the shared overwrite controller.
		 */
		public class PotraceMonitor implements DirectryBasedExecuterListener{

			public void beforeConvert() {
				
			}

			public void afterConvert() {
				setProgress(0);
			}

			public void startConvert(File target) {
				setProgress(0);
			}

			public void endConvert(File source) {
				setProgress(100);
			}
			
			public void faildConvert(File source,String msg) {
				// Writes a tagged line with the message and the source's absolute path, followed
				// by a blank line.
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("[faild-potrace]" + msg + "," + source.getAbsolutePath() + "\n\n");
			}

			public void printProcess(String line) {
				// Every process line goes to the error side of the printer; only lines that
				// FFMpegUtils recognises as progress lines also update the byte progress.
				Akj_betasPlugin.getDefault().getProcessPrinter().printError(line);
				if(FFMpegUtils.isProgressString(line)) {
					progressBytes(FFMpegUtils.getProgressSize(line));
				}
			}
			
			public boolean askOverwrite(File outfile) {
				return FileOverwriteControler.askOverwrite(fileOverwriteControler,outfile);
			}
		}
		/**
		 * Fails first when MkBitmapUtils finds no mkbitmap path, showing a status bar message;
		 * only then are the superclass checks consulted.
		 */
		public boolean isCanConvert() {
			String mkbitmapPath = MkBitmapUtils.getMkbitmapPath();
			if(mkbitmapPath==null) {
				setCantConvertStatusbarMessage(Messages.getString("potrace.no_mkbitmap"));
				return false;
			}
			return super.isCanConvert();
		}

		/**
		 * Like inconvert, this needs a previous beforeConvert call; before that potraceExecuter is
		 * null.
		 */
		public void cancelConvert() {
			potraceExecuter.cancel();
		}
		
		
		/**
		 * Blocks conversion only when output is not going to the source folder and no target
		 * directory is chosen; otherwise it shows the drop hint and allows conversion.
		 */
		public void updateStatus() {
			if(!samefolder.getSelection() && directoryChooser.getFile()==null) {
				 setErrorMessage(Messages.getString("dropsomething.choose_folder"));
				 setCanConvert(false);
			} else {
				 setMessage(Messages.getString("dropsomething.drag_folder"));
				 setCanConvert(true);
			}
		}

		/**
		 * Does nothing until the label exists, so calls made before createControls builds it are
		 * ignored. The text is green here and red in setErrorMessage.
		 */
		public void setMessage(String string) {
			if(dragHere != null){
				dragHere.setForeground(new Color(null, 64, 255, 64));
				dragHere.setText(string);
			}
		}
		
		public void setErrorMessage(String string) {
			if(dragHere != null){
				dragHere.setForeground(new Color(null, 255, 0, 0));
				dragHere.setText(string);
			}
		}

		public PotraceConvertTab(Composite parent, int style) {
			super(parent, style);
		}
		
		@Override
		public IPreferenceStore getPreferenceStore() {
			return Akj_betasPlugin.getDefault().getPreferenceStore();
		}

		@Override
		public boolean setFocus() {
			return tableViewer.getTable().setFocus();
		}
	}
}
