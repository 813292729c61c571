/*
 * Builds a drop-target tab that converts dropped files with ffmpeg, driven by many encoder options
 * edited in combo, text, check and checkbox-group widgets. createTab adds the tab item and the
 * overwrite prompt, then createControl builds the inner H264ConvertTab once. Inside it, every
 * ParamItem registered through addParamList goes into paramList, the shared state that is filled
 * from the selected saved-setting row, gathered back into a key/value map when saved to the plugin
 * preference store, and turned into an ffmpeg preference in beforeConvert. FFMpegMonitor then
 * reports each file's progress, its completion with a thumbnail, or its failure.
 */
package jp.quadevex.akjrcp.dropsomething;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ffmpeg.FFMpegExecuter;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.ffmpeg.FLVInfomation;
import jp.quadevex.akjrcp.flvtools.explorer.ThumbnailManager;
import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.ui.GenericParameters;
import jp.quadevex.akjrcp.ui.GenericParametersFFMpegPreference;
import jp.quadevex.akjrcp.ui.GenericParametersFieldEditor;
import jp.quadevex.akjrcp.ui.GenericParametersSaveDialog;
import jp.quadevex.akjrcp.ui.GenericParametersTableViewer;
import jp.quadevex.akjrcp.ui.param.ParamBoolean;
import jp.quadevex.akjrcp.ui.param.ParamCheckGroup;
import jp.quadevex.akjrcp.ui.param.ParamCombo;
import jp.quadevex.akjrcp.ui.param.ParamItem;
import jp.quadevex.akjrcp.ui.param.ParamItemActionListener;
import jp.quadevex.akjrcp.ui.param.ParamText;
import jp.quadevex.akjrcp.util.FileNameUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Plugs the H.264 conversion tab into a tab folder; createTab must run before createControl,
 * because createControl attaches the built control to tabItem1.
 */
public class H264ConvertTabBuilder implements IDropSomething {

	public static Log log = LogFactory.getLog(H264ConvertTabBuilder.class);
	
	/**
	 * Created in createTab from the folder's shell and shared with FFMpegMonitor.askOverwrite,
	 * which uses it to ask before an existing output file is replaced.
	 */
	private FileOverwriteControler fileOverwriteControler;
	
	//定数
	public static final String TYPE_SELECT = "type_select";

	/**
	 * Suffix appended to the preference key to store the Avisynth checkbox, giving the store key
	 * "h264convert.avisynth".
	 */
	public static final String AVISYNTH = "avisynth";
	/**
	 * Preference key prefix set on the inner tab in createControls; restoreControl and
	 * storeControl build their keys from it.
	 */
	public static final String H264CONVERT = "h264convert";
	//Tabに渡しているコントロール
	private DropsomethingTab dtab;

	

	/**
	 * Outer tab item created in createTab; it stays null until then, so calling createControl
	 * first would fail on setControl.
	 */
	private CTabItem tabItem1;

	/**
	 * A second call finds dtab set and does nothing, so one tab item never gets two controls.
	 */
	public void createControl(ViewPart part, CTabFolder tab) {
		// The tab control is built at most once (createTab ends with it).
		if (dtab == null) {
			dtab = new H264ConvertTab(tab, SWT.NONE);
			dtab.setViewPart(part);
			tabItem1.setControl(dtab);
		}
	}

	/**
	 * Order matters: the tab item must exist before createControl hands it the new control, and
	 * the overwrite controller must exist before any conversion can ask about overwriting.
	 */
	public void createTab(ViewPart part, CTabFolder tab) {
		tabItem1 = new CTabItem(tab, SWT.NONE);
		tabItem1.setText(Messages.getString("h264convert.tab"));
		fileOverwriteControler = new FileOverwriteControler(tab.getShell());
		createControl(part, tab);
	}

	/**
	 * Inner tab whose fields, buttons and listeners all read and write the shared paramList, so
	 * createControls must have run before any selection, save or conversion callback fires.
	 */
	public class H264ConvertTab extends DirectoryBasedDropSomething {

		//FFMPEG Execute
		private FFMpegExecuter ffmpegExecuter;

		//ドラッグ状態を設定するためのラベル
		private Label dragHere;
		//現在タブ
		private String currentTarget;

		//AVISYnthを使うかboolean値
		private Button avisynth;
		//設定リストのリスト(現在は使ってない)
		private java.util.List settingList;

		//テーブルビューア(設定ファイル)
		private GenericParametersTableViewer tableViewer;
		
		/**
		 * Every option widget, in creation order; the save check, the map builder and the table
		 * loader all walk this list, so a widget that skips addParamList is neither saved nor sent
		 * to ffmpeg.
		 */
		private java.util.List<ParamItem> paramList;

		/**
		 * Registers a widget and hooks the shared modification listener, so itemModifyCheck must
		 * be created before the first call.
		 */
		public void addParamList(ParamItem item) {
			paramList.add(item);
			item.setParamItemActionListener(itemModifyCheck);
		}
		
		/**
		 * Single listener shared by all param items; created at the top of createControls before
		 * any addParamList call.
		 */
		ItemModifyCheck itemModifyCheck;
		
		/**
		 * Recomputes the save button state from scratch on each change: it scans paramList and
		 * stops at the first modified item, so one edited field is enough to enable saving and
		 * undoing every edit disables it again.
		 */
		public class ItemModifyCheck implements ParamItemActionListener {
			public void paramItemModified(ParamItem source) {
				boolean modified = false;
				for(int i = 0; i < paramList.size(); i++) {
					ParamItem item = paramList.get(i);
					if(item.isModified()) {
						modified = true;
						break;
					}
				}
				// With an empty paramList the loop never runs and the button ends up disabled.
				saveSetting.setEnabled(modified);
			}
		}
		
		//設定保存ボタン
		private Button saveSetting;
		
		/**
		 * Forwards table selection changes so picking another saved setting reloads every field.
		 */
		public class SelectChanged implements ISelectionChangedListener {
			public void selectionChanged(SelectionChangedEvent event) {
				tableSelectionChanged();
			}
		}
		
		
		
		/**
		 * Builds the map that is saved or sent to ffmpeg; values of length zero are left out, so a
		 * blank combo or text field drops its key entirely instead of storing an empty string. For
		 * example, with aspect blank and vcodec "h264", the map holds vcodec but no aspect key.
		 */
		public Map toNewParameterMap() {
			
			Map parameterMap = new HashMap();
			for(int i = 0; i < paramList.size(); i++) {
				ParamItem item = paramList.get(i);
				if(item.getValue().length() > 0) {
					parameterMap.put(item.getKey(), item.getValue());
				}
			}
			return parameterMap;
		}

		/**
		 * Copies the selected saved setting into the widgets; the save button is disabled first
		 * because the fields now mirror a stored row.
		 */
		public void tableSelectionChanged() {
			saveSetting.setEnabled(false);
			// A selection index below zero means no row is selected, and then the fields keep
			// their current values.
			int selection = tableViewer.getTable().getSelectionIndex();
			if(selection >= 0) {
				log.info("table item changed:" + selection);
				GenericParameters parameters = (GenericParameters) tableViewer.getTable().getItem(tableViewer.getTable().getSelectionIndex()).getData();
				log.info("size:" + paramList.size());
				Map map = parameters.getParameters();

				// Every widget is assigned, not only the keys in the map, so values from the
				// previously selected row do not leak into this one.
				for(int i = 0; i < paramList.size(); i++) {
					ParamItem item = paramList.get(i);
					String value = (String) map.get(item.getKey());
					if(value != null) {
						log.info(item.getKey() + "," +  value);
						item.setValue(value);
					} else {
						// A key missing from the stored map becomes an empty value, which is the
						// counterpart of toNewParameterMap dropping empty values.
						item.setValue("");
					}
				}
			}
			
		}
		
		/**
		 * Saves the current field values either over the selected setting or as a new named entry,
		 * then writes the whole list back to the preference store.
		 */
		public class GenericSave implements SelectionListener {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// The dialog is prefilled with a copied name and the comment of the current row,
				// so the user either keeps them to overwrite or renames to add.
				GenericParameters parameter = tableViewer.getCurrentSelection();
				String newName = tableViewer.copiedName(parameter);
				GenericParametersSaveDialog dialog = new GenericParametersSaveDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
				dialog.setName(newName);
				dialog.setComment(parameter.getComment());
				int ret = dialog.open();
				// Only a return of 0 from open saves; any other result leaves the table and store
				// untouched.
				if(ret == 0) {
					log.info("Save:" + dialog.isSaveOverwrite());
					Map newMap = toNewParameterMap();
					// Overwrite replaces the selected object's parameters in place; otherwise a
					// new entry is appended and the viewer refreshed so it shows the extra row.
					if(dialog.isSaveOverwrite()) {
						parameter.setParameters(newMap);
						parameter.setComment(dialog.getComment());
					} else {
						GenericParameters newParam= new GenericParameters(newMap);
						newParam.setName(dialog.getName());
						newParam.setComment(dialog.getComment());
						tableViewer.getGenericParameters().add(newParam);
						tableViewer.refresh();
					}
					// The selected index is captured before the store write and restored after it,
					// so if the write reloads the table through PreferenceStoreMonitor, which
					// selects row 0, the user's row is still selected afterwards.
					int selection = tableViewer.getTable().getSelectionIndex();
					
					// The entire list, not only the edited row, is serialised into one string
					// under "h264setting.h264_settings", the same key createControls and
					// updateSettingTable read back.
					GenericParameters[] infos = (GenericParameters[]) tableViewer.getGenericParameters().toArray(new GenericParameters[0]);
					String newValue = GenericParametersFieldEditor.toStoreString(infos);
					getPreferenceStore().setValue("h264setting.h264_settings", newValue);
					
					tableViewer.getTable().setSelection(selection);
					
					// Reloading the fields from the saved row also disables the save button again.
					tableSelectionChanged();
				}
			}
		}
		
		//タブ作成メイン
		public Composite createControls(Composite parent) {
			// Both must exist before the first addParamList call below, which appends to paramList
			// and attaches itemModifyCheck.
			itemModifyCheck = new ItemModifyCheck();
			paramList = new ArrayList();
			
			//親コンポジット
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(1, true));
			
			//変換設定のテーブルコンポジット
			Composite listComposite = new Composite(composite, SWT.NONE);
			listComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			listComposite.setLayout(new GridLayout(2, false));

			// Saved settings come from one preference string; loadList turns it into the rows
			// shown in the table.
			List list = GenericParametersTableViewer
			.loadList(getPreferenceStore().getString(
					"h264setting.h264_settings"));

			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.heightHint = 40;
			
			tableViewer = new GenericParametersTableViewer(listComposite);
			tableViewer.getTable().setLayoutData(gd);
			tableViewer.setGenericParametersList(list);
			tableViewer.addSelectionChangedListener(new SelectChanged());
			
			saveSetting = new Button(listComposite, SWT.NONE);
			
			saveSetting.setText(Messages.getString("h264converter.save"));
			// Starts disabled and is enabled only by ItemModifyCheck once some field differs from
			// its loaded value.
			saveSetting.setEnabled(false);
			saveSetting.addSelectionListener(new GenericSave());
			settingList = new ArrayList();
			
			
			

			// 設定を保存するオブジェクト
			this.setPreferenceKey(H264CONVERT);
			// The key is set on the line before this, so the Avisynth listener and restoreControl
			// below both use the "h264convert" prefix.
			SavePreferenceStore savePreference = new SavePreferenceStore();

			//設定切り替えTab
			CTabFolder tab = new CTabFolder(composite,
					SWT.FLAT | SWT.BOTTOM);
			tab.setLayoutData(new GridData(GridData.FILL_BOTH));

					
			Composite basicComposite = new Composite(tab, SWT.NONE);
			basicComposite.setLayout(new GridLayout(1, true));

			// Local variable distinct from the outer tabItem1 field; it belongs to the inner
			// settings folder, whose pages are Basic, Advanced and Advanced2.
			CTabItem tabItem1 = new CTabItem(tab, SWT.NONE);
			tabItem1.setText("Basic");
			tabItem1.setControl(basicComposite);

			//変換対象ディレクトリコンポジットの作成
			createDirectoryInfo(basicComposite);
			//Avisynthを使うかのチェックボックス
			avisynth = new Button(basicComposite, SWT.CHECK);
			avisynth.setText(Messages.getString("pspconvert.use_avisynth"));
			avisynth.setToolTipText(Messages.getString("pspconvert.use_avisynth_tooltip"));
			// Each click on the checkbox stores its state at once through storeControl.
			avisynth.addSelectionListener(savePreference);

			
			//Drag here表示用ラベル
			dragHere = new Label(basicComposite, SWT.NONE);
			// Labels created before this point cannot show status text, because setMessage and
			// setErrorMessage skip a null dragHere; the next call restores the checkbox from the
			// store.
			dragHere.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


			//以前に終了した状態に設定する。
			restoreControl(avisynth);
				
			Group formatGroup = new Group(basicComposite, SWT.NONE);
			formatGroup.setText("Format");
			formatGroup.setLayout(new GridLayout(2, true));

			{

			// The third argument is the key used in the parameter map and the stored setting; the
			// fourth is the label text shown.
			ParamCombo extension = new ParamCombo(formatGroup, SWT.NONE, "EXTENSION", "[Exteision]", new String[]{"mp4", "3gp", "3g2", "mov", "avi", "m4v"});
			addParamList(extension);
			
			ParamCombo f = new ParamCombo(formatGroup, SWT.NONE, "f", "Format(f)", new String[]{"mp4", "3gp" , "3g2", "psp", "mov"});
			addParamList(f);
			}
				
			Group vgroup = new Group(basicComposite, SWT.NONE);
			vgroup.setLayout(new GridLayout(6, false));

			
			vgroup.setText("Video");
			GridData vdata = new GridData();
			vdata.minimumHeight = 120;
			vdata.grabExcessVerticalSpace = false;
			vgroup.setLayoutData(vdata);

			{
			
			ParamCombo vcodec = new ParamCombo(vgroup, SWT.NONE, "vcodec", "vcodec", new String[]{"h264", "mpeg4", "xvid"});
			addParamList(vcodec);
			

			ParamCombo r = new ParamCombo(vgroup, SWT.NONE, "r", "rate", new String[]{"12", "14.895", "15", "25", "29.97",  "30", "ntsc", "pal", "30000/1001"});
			addParamList(r);

			// A leading empty entry lets the user clear the field, which removes the key from the
			// parameter map sent to ffmpeg.
			ParamCombo s = new ParamCombo(vgroup, SWT.NONE, "s", "size", new String[]{"", "176x144", "176x144", "208x176", "416x352", "208x208", "320x240", "640x480", "720x480"});
			addParamList(s);
			
			
			//video bitrate
			ParamCombo b = new ParamCombo(vgroup, SWT.NONE, "b", "bitrate(b)", new String[]{"384k", "700k", "768k", "1536k", "3072k" });
			addParamList(b);

			ParamCombo bt = new ParamCombo(vgroup, SWT.NONE, "bt", "bt", new String[]{"384k", "700k", "768k", "1536k", "3072k" });
			addParamList(bt);

			
			ParamCombo bufsize = new ParamCombo(vgroup, SWT.NONE, "bufsize", "bufsize", new String[]{"224k", "384k", "700k", "768k", "1536k", "3072k", "4096k" });
			addParamList(bufsize);
			ParamCombo maxrate = new ParamCombo(vgroup, SWT.NONE, "maxrate", "maxrate", new String[]{"384k", "768k", "1000k", "1536k", "3072k","4000k", "10000k" });
			addParamList(maxrate);
			
			ParamCombo vtag = new ParamCombo(vgroup, SWT.NONE, "vtag", "vtag", new String[]{"XVID", "mp4v", "DX50"});
			addParamList(vtag);
			ParamCombo crf = new ParamCombo(vgroup, SWT.NONE, "crf", "crf", new String[]{"15", "20", "26", "32", "34"});
			addParamList(crf);
			ParamCombo level = new ParamCombo(vgroup, SWT.NONE, "level", "level", new String[]{"13", "21", "30"});
			addParamList(level);

			ParamCombo aspect = new ParamCombo(vgroup, SWT.NONE, "aspect", "aspect", new String[]{"", "4:3", "16:9"});
			addParamList(aspect);

			// Boolean items are registered like the others, so their value also passes through the
			// length check in toNewParameterMap.
			ParamBoolean sameq = new ParamBoolean(vgroup, SWT.NONE, "sameq", "sameq");
			addParamList(sameq);
			ParamBoolean vn = new ParamBoolean(vgroup, SWT.NONE, "vn", "vn");
			addParamList(vn);

			ParamBoolean deinterlace = new ParamBoolean(vgroup, SWT.NONE, "deinterlace", "deinterlace");
			addParamList(deinterlace);
			}
				
			Group agroup = new Group(basicComposite, SWT.NONE);

			agroup.setText("Audio");
			agroup.setLayout(new GridLayout(6, false));
			GridData adata = new GridData();
			adata.minimumHeight = 120;
			adata.grabExcessVerticalSpace = false;
			agroup.setLayoutData(adata);

			{
			ParamCombo acodec = new ParamCombo(agroup, SWT.NONE, "acodec", "acodec", new String[]{"aac", "mp3"});
			addParamList(acodec);

			//audio bitrate
			ParamCombo ab = new ParamCombo(agroup, SWT.NONE, "ab", "ab", new String[]{"32k", "64k", "96k", "128k", "160k"});
			addParamList(ab);

			//audio sample rate in Hz (e.g. 44100).
			ParamCombo ar = new ParamCombo(agroup, SWT.NONE, "ar", "ar", new String[]{"","8000", "16000", "22050", "24000", "32000", "44100", "48000"}); 
			addParamList(ar);

			//ac	 audio channels.
			ParamCombo ac = new ParamCombo(agroup, SWT.NONE, "ac", "ac", new String[]{"", "2", "1"});
			addParamList(ac);

			//audio volume
			ParamCombo vol = new ParamCombo(agroup, SWT.NONE, "vol", "vol", new String[]{"", "224", "256", "288", "320", "352", "384"});
			addParamList(vol);

			ParamBoolean an = new ParamBoolean(agroup, SWT.NONE, "an", "an");
			addParamList(an);
			}

			Composite advancedComposite = new Composite(tab, SWT.NONE);
			advancedComposite.setLayout(new GridLayout(1, true));

			CTabItem tabItem2 = new CTabItem(tab, SWT.NONE);
			tabItem2.setText("Advanced");
			tabItem2.setControl(advancedComposite);

			{
			// The check group stores several chosen names under the single key "flags".
			ParamCheckGroup flags = new ParamCheckGroup(advancedComposite, SWT.NONE, "flags", "flags", new String[]{"mv4", "obmc", "qpel", "loop", "gmc", "mv0", "part", "gray", "psnr", "naq", "ildct", "low_delay", "alt", "bitexact", "aic" ,"umv", "cbp", "qprd", "aiv", "slice", "ilme","scan_offset", "cgop"}, 12);
			addParamList(flags);
			// Help text built line by line and attached as the group's tooltip.
			String text="";
			text+= "-flags             <flags> EDVA.\n";
			text+= "   mv4                     E.V.. use four motion vector by macroblock (mpeg4)\n";
			text+= "   obmc                    E.V.. use overlapped block motion compensation (h263+)\n";
			text+= "   qpel                    E.V.. use 1/4 pel motion compensation\n";
			text+= "   loop                    E.V.. use loop filter\n";
			text+= "   gmc                     E.V.. use gmc\n";
			text+= "   mv0                     E.V.. always try a mb with mv=<0,0>\n";
			text+= "   part                    E.V.. use data partitioning\n";
			text+= "   gray                    EDV.. only decode/encode grayscale\n";
			text+= "   psnr                    E.V.. error[?] variables will be set during encoding\n";
			text+= "   naq                     E.V.. normalize adaptive quantization\n";
			text+= "   ildct                   E.V.. use interlaced dct\n";
			text+= "   low_delay               EDV.. force low delay\n";
			text+= "   alt                     E.V.. enable alternate scantable (mpeg2/mpeg4)\n";
			text+= "   trell                   E.V.. use trellis quantization\n";
			text+= "   bitexact                EDVAS use only bitexact stuff (except (i)dct)\n";
			text+= "   aic                     E.V.. h263 advanced intra coding / mpeg4 ac prediction\n";
			text+= "   umv                     E.V.. use unlimited motion vectors\n";
			text+= "   cbp                     E.V.. use rate distortion optimization for cbp\n";
			text+= "   qprd                    E.V.. use rate distortion optimization for qp selection\n";
			text+= "   aiv                     E.V.. h263 alternative inter vlc\n";
			text+= "   slice                   E.V..\n";
			text+= "   ilme                    E.V.. interlaced motion estimation\n";
			text+= "   scan_offset             E.V.. will reserve space for svcd scan offset user data\n";
			text+= "   cgop                    E.V.. closed gop\n";
			flags.setToolTipText(text);
			}
			
				//advanced
				
				
				
			Group group1 = new Group(advancedComposite, SWT.NONE);
			group1.setLayout(new GridLayout(7, false));

			{
				ParamCombo b_strategy= new ParamCombo(group1, SWT.NONE, "b_strategy", "b_strategy", new String[]{"", "0","1" });
				addParamList(b_strategy);
				
				ParamCombo trellis = new ParamCombo(group1, SWT.NONE, "trellis", "trellis", new String[]{"", "0","1", "2" });
				addParamList(trellis);
		 	  

			ParamCombo refs = new ParamCombo(group1, SWT.NONE, "refs", "refs", new String[]{"", "0", "1" });
			addParamList(refs);
		 	
			ParamCombo bf = new ParamCombo(group1, SWT.NONE, "bf", "bf", new String[]{"", "0","1", "2", "3", "4", "5"});
			addParamList(bf);

			ParamCombo coder = new ParamCombo(group1, SWT.NONE, "coder", "coder", new String[]{"", "0","1" });
			addParamList(coder);

			ParamCombo g = new ParamCombo(group1, SWT.NONE, "g", "g", new String[]{"", "12", "18","32", "50", "100","200", "250","300" });
			addParamList(g);
		 	
			ParamCombo deblockalpha = new ParamCombo(group1, SWT.NONE, "deblockalpha", "deblockalpha", new String[]{"", "0", "1" });
			addParamList(deblockalpha);
			
			ParamCombo deblockbeta = new ParamCombo(group1, SWT.NONE, "deblockbeta", "deblockbeta", new String[]{"", "0", "1"  });
			addParamList(deblockbeta);

			//MacroBlock Decision
			ParamCombo mbd = new ParamCombo(group1, SWT.NONE, "mbd", "mbd", new String[]{"", "0", "1", "rd" });
			addParamList(mbd);
			//chroma deblocking
			ParamCombo chroma = new ParamCombo(group1, SWT.NONE, "chroma", "chroma", new String[]{"", "0", "1" });
			addParamList(chroma);
			ParamCombo brdo = new ParamCombo(group1, SWT.NONE, "brdo", "brdo", new String[]{"", "0", "1" });
			addParamList(brdo);
			
			ParamCombo slice = new ParamCombo(group1, SWT.NONE, "slice", "slice", new String[]{"", "0", "1", "2" });
			addParamList(slice);
			
			ParamCombo subq = new ParamCombo(group1, SWT.NONE, "subq", "subq", new String[]{"", "0", "1", "6" });
			addParamList(subq);
		 	
			ParamCombo sc_threshold = new ParamCombo(group1, SWT.NONE, "sc_threshold", "sc_threshold", new String[]{"", "0", "1", "40" });
			addParamList(sc_threshold);
		 	
			ParamCombo i_qfactor = new ParamCombo(group1, SWT.NONE, "i_qfactor", "i_qfactor", new String[]{"", "0", "0.71", "0.71428572" });
			addParamList(i_qfactor);
		 	
			ParamCombo qmin = new ParamCombo(group1, SWT.NONE, "qmin", "qmin", new String[]{"", "0", "1", "3", "7", "10", "23" });
			addParamList(qmin);

			ParamCombo qmax = new ParamCombo(group1, SWT.NONE, "qmax", "qmax", new String[]{"", "1", "5", "25", "35", "40", "51" });
			addParamList(qmax);
			ParamCombo qdiff = new ParamCombo(group1, SWT.NONE, "qdiff", "qdiff", new String[]{"", "0", "1", "2", "3", "4" });
			addParamList(qdiff);
			ParamCombo loop = new ParamCombo(group1, SWT.NONE, "loop", "loop", new String[]{"", "0", "1" });
			addParamList(loop);

			ParamCombo qscale = new ParamCombo(group1, SWT.NONE, "qscale", "qscale", new String[]{"", "1", "5" });
			addParamList(qscale);

			ParamCombo target = new ParamCombo(group1, SWT.NONE, "target", "target", new String[]{"", "ntsc-dvd", "dvd", "vcd", "dv" });
			addParamList(target);
			
			ParamCombo profile = new ParamCombo(group1, SWT.NONE, "profile", "profile", new String[]{"", "aac_main", "aac_low", "aac_ssr", "aac_ltp"});
			addParamList(profile);
			
			ParamCombo qcomp = new ParamCombo(group1, SWT.NONE, "qcomp", "qcomp", new String[]{"", "0", "0.6" });
			addParamList(qcomp);
			

			ParamCombo keyint_min = new ParamCombo(group1, SWT.NONE, "keyint_min", "keyint_min", new String[]{"", "0", "1", "25"});
			addParamList(keyint_min);
			}

			Group group2 = new Group(advancedComposite, SWT.NONE);
			group2.setLayout(new GridLayout(6, false));

			{
			
			ParamCombo cmp = new ParamCombo(group2, SWT.NONE, "cmp", "cmp", new String[]{"", "sad", "sse", "satd", "dct", "psnr", "bit", "rd", "zero", "vsad", "vsse", "sad", "w53", "w97", "dctmax", "chroma"});
			addParamList(cmp);
			ParamCombo subcmp = new ParamCombo(group2, SWT.NONE, "subcmp", "subcmp", new String[]{"", "sad", "sse", "satd", "dct", "psnr", "bit", "rd", "zero", "vsad", "vsse", "sad", "w53", "w97", "dctmax", "chroma"});
			addParamList(subcmp);
			ParamCombo rc_eq = new ParamCombo(group2, SWT.NONE, "rc_eq", "rc_eq", new String[]{"", "\"blurCplx^(1-qComp)\""});
			addParamList(rc_eq);
		 	
			ParamCombo me = new ParamCombo(group2, SWT.NONE, "me", "me", new String[]{"", "zero", "full", "log", "phods", "epzs", "x1", "hex", "umh", "iter"});
			addParamList(me);
			
			ParamCombo me_method = new ParamCombo(group2, SWT.NONE, "me_method", "me_method", new String[]{"", "0", "1", "8"});
			addParamList(me_method);

			ParamCombo me_range = new ParamCombo(group2, SWT.NONE, "me_range", "me_range", new String[]{"", "16", "21"});
			addParamList(me_range);
			}
			{
			// Registered under key "partitions"; the local variable name differs but the key is
			// what is saved and sent.
			ParamCheckGroup partisions = new ParamCheckGroup(advancedComposite, SWT.NONE, "partitions", "partitions", new String[]{"parti4x4", "parti8x8", "partp4x4", "partp8x8", "partb8x8"}, 5);
			partisions.setToolTipText("-partitions        <flags> E.V.. macroblock subpartition sizes to consider");
			addParamList(partisions);
			}
			Composite advancedComposite2 = new Composite(tab, SWT.NONE);
			advancedComposite2.setLayout(new GridLayout(1, true));

			CTabItem tabItem3 = new CTabItem(tab, SWT.NONE);
			tabItem3.setText("Advanced2");
			tabItem3.setControl(advancedComposite2);

			{
			ParamCheckGroup flags2 = new ParamCheckGroup(advancedComposite2, SWT.NONE, "flags2", "flags2", new String[]{"fast", "sgop", "noout", "local_header", "bpyramid", "wpred", "mixed_refs", "dct8x8", "fastpskip", "aud", "brdo", "skiprd", "ivlc", "drop_frame_timecode", "non_linear_q"}, 8);
			addParamList(flags2);
			String text2 = "";
			text2+="-flags2            <flags> EDVA.\n";
			text2+="   fast                    E.V.. allow non spec compliant speedup tricks\n";
			text2+="   sgop                    E.V.. strictly enforce gop size\n";
			text2+="   noout                   E.V.. skip bitstream encoding\n";
			text2+="   local_header            E.V.. place global headers at every keyframe instead of in extradata\n";
			text2+="   bpyramid                E.V.. allows B-frames to be used as references for predicting\n";
			text2+="   wpred                   E.V.. weighted biprediction for b-frames (H.264)\n";
			text2+="   mixed_refs              E.V.. one reference per partition, as opposed to one reference per macroblock\n";
			text2+="   dct8x8                  E.V.. high profile 8x8 transform (H.264)\n";
			text2+="   fastpskip               E.V.. fast pskip (H.264)\n";
			text2+="   aud                     E.V.. access unit delimiters (H.264)\n";
			text2+="   brdo                    E.V.. b-frame rate-distortion optimization\n";
			text2+="   skiprd                  E.V.. RD optimal MB level residual skipping\n";
			text2+="   ivlc                    E.V.. intra vlc table\n";
			text2+="   drop_frame_timecode         E.V..\n";
			text2+="   non_linear_q            E.V.. use non linear quantizer\n";
			flags2.setToolTipText(text2);
			}
			
			Group group_time = new Group(advancedComposite2, SWT.NONE);
			group_time.setText("Time");
			group_time.setLayout(new GridLayout(7, false));

			{
			// Free-text fields, so start time and duration are passed on as typed, without a
			// preset list.
			ParamText ss = new ParamText(group_time, SWT.NONE, "ss", "start");
			addParamList(ss);

			ParamText t = new ParamText(group_time, SWT.NONE, "t", "duration");
			addParamList(t);
			}
			
			Group group_crop = new Group(advancedComposite2, SWT.NONE);
			group_crop.setText("Crop");
			group_crop.setLayout(new GridLayout(7, false));

			{
			ParamText croptop = new ParamText(group_crop, SWT.NONE, "croptop", "croptop");
			addParamList(croptop);
			ParamText cropbottom = new ParamText(group_crop, SWT.NONE, "cropbottom", "cropbottom");
			addParamList(cropbottom);
			ParamText cropleft = new ParamText(group_crop, SWT.NONE, "cropleft", "cropleft");
			addParamList(cropleft);
			ParamText cropright = new ParamText(group_crop, SWT.NONE, "cropright", "cropright");
			addParamList(cropright);
			}
			
			Group group_pad = new Group(advancedComposite2, SWT.NONE);
			group_pad.setText("Padding");
			group_pad.setLayout(new GridLayout(7, false));

			{
				ParamText padtop = new ParamText(group_pad, SWT.NONE, "padtop", "padtop");
				addParamList(padtop);
				ParamText padbottom = new ParamText(group_pad, SWT.NONE, "padbottom", "padbottom");
				addParamList(padbottom);
				ParamText padleft = new ParamText(group_pad, SWT.NONE, "padleft", "padleft");
				addParamList(padleft);
				ParamText padright = new ParamText(group_pad, SWT.NONE, "padright", "padright");
				addParamList(padright);

				// Only blank and two fixed strings are offered, and blank again means the option
				// is omitted.
				ParamCombo padcolor = new ParamCombo(group_pad, SWT.NONE, "padcolor", "padcolor", new String[]{"", "000000","ffffff"});
				addParamList(padcolor);
				}

			{
				ParamCheckGroup debug = new ParamCheckGroup(advancedComposite2, SWT.NONE, "debug", "debug", new String[]{"pict", "rc", "bitstream", "qp", "mv", "dct_coeff", "skip", "startcode", "pts", "er", "mmco", "bugs", "vis_qp", "vis_mb_type"}, 8);
				addParamList(debug);
			}
				
			
			//初期処理
			advancedComposite.setFocus();
			// The first page, Basic, is shown when the tab opens.
			tab.setSelection(0);
			tab.forceFocus();
			//状態登録開始
			updateStatus();

			// Watches plugin preferences so that a change to the stored settings list, from
			// another editor or from GenericSave, refreshes the table.
			Akj_betasPlugin.getDefault().getPluginPreferences()
			.addPropertyChangeListener(new PreferenceStoreMonitor());

			// Restores the row chosen last time; StoreSelect writes this index whenever the
			// selection changes.
			int defaultSelect = getPreferenceStore().getInt("h264setting.h264_settings_index");
			log.info("defaultSelect:" + defaultSelect);

			// A stored index beyond the table falls back to row 0, and a negative one is clamped
			// to 0. For example, with 3 rows a stored 2 selects row 2, while a stored 5 selects
			// row 0.
			if(tableViewer.getTable().getItemCount() > defaultSelect) {
				tableViewer.getTable().setSelection(Math.max(0, defaultSelect));
			} else if(tableViewer.getTable().getItemCount() > 0){
				tableViewer.getTable().setSelection(0);
			} else {
				log.info("item is empty");
			}
			// Called directly because a programmatic setSelection in SWT does not fire selection
			// listeners, so the fields would otherwise stay unfilled.
			tableSelectionChanged();
			// Added last, after the initial selection, so each later selection is persisted as the
			// default for the next session.
			tableViewer.addSelectionChangedListener(new StoreSelect());

			return composite;
		}

		/**
		 * Stores the current row index, which can be -1 when nothing is selected; createControls
		 * clamps that back to 0 on load.
		 */
		public class StoreSelect implements ISelectionChangedListener {
			public void selectionChanged(SelectionChangedEvent event) {
				getPreferenceStore().setValue("h264setting.h264_settings_index", tableViewer.getTable().getSelectionIndex());
			}
		}

		
		/**
		 * Reloads the table from the store; the previous selection is not kept, and row 0 is
		 * selected when any rows exist.
		 */
		public void updateSettingTable() {
			
			List list = GenericParametersTableViewer.loadList(Akj_betasPlugin
					.getDefault().getPreferenceStore().getString("h264setting.h264_settings"));
			tableViewer.setGenericParametersList(list);
			if(tableViewer.getTable().getItemCount() > 0) {
				tableViewer.getTable().setSelection(0);
			}

		}
		public class PreferenceStoreMonitor implements
				org.eclipse.core.runtime.Preferences.IPropertyChangeListener {

			public void propertyChange(
					org.eclipse.core.runtime.Preferences.PropertyChangeEvent event) {
				
				log.info(event.getProperty());
				// Only the settings-list key triggers a reload; any other property is just logged.
				if (event.getProperty().equals("h264setting.h264_settings")) {
					updateSettingTable();
				}
			}
		}

		//PSPディレクトリ指定
		public class SetPSPDir implements SelectionListener {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			/**
			 * Looks through file system roots for one holding both "PSP" and "VIDEO" entries and,
			 * for each match, switches output to that VIDEO folder instead of the source folder.
			 */
			public void widgetSelected(SelectionEvent e) {
				File[] roots = File.listRoots();

				//Rootから順次検索
				for(int i = roots.length - 1; i > 0; i--) {
					//PSPフォルダがあるか
					File tmp = new File(roots[i], "PSP");
					if(tmp.exists()) {
						//対応するVideoフォルダがあるか
						File videoFolder = new File(roots[i], "VIDEO");
						if(videoFolder.exists()) {
							//それぞれ設定する。
							directoryChooser.setEnabled(true);
							// Clearing same-folder and setting the chooser before updateStatus
							// makes the status check see a usable export folder.
							samefolder.setSelection(false);
							directoryChooser.setFile(videoFolder);
							updateStatus();
						}
					}
				}
			}
		}
			

		//設定の保存(Control値);
		public class SavePreferenceStore implements SelectionListener {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			/**
			 * The event source is passed straight on; storeControl ignores any control other than
			 * the Avisynth checkbox.
			 */
			public void widgetSelected(SelectionEvent e) {
				storeControl((Control) e.getSource());
			}
			
			
		}

		//設定を戻す。(Control値)
		public void restoreControl(Control control) {
			// Reads the boolean under preference key plus ".avisynth"; controls other than the
			// checkbox are left as they are.
			IPreferenceStore store = getPreferenceStore();
			if (control == avisynth) {
				avisynth.setSelection(store.getBoolean(this
						.getPreferenceKey()
						+ "." + AVISYNTH));
			}
		}


		
		/**
		 * Selects the first item equal to value; if none matches, the current selection stays
		 * unchanged.
		 */
		public void selectCombo(CCombo combo, String value) {
			int s = combo.getItemCount();
			for(int i = 0; i < s; i++) {
					if(combo.getItem(i).equals(value)) {
							combo.select(i);
							break;
					}
			}
		}

		//設定を保存
		public void storeControl(Control control) {
			IPreferenceStore store = getPreferenceStore();
			// Mirrors restoreControl with the same key, so a stored value is what the next
			// createControls restores.
			if (control == avisynth) {
                store.setValue(this.getPreferenceKey() + "."
						+ AVISYNTH,
						avisynth.getSelection());
			}
		}

		

		/**
		 * Converts a bit rate and a size in megabytes into the playing time that fits, formatted
		 * as HH:MM:SS with each part padded to at least two digits.
		 */
		public String toTime(long bps, long maxMega) {
			
			long bytes = bps / 8;
			
			// Example: bps 800000 gives 100000 bytes per second; maxMega 100 gives 104857600
			// bytes, so 1048 seconds, split into 0 hours, 17 minutes and 28 seconds, giving
			// "00:17:28".
			long second = (maxMega * 1024 * 1024) / bytes;
			long hour = second / (60 * 60);
			second = second % (60*60);
			long min = second / 60;
			long sec = second % 60;
			// Hours are only padded, not limited, so 100 or more hours show three digits.
			String hstring = 	"" + hour;
			if(hstring.length() < 2) {
				hstring = "0" + hstring;
			}
			
			String mstring = 	"" + min;
			if(mstring.length() < 2) {
				mstring = "0" + mstring;
			}
			String sstring = 	"" + sec;
			if(sstring.length() < 2) {
				sstring = "0" + sstring;
			}

			return hstring + ":" + mstring + ":" + sstring;
		}
		
		/**
		 * Uses the executer made in beforeConvert, so it must be called after it.
		 */
		public void inconvert(File file) {
			ffmpegExecuter.execute(new File[] { file });
		}

		/**
		 * Makes a fresh executer per batch and configures it from the current widget values, so
		 * unsaved edits apply to the conversion even though the table row is unchanged.
		 */
		public void beforeConvert() {
			this.ffmpegExecuter = new FFMpegExecuter();
			ffmpegExecuter.setExecuteListener(new FFMpegMonitor());

			// Blank fields are absent from this map and therefore are not passed to ffmpeg.
			Map newMap = toNewParameterMap();

			GenericParameters setting = new GenericParameters(newMap);
			GenericParametersFFMpegPreference preference = new GenericParametersFFMpegPreference(setting);

			//ffmpegパスを設定をダイアログから読み込む。
			String ffmpegPath = FFMpegUI.getFFmpeg();
			preference.setFfmpegPath(ffmpegPath);

			log.info(preference);
			
			// Two threads are requested only when the thread option is on and the video codec is
			// exactly "h264"; every other codec keeps the preference default.
			boolean threads = FFMpegUI.isUseThread();
			if(threads) {
				if("h264".equals(preference.getVideoCodec())) {
					preference.setThreads(2);
				}
			}
			
			ffmpegExecuter.setFfmpegPreference(preference);
			ffmpegExecuter.setUseAvisynth(avisynth.getSelection());
			// An empty array is passed, so no extension is listed as an exception to Avisynth use.
			ffmpegExecuter.setIgnoreAvisynthExtensions(new String[] { });
			
			ffmpegExecuter.setSameDirectory(samefolder.getSelection());
			ffmpegExecuter.setBackup(backup.getSelection());

			
			// The export directory is set only when output does not go beside the source file.
			if (!samefolder.getSelection()) {
				ffmpegExecuter.setExportDir(directoryChooser.getAbsoluteFilePath());
			}
		}

		public void afterConvert() {}

		/**
		 * Receives per-file events from the executer and turns them into progress, console output
		 * and thumbnails.
		 */
		public class FFMpegMonitor implements DirectryBasedExecuterListener {
			public void beforeConvert() {
			}

			/**
			 * Resets the progress bar once the whole batch ends.
			 */
			public void afterConvert() {
				setProgress(0);
			}

			/**
			 * Estimates the output size to scale the progress bar before ffmpeg starts writing.
			 */
			public void startConvert(File file) {
				setProgress(0);
				FFMpegFLVParser parser = new FFMpegFLVParser(ffmpegExecuter.getFfmpegPreference().getFfmpegPath()); // ffmpeg執行パスで更新
				FLVInfomation info = parser.parseFile(file);
				// Uses the input's duration and the sum of the configured video and audio bit
				// rates to guess the output size in kilobytes.
				int guessSize = FFMpegPreference.toKBytes(info.getDuration(), ffmpegExecuter.getFfmpegPreference().getVideoBitrate() + ffmpegExecuter.getFfmpegPreference().getAudioBitrate());
				log.info("guessSize:" + guessSize);
				// Adds a 10% margin; compound assignment converts the result back to int,
				// truncating it, so 1000 becomes 1100.
				guessSize *= 1.10;
				setProgressMaxBytes(guessSize);
			}

			/**
			 * After logging completion, a JPEG thumbnail is written next to the output file, under
			 * the output name with its extension changed to jpg.
			 */
			public void endConvert(File file) {
				setProgress(100);
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("[complete:h264]" + file.getAbsolutePath() +"\n\n");
				String name = FileNameUtils.getChangedExtensionName(ffmpegExecuter.getCurrentOutputFile(), "jpg", true);
				File jpegFile = new File(name);
				ThumbnailManager.makeThumbnail(file, 3, jpegFile);
			}
			/**
			 * Failures are only printed; the batch itself is not stopped here.
			 */
			public void faildConvert(File file, String message) {
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("[faild:h264]" + message +"," + file.getAbsolutePath() + "\n\n");
			}
			/**
			 * Every ffmpeg line goes to the error console, and only lines recognised as progress
			 * advance the progress bar.
			 */
			public void printProcess(String line) {
				Akj_betasPlugin.getDefault().getProcessPrinter().printError(line);
				if (FFMpegUtils.isProgressString(line)) {
					progressBytes(FFMpegUtils.getProgressSize(line));
				}
			}

			/**
			 * Delegates to the shared controller created in createTab, whose answer decides
			 * whether the existing output is replaced.
			 */
			public boolean askOverwrite(File output) {
				return FileOverwriteControler.askOverwrite(fileOverwriteControler, output);
			}
		}

		/**
		 * Refuses conversion when the ffmpeg path from FFMpegUI fails the availability check,
		 * before the base class checks are consulted.
		 */
		@Override
		public boolean isCanConvert() {
			String ffmpegPath = FFMpegUI.getFFmpeg();
			if(!FFMpegUtils.isFFMpegAvailable(ffmpegPath)) {
				return false;
			}
			
			return super.isCanConvert();
		}
		
		/**
		 * Works only once beforeConvert has created the executer.
		 */
		public void cancelConvert() {
			ffmpegExecuter.cancel();
		}

		/**
		 * Conversion needs either same-folder output or a chosen export folder; for example,
		 * same-folder unchecked with no folder chosen shows the red error and blocks conversion.
		 */
		public void updateStatus() {

			if (!samefolder.getSelection() && (directoryChooser.getFile() == null)) {
				setErrorMessage(Messages.getString("dropsomething.choose_folder"));
				setCanConvert(false);
			} else {
				setMessage(Messages.getString("dropsomething.drag_folder"));
				setCanConvert(true);
			}
		}
		
		public void setMessage(String text) {
			if (dragHere != null) {
				// Normal messages are drawn in green (64, 255, 64), while errors use pure red.
				dragHere.setForeground(new Color(null, 64, 255, 64));
				dragHere.setText(text);
			}
		}
		
		public void setErrorMessage(String text) {
			if (dragHere != null) {
				dragHere.setForeground(new Color(null, 255, 0, 0));
				dragHere.setText(text);
			}
		}

		/**
		 * All preference reads and writes in this tab go through the plugin's single store.
		 */
		public IPreferenceStore getPreferenceStore() {
			return Akj_betasPlugin.getDefault().getPreferenceStore();
		}

		/**
		 * Construction is delegated to the base class; fields such as paramList stay unset until
		 * createControls runs.
		 */
		public H264ConvertTab(Composite parent, int style) {
			super(parent, style);
		}

		/**
		 * Focus goes to the settings table, so the keyboard starts on the saved-setting list.
		 */
		public boolean setFocus() {
			return tableViewer.getTable().setFocus();
		}
	}
}
