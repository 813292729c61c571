/*
 * Builds an SWT tab where the user picks MPEG/DVD output settings and then has dropped files
 * converted by ffmpeg. createTab makes the tab item and the overwrite controller, then
 * createControl builds the MPEGConvertTab content. Each setting control writes its value to the
 * plugin preference store when selected, and is read back from the store when the tab is built,
 * under keys of the form "mpegconvert.<name>". beforeConvert makes a fresh FFMpegExecuter and
 * copies the current control values into its FFMpegPreference. inconvert then hands one file at a
 * time to that executer, and FFMpegMonitor reports the outcome to the plugin's process printer.
 */
package jp.quadevex.akjrcp.dropsomething;

import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;
import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ffmpeg.FFMpegExecuter;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * dropsomething のtabをcreateする作業をするclass
 */
public class MPEGConvertTabBuilder implements IDropSomething {

	/**
	 * Created in createTab and shared with FFMpegMonitor.askOverwrite, so every overwrite prompt
	 * of this tab uses the same controller bound to the tab folder's shell.
	 */
	private FileOverwriteControler fileOverwriteControler;

	/**
	 * Suffixes joined to the preference key with "." (for example "mpegconvert.video_bitrate");
	 * storeControl and restoreControl must use the same suffix for a control.
	 */
	public final static String TYPE_SELECT = "type_select";
	public final static String AVISYNTH = "avisynth";
	public final static String VIDEO_BITRATE = "video_bitrate";
	public final static String ASPECT_RATIO = "aspect_ratio";
	public final static String TWO_PASS = "twopass";
	public final static String MPEGCONVERT = "mpegconvert";
	public final static String DEINTERLACE = "deinterlace";

	private DropsomethingTab dtab;
	private CTabItem tabItem1;

	public void createControl(ViewPart part, CTabFolder tab) {
		// The tab content is built on the first call only (createTab ends with it).
		if ( dtab == null ){
			// tabItem1 must already exist here, because the new content is attached to it on the
			// next lines; createTab creates it before calling this method.
			dtab = new MPEGConvertTab(tab,SWT.NONE);
			dtab.setViewPart(part);
			tabItem1.setControl(dtab);
		}
	}


	
	public void createTab(ViewPart part, CTabFolder tab) {
		tabItem1 = new CTabItem(tab, SWT.NULL);
		tabItem1.setText("MPEG-Videos");
		tabItem1.setText(Messages.getString("dropsomething.mpegvideo"));
		// Built before createControl so that the controller exists by the time any conversion can
		// ask about overwriting.
		fileOverwriteControler = new FileOverwriteControler(tab.getShell());
		createControl(part, tab);
	}

	public class MPEGConvertTab extends DirectoryBasedDropSomething {

		private FFMpegExecuter ffmpegExecuter;

		private Label dragHere;

		private CCombo typeSelect;
		private Scale videoBitrateScale;
		private CCombo aspectRatio;
		private Button avisynth;
		private Button twoPass;
		private Button deinterlace;

		public MPEGConvertTab(Composite parent, int style) {
			super(parent, style);
		}

		/**
		 * 設定部分を構成します
		 */
		public Composite createControls(Composite parent) {

			// Must run before any restoreControl or storeControl call, since both build their keys
			// from getPreferenceKey().
			setPreferenceKey(MPEGCONVERT);

			SavePreferenceStore savePreference = new SavePreferenceStore();

			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(1, true));

			// 出力先の設定部分を構成する
			createDirectoryInfo(composite);

			// / 動画の設定
			Composite bitrateSetting = new Composite(composite, SWT.NONE);
			bitrateSetting.setLayout(new GridLayout(4, true));

			// ビットレート設定文字
			Label videobitrate = new Label(bitrateSetting, SWT.NONE);

			// ビットレート設定
			videoBitrateScale = new Scale(bitrateSetting, SWT.NONE);

			// The scale counts hundreds of kbit/s, so its range 1..98 gives a video bitrate of
			// 100..9800 kbit/s (see toLabel and beforeConvert).
			videoBitrateScale.setMaximum(98);
			videoBitrateScale.setMinimum(1);

			videoBitrateScale.addSelectionListener(savePreference);

			// Restored before the label updater exists, so updateLabel is called explicitly below
			// to show the restored value; a programmatic setSelection in SWT does not fire
			// selection listeners.
			restoreControl(videoBitrateScale);

			UpdateVideoBitrateLabel updateVideoBitrateLabel = new UpdateVideoBitrateLabel(
					videobitrate, videoBitrateScale);
			updateVideoBitrateLabel.updateLabel();

			// 種類設定コンボボックス
			typeSelect = new CCombo(composite, SWT.READ_ONLY);
			typeSelect.add(Messages.getString("dvd_720x480_mpeg2_ac3"));
			typeSelect.add(Messages.getString("dvd_352x240_mpeg2_ac3"));
			typeSelect.add(Messages.getString("dvd_720x480_mpeg2_mp2"));
			typeSelect.add(Messages.getString("dvd_352x240_mpeg2_mp2"));
			typeSelect.add(Messages.getString("dvd_352x240_mpeg1_mp2"));
			// Index 0 is the fallback when restoreControl finds no stored item text that matches
			// an entry.
			typeSelect.select(0);
			typeSelect.addSelectionListener(savePreference);

			twoPass = new Button(composite, SWT.CHECK);
			twoPass.setText(Messages.getString("mpegconvert.twopass"));
			twoPass.setToolTipText(Messages
					.getString("mpegconvert.twopass_tooltip"));
			twoPass.addSelectionListener(savePreference);

			avisynth = new Button(composite, SWT.CHECK);
			avisynth.setText(Messages.getString("flvconvert.use_avisynth"));
			avisynth.setToolTipText(Messages
					.getString("flvconvert.use_avisynth_tooltip"));
			avisynth.addSelectionListener(savePreference);

			deinterlace = new Button(composite, SWT.CHECK);
			deinterlace.setText(Messages.getString("mpegconvert.deinterlace"));
			deinterlace.setToolTipText(Messages
					.getString("mpegconvert.deinterlace_tooltip"));
			deinterlace.addSelectionListener(savePreference);

			Composite as = new Composite(composite, SWT.NONE);
			as.setLayout(new GridLayout(2, false));
			Label aspectLabel = new Label(as, SWT.NONE);
			aspectLabel.setText(Messages.getString("mpegconvert.aspect"));
			aspectRatio = new CCombo(as, SWT.READ_ONLY);
			aspectRatio.add("4:3");
			aspectRatio.add("16:9");
			aspectRatio.select(0);
			aspectRatio.addSelectionListener(savePreference);
			aspectRatio.setToolTipText(Messages
					.getString("mpegconvert.aspect_tooltip"));

			// メッセージ
			dragHere = new Label(composite, SWT.NONE);
			dragHere.setLayoutData(new GridData(GridData.FILL_BOTH));


			// Restored only after every entry is added and a default is selected, because
			// selectCombo can only pick among existing items.
			restoreControl(typeSelect);
			restoreControl(aspectRatio);
			restoreControl(avisynth);
			restoreControl(twoPass);
			restoreControl(deinterlace);
			
			// Sets the initial green or red hint and the can-convert flag from the output folder
			// settings.
			updateStatus();

			PlatformUI.getPreferenceStore().addPropertyChangeListener(
					new SettingMonitor());

			return composite;
		}

		/**
		 * preference-store をモニターしています
		 * 
		 */
		public class SettingMonitor implements IPropertyChangeListener {

			public void propertyChange(PropertyChangeEvent event) {
				log.info(event.getProperty());

				String property = event.getProperty();
				// Only a change of the ffmpeg path matters here, because updateStatus logs
				// isCanConvert, and isCanConvert checks that ffmpeg is available.
				if (property.equals("ffmpeg.ffmpeg_path")) {
					updateStatus();
				}
			}
		}

		public class SavePreferenceStore implements SelectionListener {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Every setting control shares this listener; storeControl works out which value
				// to save by comparing the event source with each field.
				storeControl((Control)(e.getSource()));
			}
		}

		/**
		 * コントロールの値を復元します
		 */
		public void restoreControl(Control control) {

			IPreferenceStore store = getPreferenceStore();

			if (control == avisynth) {
				avisynth.setSelection(store.getBoolean(getPreferenceKey() + "."
						+ AVISYNTH));

			} else if (control == typeSelect) {
				// Combos are stored by item text rather than by index, so a stored value that
				// matches no current entry leaves the selection unchanged.
				selectCombo(typeSelect, store.getString(getPreferenceKey()
						+ "." + TYPE_SELECT));

			} else if (control == aspectRatio) {
				selectCombo(aspectRatio, store.getString(getPreferenceKey()
						+ "." + ASPECT_RATIO));

			} else if (control == videoBitrateScale) {
				// IPreferenceStore.getInt returns 0 for a key that was never set, so a first run
				// restores 0 into a scale whose minimum is 1.
				log.info(getPreferenceKey() + "." + VIDEO_BITRATE + ","
						+ store.getInt(getPreferenceKey() + "." + VIDEO_BITRATE));
				videoBitrateScale.setSelection(store.getInt(getPreferenceKey()
						+ "." + VIDEO_BITRATE));
			} else if (control == twoPass) {
				twoPass.setSelection(store.getBoolean(getPreferenceKey() + "."
						+ TWO_PASS));
			} else if (control == deinterlace) {
				deinterlace.setSelection(store.getBoolean(getPreferenceKey()
						+ "." + DEINTERLACE));
			}
		}

		 /**
		  * Selects the first item whose text equals value; if nothing matches, or value is null,
		  * the combo keeps its current selection.
		  */
		 public void selectCombo(CCombo combo, String value) {
			 int s = combo.getItemCount();
			 for ( int i = 0 ; i < s ; i++ ){
				 if ( combo.getItem(i).equals(value)){
					 combo.select(i);
					 break;
				 }
			 }
		}

		/**
		 * コントロールの値を保存します
		 */
		public void storeControl(Control control) {
			IPreferenceStore store = getPreferenceStore();

			if (control == avisynth) {
				store.setValue(getPreferenceKey() + "." + AVISYNTH, avisynth
						.getSelection());

			} else if ( control == typeSelect) {
				// Saves the visible label text, which is also what beforeConvert compares against
				// the Messages strings.
				store.setValue(getPreferenceKey() + "." + TYPE_SELECT,
						typeSelect.getItem(typeSelect.getSelectionIndex()));

			} else if (control == aspectRatio) {
				store.setValue(getPreferenceKey() + "." + ASPECT_RATIO,
						aspectRatio.getItem(aspectRatio.getSelectionIndex()));

			} else if (control == videoBitrateScale) {

				store.setValue(getPreferenceKey() + "." + VIDEO_BITRATE,
						videoBitrateScale.getSelection());

			} else if (control == twoPass) {
				store.setValue(getPreferenceKey() + "." + TWO_PASS, twoPass
						.getSelection());
			} else if (control == deinterlace) {
				store.setValue(getPreferenceKey() + "." + DEINTERLACE,
						deinterlace.getSelection());
			}
		}

		/**
		 * 
		 * ビットレート設定 scaleの位置を変更するとlabelの内容もあわせて変更する
		 * 
		 */
		public class UpdateVideoBitrateLabel implements SelectionListener {

			private Label label;
			private Scale scale;

			public UpdateVideoBitrateLabel(Label label, Scale scale) {
				this.label = label;
				this.scale = scale;
				// Registers itself, so this scale has two listeners: one saves the value and this
				// one refreshes the label.
				scale.addSelectionListener(this);
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}

			public void widgetSelected(SelectionEvent e) {
				updateLabel();
			}

			public void updateLabel() {
				int value = scale.getSelection();
				label.setText(toLabel(value));

			}

			/**
			 * Builds the label text and also sets the scale tooltip to estimated file sizes. The
			 * 256 added to the video kbit/s matches the fixed audioBitrate in beforeConvert.
			 * Example for value 50: the label shows 5000 k/bps, and mega = 5256 * 1000 / 8 /
			 * 1048576 ≈ 0.6266 MB per second, so 15 minutes ≈ 563MB and 1 hour ≈ 2255MB.
			 */
			public String toLabel(int value) {
				String label = Messages.getString("mpegconver.video_bitrate")
						+ " ";
				label += (value * 100) + " k/bps";

				// Converts kbit/s to mebibytes per second: × 1000 gives bit/s, / 8 gives bytes,
				// and / 1024 / 1024 gives MB.
				double mega = (value * 100.0 + 256) * 1000 / 8 / 1024 / 1024;
				int mega_hour = (int) (mega * 60 * 60);
				String tmpV = "" + mega_hour;

				String description = "";
				description += "15 "
						+ Messages.getString("MPEGConvertTab.minute") + " = "
						+ (int) (mega * 15 * 60) + "MB" + "\n";
				description += "30 "
						+ Messages.getString("MPEGConvertTab.minute") + " = "
						+ (int) (mega * 30 * 60) + "MB" + "\n";
				description += "45 "
						+ Messages.getString("MPEGConvertTab.minute") + " = "
						+ (int) (mega * 45 * 60) + "MB" + "\n";
				description += "1 " + Messages.getString("MPEGConvertTab.hour")
						+ " = " + tmpV + "MB" + "\n";
				description += "1 " + Messages.getString("MPEGConvertTab.hour")
						+ " " + 30 + " "
						+ Messages.getString("MPEGConvertTab.minute") + " = "
						+ (int) (mega * 90 * 60) + "MB" + "\n";
				description += "1 " + Messages.getString("MPEGConvertTab.hour")
						+ " " + 45 + " "
						+ Messages.getString("MPEGConvertTab.minute") + " = "
						+ (int) (mega * 105 * 60) + "MB" + "\n";
				description += "2 " + Messages.getString("MPEGConvertTab.hour")
						+ " = " + (int) (mega * 120 * 60) + "MB" + "\n";
				// Works out how long a 4403 MB disc lasts at video plus 256 kbit/s audio. For
				// scale 50: toTime(5256000, 4403) gives "01:57:07".
				description += "4.4G DVD = " + toTime(videoBitrateScale.getSelection() * 1000 * 100 + 256000, 4403);
				scale.setToolTipText(description);
				return label;
			}
		}

		/**
		 * Integer playing time for maxMega mebibytes at bps bits per second, formatted as
		 * hh:mm:ss. Example: 657000 bytes/s gives 4616880128 / 657000 = 7027 s, which is 1 h, 57
		 * min and 7 s. Fields are zero-padded to two digits only, so 100 hours or more prints more
		 * digits. The smallest bps the scale can produce is 356000, so bytes is never zero.
		 */
		public String toTime(long bps, long maxMega) {
			long bytes = bps / 8;
			long second = maxMega * 1024 * 1024 / bytes;
			long hour = second / 3600;
			second = second % 3600;
			long min = second / 60;
			long sec = second % 60;
			String hstring = "" + hour;
			if ( hstring.length() < 2) hstring = "0" + hstring;
			String mstring = "" + min;
			if ( mstring.length() < 2) mstring =  "0" + mstring;
			String sstring = "" + sec;
			if ( sstring.length() < 2) sstring =  "0" + sstring;
			return hstring + ":" + mstring + ":" + sstring;
		}

		public void inconvert(File file) {
			// Depends on beforeConvert having created ffmpegExecuter for the current run.
			ffmpegExecuter.execute(new File[] { file });

		}

		/**
		 * 変換ごとに設定すべきものはここで設定
		 */
		public void beforeConvert() {

			// ffmpegをffmpegExecuterに設定
			ffmpegExecuter = new FFMpegExecuter();
			ffmpegExecuter.setExecuteListener(new FFMpegMonitor());
			String ffmpegPath = FFMpegUI.getFFmpeg();
			FFMpegPreference preference = ffmpegExecuter.getFfmpegPreference();
			preference.setFfmpegPath(ffmpegPath);
			preference.setExtension("mpg");

			// 出力先に設定
			ffmpegExecuter.setSameDirectory(samefolder.getSelection());
			ffmpegExecuter.setBackup(backup.getSelection());
			// When the output goes to the source folder, no export directory is set; otherwise the
			// chosen directory is used.
			if (samefolder.getSelection() == true) {
				// 同じフォルダ

			} else {
				ffmpegExecuter.setExportDir(directoryChooser
						.getAbsoluteFilePath());
			}

			ffmpegExecuter.setUseAvisynth(avisynth.getSelection());

			// Scale position × 100 gives kbit/s; for example, position 50 gives 5000.
			int videoBitrate = 100 * videoBitrateScale.getSelection();

			if (twoPass.getSelection()) {
				preference.setHighQuality(true);
				preference.setTwoPassEncode(true);
			}
			if (deinterlace.getSelection()) {
				preference.setDeinterlace(true);
			}

			// The fixed audio rate that toLabel also adds to its size and time estimates.
			int audioBitrate = 256;

			String selectlabel = typeSelect.getItem(typeSelect
					.getSelectionIndex());

			// The type is found by comparing the stored label with the same Messages strings used
			// to fill the combo; if no branch matches, no target, codec or size is set.
			if (selectlabel.equals(Messages.getString("dvd_352x240_mpeg1_mp2"))) {
				// NTSC MPEG-1 , mp2
				preference.setTarget("ntsc-dvd");
				preference.setVideoSize("352x240");
				preference.setVideoRate(29.97);
				preference.setVideoCodec("mpeg1video");
				preference.setVideoAspect(aspectRatio.getItem(aspectRatio
						.getSelectionIndex()));
				preference.setVideoBitrate(videoBitrate);
				// Only the MPEG-1 branch pins the maximum and minimum to the average, which asks
				// for a constant bitrate.
				preference.setVideoMaxBitrate(videoBitrate);
				preference.setVideoMinBitrate(videoBitrate);
				preference.setAudioCodec("mp2");
				preference.setAudioRate(48000);
				preference.setAudioChannel(2);
				preference.setAudioBitrate(audioBitrate);

			} else if (selectlabel.equals(Messages
					.getString("dvd_720x480_mpeg2_ac3"))) {
				// NTSC MPEG-2 , AC3
				preference.setTarget("ntsc-dvd");
				preference.setVideoSize("720x480");
				preference.setVideoRate(29.97);
				preference.setVideoCodec("mpeg2video");
				preference.setVideoAspect(aspectRatio.getItem(aspectRatio
						.getSelectionIndex()));
				preference.setVideoBitrate(videoBitrate);

				preference.setAudioCodec("ac3");
				preference.setAudioRate(48000);
				preference.setAudioChannel(2);
				preference.setAudioBitrate(audioBitrate);

			} else if (selectlabel.equals(Messages
					.getString("dvd_352x240_mpeg2_ac3"))) {
				// NTSC MPEG-2 , ac3
				preference.setTarget("ntsc-dvd");
				preference.setVideoSize("352x240");
				preference.setVideoRate(29.97);
				preference.setVideoCodec("mpeg2video");
				preference.setVideoAspect(aspectRatio.getItem(aspectRatio
						.getSelectionIndex()));
				preference.setVideoBitrate(videoBitrate);

				preference.setAudioCodec("ac3");
				preference.setAudioRate(48000);
				preference.setAudioChannel(2);
				preference.setAudioBitrate(audioBitrate);

			} else if (selectlabel.equals(Messages
					.getString("dvd_352x240_mpeg2_mp2"))) {
				// NTSC MPEG-2 , mp2
				preference.setTarget("ntsc-dvd");
				preference.setVideoSize("352x240");
				preference.setVideoRate(29.97);
				preference.setVideoCodec("mpeg2video");
				preference.setVideoAspect(aspectRatio.getItem(aspectRatio
						.getSelectionIndex()));
				preference.setVideoBitrate(videoBitrate);

				preference.setAudioCodec("mp2");
				preference.setAudioRate(48000);
				preference.setAudioChannel(2);
				preference.setAudioBitrate(audioBitrate);

			} else if (selectlabel.equals(Messages
					.getString("dvd_720x480_mpeg2_mp2"))) {
				// NTSC MPEG-2 , mp2
				preference.setTarget("ntsc-dvd");
				preference.setVideoSize("720x480");
				preference.setVideoRate(29.97);
				preference.setVideoCodec("mpeg2video");
				preference.setVideoAspect(aspectRatio.getItem(aspectRatio
						.getSelectionIndex()));
				preference.setVideoBitrate(videoBitrate);

				preference.setAudioCodec("mp2");
				preference.setAudioRate(48000);
				preference.setAudioChannel(2);
				preference.setAudioBitrate(audioBitrate);
			}
			// Applies only at scale positions 91..98 (9100..9800 kbit/s), raising the maximum
			// bitrate to the requested value.
			if ( videoBitrate > 9000 ) {
				preference.setVideoMaxBitrate(videoBitrate);
			}
			
			// The thread count is always 2 when the FFMpegUI option is on; otherwise it is not
			// set.
			if (FFMpegUI.isUseThread()) preference.setThreads(2);

		}

		public void afterConvert() {

		}

		/**
		 * Receives executer events; only completion, failure, process output and overwrite
		 * questions produce anything.
		 */
		public class FFMpegMonitor implements DirectryBasedExecuterListener {
			public void beforeConvert() {

			}

			public void afterConvert() {

			}

			public void startConvert(File file) {

			}

			public void endConvert(File file) {
				// Completion lines are tagged "[complete:mpeg]" followed by the absolute output
				// path, which tells them apart from other converters in the shared printer.
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("[complete:mpeg]" + file.getAbsolutePath() + "\n\n");
			}

			public void faildConvert(File file, String message) {
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("[faild:mpeg]" + message + "," + file.getAbsolutePath() + "\n\n");
			}

			public void printProcess(String line) {
				// Every line of ffmpeg process output goes to the error stream of the process
				// printer.
				Akj_betasPlugin.getDefault().getProcessPrinter().printError(line);
			}
			
			public boolean askOverwrite(File output) { 
				// Delegates to the shared controller created in createTab.
				return FileOverwriteControler.askOverwrite(fileOverwriteControler, output);
			}
		}

		/**
		 * Fails as soon as the configured ffmpeg path is unusable, before the inherited folder
		 * check runs.
		 */
		public boolean isCanConvert() {
			String ffmpegPath = FFMpegUI.getFFmpeg();
			if (!FFMpegUtils.isFFMpegAvailable(ffmpegPath)) {
				return false;
			}
			return super.isCanConvert();
		}

		public void cancelConvert() {
			ffmpegExecuter.cancel();
		}

		/**
		 * Conversion is allowed when "same folder" is checked or an export directory has been
		 * chosen; the ffmpeg check happens separately in isCanConvert.
		 */
		public void updateStatus() {

			if (samefolder.getSelection() == true
					|| directoryChooser.getFile() != null) {

				setMessage(Messages.getString("dropsomething.drag_folder"));
				setCanConvert(true);

			} else {
				setErrorMessage(Messages
						.getString("dropsomething.choose_folder"));
				setCanConvert(false);
			}

			log.info("canConvert:" + isCanConvert());// debug

		}

		public void setMessage(String text) {
			// Null until createControls has built the label, so early calls are ignored.
			if (dragHere != null) {
				// Green for a normal hint, versus red in setErrorMessage.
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

		public IPreferenceStore getPreferenceStore() {
			// The preference store of the plugin, which is not the PlatformUI store that
			// SettingMonitor listens to.
			return Akj_betasPlugin.getDefault().getPreferenceStore();
		}
	}
}
