/*
 * Builds an Eclipse view tab that converts dropped video files to NTSC DVD-style MPEG through an
 * ffmpeg executer. createTab adds a CTabItem that hosts MPEGConvertTab and creates the overwrite
 * controller that the tab's monitor later asks. The tab's controls are saved to the plugin
 * preference store, under keys made from the "mpegconvert" prefix and a suffix constant, as soon
 * as a selection changes, and they are read back while the controls are built. beforeConvert turns
 * the current control values into an FFMpegPreference on a new executer, and inconvert then hands
 * files to that executer, so beforeConvert has to run first. FFMpegMonitor sends completion,
 * failure and progress text to the plugin's process printer.
 */
package jp.quadevex.akjrcp.dropsomething;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ffmpeg.FFMpegExecuter;
import jp.quadevex.akjrcp.ffmpeg.FFMpegPreference;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;

import org.eclipse.jface.preference.IPreferenceStore;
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
import org.eclipse.ui.part.ViewPart;

/**
 * 
 * MPEG変換用のタブを構築するクラス.<br>
 */
public class MPEGConvertTabBuilder implements IDropSomething{

    /**
     * Assigned only in createTab, after the tab control exists, and read by
     * FFMpegMonitor.askOverwrite when an output file already exists.
     */
    private FileOverwriteControler fileOverwriteControler;

    
    /**
     * ファイルタイプ選択用コンボボックスのキー文字列.<br>
     */
    public static final String TYPE_SELECT="type_select";

    /**
     * AviSynth(スクリプト変換)を使用するかどうか.<br>
     */
    public static final String AVISYNTH="avisynth";

    /**
     * ビデオビットレートのキー文字列.<br>
     */
    public static final String VIDEO_BITRATE = "video_bitrate";
    
    /**
     * アスペクト比のキー文字列.<br>
     */
    public static final String ASPECT_RATIO = "aspect_ratio";
    
    public MPEGConvertTabBuilder() {
        
    }

    /* (non-Javadoc)
     * @see jp.quadevex.akjrcp.dropsomething.IDropSomething#createTab(org.eclipse.ui.part.ViewPart, org.eclipse.swt.custom.CTabFolder)
     */
    public void createTab(ViewPart view,CTabFolder taFolder) {
        CTabItem tabItem = new CTabItem(taFolder, SWT.NONE);
        tabItem.setText("MPEG-Videos");
        tabItem.setText(Messages.getString("dropsomething.mpegvideo")); //$NON-NLS-1$
        // The tab is built before the overwrite controller, and the controller uses the folder's
        // shell as its parent.
        tabItem.setControl(new MPEGConvertTab(taFolder, SWT.NONE));
        fileOverwriteControler = new FileOverwriteControler(taFolder.getShell());
    }
    

    /**
     * Same text as the preference key prefix that createControls sets with a literal.
     */
    public static final String MPEGCONVERT = "mpegconvert";


	/**
	 * ffmpegを呼び出してMPEGに変換するTab.<br>
	 */
    public class MPEGConvertTab extends DirectoryBasedDropSomething {

        /**
         * A new executer replaces this one in every beforeConvert, so it is null until the first
         * conversion starts; inconvert and cancelConvert both use it.
         */
        private FFMpegExecuter ffmpegExecuter;

    	private Label dragHere;
        
    	private CCombo typeSelect;

    	private Scale videoBitrateScale;
    	
    	private Button avisynth;

        private CCombo aspectRatio;

    	
        public MPEGConvertTab(Composite parent, int style) {
            super(parent, style);
        }

        /**
         * The preference key must be set first because restoreControl and storeControl build every
         * key from it, for example "mpegconvert.video_bitrate". Each combo gets its items and a
         * default selection of index 0 before restoring, so a stored text that matches no item
         * leaves the default in place.
         */
        public Composite createControls(Composite parent) {
            this.setPreferenceKey("mpegconvert");
        	SavePreferenceStore savePreference = new SavePreferenceStore();
            
            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(1, true);
            composite.setLayout(layout);

            createDirectoryInfo(composite);
            
            Composite bitrateSetting = new Composite(composite, SWT.NONE);
            bitrateSetting.setLayout(new GridLayout(4, true));
            
            Label videobitrate = new Label(bitrateSetting, SWT.NONE);
            videoBitrateScale = new Scale(bitrateSetting, SWT.NONE);
            // With 100 kbps per step, the range 1 to 98 gives video bitrates from 100 to 9800
            // kbps.
            videoBitrateScale.setMaximum(98);
            videoBitrateScale.setMinimum(1);
            
            videoBitrateScale.addSelectionListener(savePreference);
            
            // Restoring before the label updater is created lets the first updateLabel call show
            // the stored bitrate rather than the default.
            this.restoreControl(videoBitrateScale);

            // The updater registers itself on the scale in its constructor, so moving the scale
            // both saves the value and refreshes this label.
            UpdateVideoBitrateLabel updateVideoBitrateLabel = new UpdateVideoBitrateLabel(videobitrate, videoBitrateScale);
            updateVideoBitrateLabel.updateLabel();
            
            typeSelect = new CCombo(composite, SWT.READ_ONLY);
            typeSelect.add(Messages.getString("dvd_352x240_mpeg1_mp2"));
            typeSelect.add(Messages.getString("dvd_720x480_mpeg2_ac3"));
            typeSelect.add(Messages.getString("dvd_352x240_mpeg2_ac3"));
            typeSelect.add(Messages.getString("dvd_720x480_mpeg2_mp2"));
            typeSelect.add(Messages.getString("dvd_352x240_mpeg2_mp2"));
            typeSelect.select(0);
            typeSelect.addSelectionListener(savePreference);
                       
            avisynth = new Button(composite, SWT.CHECK);
            avisynth.setText(Messages.getString("flvconvert.use_avisynth")); //$NON-NLS-1$
            // This reads the "flvconvert.use_avisynth" key, but the restoreControl call further
            // down overwrites the selection with the "mpegconvert.avisynth" value.
            avisynth.setSelection(getPreferenceStore().getBoolean("flvconvert.use_avisynth"));
            avisynth.setToolTipText(Messages.getString("flvconvert.use_avisynth_tooltip")); //$NON-NLS-1$
            avisynth.addSelectionListener(savePreference);


            Composite aspectSetting = new Composite(composite, SWT.NONE);
            aspectSetting.setLayout(new GridLayout(2, false));
            Label aspectLabel = new Label(aspectSetting, SWT.NONE);
            aspectLabel.setText(Messages.getString("mpegconvert.aspect"));
            aspectRatio = new CCombo(aspectSetting, SWT.READ_ONLY);
            aspectRatio.add("4:3");
            aspectRatio.add("16:9");
            aspectRatio.select(0);
            aspectRatio.addSelectionListener(savePreference);
            aspectRatio.setToolTipText(Messages.getString("mpegconvert.aspect_tooltip"));
            
            dragHere = new Label(composite, SWT.NONE);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL|GridData.HORIZONTAL_ALIGN_FILL|GridData.GRAB_VERTICAL|GridData.VERTICAL_ALIGN_FILL);
            dragHere.setLayoutData(gd);
            

            // These restores run after all fields are assigned, because restoreControl finds the
            // control by comparing it with the fields.
            this.restoreControl(typeSelect);
            this.restoreControl(aspectRatio);
            this.restoreControl(avisynth);
            
            // updateStatus runs next and may turn this back to false when no export folder is set.
            setCanConvert(true);
            
            updateStatus();
            
            return composite;
        }
        
        /**
         * One instance is shared by the scale, both combos and the checkbox; it uses the event
         * source to pick which value to write, so each change is saved at once.
         */
        public class SavePreferenceStore implements SelectionListener {

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
             */
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            public void widgetSelected(SelectionEvent e) {
                storeControl((Control)e.getSource());
            }

        }
        

        /**
         * Finds the control by identity and ignores any control it does not know. Combos are
         * restored by item text and the checkbox and scale by boolean and int values.
         */
        public void restoreControl(Control source) {
            IPreferenceStore store = getPreferenceStore();
            if (source == avisynth) {
                avisynth.setSelection(store.getBoolean(getPreferenceKey()+"."+AVISYNTH));
            } else if (source == typeSelect) {
                selectCombo(typeSelect, store.getString(getPreferenceKey()+"."+TYPE_SELECT));
            } else if (source == aspectRatio) {
                selectCombo(aspectRatio, store.getString(getPreferenceKey()+"."+ASPECT_RATIO));
            } else if (source == videoBitrateScale) {
                // Prints the bitrate key and its stored value to standard output before applying
                // it.
                System.out.println(getPreferenceKey()+"."+VIDEO_BITRATE+","+store.getInt(getPreferenceKey()+"."+VIDEO_BITRATE));
                videoBitrateScale.setSelection(store.getInt(getPreferenceKey()+"."+VIDEO_BITRATE));
            }
        }

        /**
         * Selects the first item whose text equals itemText exactly. If nothing matches, for
         * example when an empty string comes back for a key never stored, the current selection
         * stays as it is.
         */
        public void selectCombo(CCombo combo, String itemText) {
            int size = combo.getItemCount();
            
            for(int i=0; i<size; i++){
                if(combo.getItem(i).equals(itemText)) {
                    combo.select(i);
                    break;
                }
            }
        }

        /**
         * Combos are saved by displayed text, not by index, so a stored value only comes back
         * while the localized item texts stay the same. Both combos get a selection when they are
         * built, so there is an index to read here.
         */
        public void storeControl(Control source) {
            IPreferenceStore store = getPreferenceStore();
            if (source == avisynth) {
                store.setValue(getPreferenceKey()+"."+AVISYNTH, avisynth.getSelection());
            } else if (source == typeSelect) {
                store.setValue(getPreferenceKey()+"."+TYPE_SELECT, typeSelect.getItem(typeSelect.getSelectionIndex()));
            } else if (source == aspectRatio) {
                store.setValue(getPreferenceKey()+"."+ASPECT_RATIO, aspectRatio.getItem(aspectRatio.getSelectionIndex()));
            } else if (source == videoBitrateScale) {
                store.setValue(getPreferenceKey()+"."+VIDEO_BITRATE, videoBitrateScale.getSelection());
            }
        }

        /**
         * Keeps the bitrate label and the scale's size-estimate tooltip in step with the scale
         * position.
         */
        public class UpdateVideoBitrateLabel implements SelectionListener {

            private Label label;
            private Scale scale;

            public UpdateVideoBitrateLabel(Label label, Scale scale) {
                this.label = label;
                this.scale = scale;
                scale.addSelectionListener(this);        
            }

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
             */
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            public void widgetSelected(SelectionEvent e) {
                updateLabel();
            }
            
            public void updateLabel() {
                int value = scale.getSelection();
                label.setText(toLabel(value));
            }
            
            /**
             * Returns only the label text; as a side effect it sets the scale's tooltip to
             * file-size estimates. Example: bitrate 50 gives "5000 k/bps", mega =
             * (5000+256)*1000/8/1024/1024 ≈ 0.6266, so 15 minutes is 563 MB and 1 hour is 2255 MB.
             * The int casts truncate each estimate.
             */
            public String toLabel(int bitrate) {
                String label = Messages.getString("mpegconver.video_bitrate")+" ";
                label += (bitrate*100)+ " k/bps";

                // video bitrate plus 256k audio, converted to megabytes per second
                double mega = (double)(bitrate*100+256)*1000/8/1024/1024;
                // The one-hour size is kept in a string because it is used for the "1 hour" line;
                // the other lines compute their sizes inline.
                int mega_hour = (int)(mega * 60 * 60);
                String tmpV = ""+ mega_hour;
                String description = "";
                description += "15"+" "+Messages.getString("MPEGConvertTab.minute")+" = "+((int)(mega * 15 * 60))+ "MB" + "\n";
                description += "30"+" "+Messages.getString("MPEGConvertTab.minute")+" = "+((int)(mega * 30 * 60))+ "MB" + "\n";
                description += "45"+" "+Messages.getString("MPEGConvertTab.minute")+" = "+((int)(mega * 45 * 60))+ "MB" + "\n";
                description += "1"+" "+Messages.getString("MPEGConvertTab.hour")+" = "+ tmpV +"MB" + "\n";
                description += "1"+" "+Messages.getString("MPEGConvertTab.hour")+" "+30+" "+Messages.getString("MPEGConvertTab.minute")+" = "+((int)(mega * 90 * 60))+ "MB" + "\n";
                description += "1"+" "+Messages.getString("MPEGConvertTab.hour")+" "+45+" "+Messages.getString("MPEGConvertTab.minute")+" = "+((int)(mega * 105 * 60))+ "MB" + "\n";
                description += "2"+" "+Messages.getString("MPEGConvertTab.hour")+" = "+((int)(mega * 120 * 60))+ "MB" + "\n";
                scale.setToolTipText(description);
                return label;
            }

        }
        
        /**
         * Wraps the single file in an array for the executer built by beforeConvert.
         */
        public void inconvert(File file) {
            ffmpegExecuter.execute(new File[]{file});
        }

        /* (non-Javadoc)
         * @see jp.quadevex.akjrcp.dropsomething.DirectoryBasedDropSomething#beforeConvert()
         */
        public void beforeConvert() {
            // A fresh executer per run keeps settings from an earlier conversion from carrying
            // over; the monitor attached here reports every file's result.
            ffmpegExecuter = new FFMpegExecuter();

            ffmpegExecuter.setExecuteListener(new FFMpegMonitor());
            // The ffmpeg path comes from the plugin-wide store, the same key isCanConvert checks,
            // and output files get the "mpg" extension.
            String ffmpegPath = Akj_betasPlugin.getDefault().getPreferenceStore().getString("ffmpeg_path");
            FFMpegPreference preference = ffmpegExecuter.getFfmpegPreference();
            preference.setFfmpegPath(ffmpegPath);
            preference.setExtension("mpg");

            ffmpegExecuter.setSameDirectory(samefolder.getSelection());
            ffmpegExecuter.setBackup(backup.getSelection());
            // An export directory is set only when output does not go next to the source;
            // updateStatus blocks conversion when that directory has not been chosen.
            if(!samefolder.getSelection()){
                ffmpegExecuter.setExportDir(directoryChooser.getAbsoluteFilePath());
            }
            
            ffmpegExecuter.setUseAvisynth(avisynth.getSelection());
            
            // Scale steps are 100 kbps each, and the 256 kbps audio rate matches the figure
            // toLabel adds to its size estimates.
            int videoBitrate = videoBitrateScale.getSelection()*100;
        	int audioBitrate = 256;
        	// The branch is picked by comparing the selected item text with the same localized
        	// strings used to fill the combo, so the item order and the branch order need not
        	// match.
        	String selectlabel = typeSelect.getItem(typeSelect.getSelectionIndex());
            // Only this MPEG-1 branch pins the maximum and minimum bitrates to the target; the
            // MPEG-2 branches set only the average bitrate.
            if (selectlabel.equals(Messages.getString("dvd_352x240_mpeg1_mp2"))){
            	preference.setTarget("ntsc-dvd");
            	preference.setVideoSize("352x240");
            	preference.setVideoRate(29.97);
            	preference.setVideoCodec("mpeg1video");
                preference.setVideoAspect(aspectRatio.getItem(aspectRatio.getSelectionIndex()));
            	preference.setVideoBitrate(videoBitrate);
            	preference.setVideoMaxBitrate(videoBitrate);
            	preference.setVideoMinBitrate(videoBitrate);
            	preference.setAudioCodec("mp2");
            	preference.setAudioRate(48000);
            	preference.setAudioChannel(2);
            	preference.setAudioBitrate(audioBitrate);
            } else if (selectlabel.equals(Messages.getString("dvd_720x480_mpeg2_ac3"))){
            	preference.setTarget("ntsc-dvd");
            	preference.setVideoSize("720x480");
            	preference.setVideoRate(29.97);
            	preference.setVideoCodec("mpeg2video");
                preference.setVideoAspect(aspectRatio.getItem(aspectRatio.getSelectionIndex()));
            	preference.setVideoBitrate(videoBitrate);
            	preference.setAudioCodec("ac3");
            	preference.setAudioRate(48000);
            	preference.setAudioChannel(2);
            	preference.setAudioBitrate(audioBitrate);
            } else if (selectlabel.equals(Messages.getString("dvd_352x240_mpeg2_ac3"))){
            	preference.setTarget("ntsc-dvd");
            	preference.setVideoSize("352x240");
            	preference.setVideoRate(29.97);
            	preference.setVideoCodec("mpeg2video");
                preference.setVideoAspect(aspectRatio.getItem(aspectRatio.getSelectionIndex()));
            	preference.setVideoBitrate(videoBitrate);
            	preference.setAudioCodec("ac3");
            	preference.setAudioRate(48000);
            	preference.setAudioChannel(2);
            	preference.setAudioBitrate(audioBitrate);
            } else if (selectlabel.equals(Messages.getString("dvd_352x240_mpeg2_mp2"))){
            	preference.setTarget("ntsc-dvd");
            	preference.setVideoSize("352x240");
            	preference.setVideoRate(29.97);
            	preference.setVideoCodec("mpeg2video");
                preference.setVideoAspect(aspectRatio.getItem(aspectRatio.getSelectionIndex()));
            	preference.setVideoBitrate(videoBitrate);
            	preference.setAudioCodec("mp2");
            	preference.setAudioRate(48000);
            	preference.setAudioChannel(2);
            	preference.setAudioBitrate(audioBitrate);
            } else if (selectlabel.equals(Messages.getString("dvd_720x480_mpeg2_mp2"))){
            	preference.setTarget("ntsc-dvd");
            	preference.setVideoSize("720x480");
            	preference.setVideoRate(29.97);
            	preference.setVideoCodec("mpeg2video");
                preference.setVideoAspect(aspectRatio.getItem(aspectRatio.getSelectionIndex()));
            	preference.setVideoBitrate(videoBitrate);
            	preference.setAudioCodec("mp2");
            	preference.setAudioRate(48000);
            	preference.setAudioChannel(2);
            	preference.setAudioBitrate(audioBitrate);
            }
            // For any type, a target above 9000 kbps (scale positions 91 to 98, for example 95
            // giving 9500) also sets the maximum bitrate to the target.
            if(videoBitrate > 9000){
            	preference.setVideoMaxBitrate(videoBitrate);
            }
        }
        
        
        public void afterConvert() {
        }
        
        /**
         * Forwards executer events to the plugin's process printer: finished files as
         * "[complete:mpeg]" lines, failures with their message, and progress text through
         * printError.
         */
        public class FFMpegMonitor implements DirectryBasedExecuterListener {
            public void beforeConvert() {
            }

            public void afterConvert() {
            }

            public void startConvert(File output) {
            }

            public void endConvert(File output) {
                String message = "[complete:mpeg]" + output.getAbsolutePath() + "\n\n";
                Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(message);
            }

            public void faildConvert(File output, String message) {
                String message2 = "[faild:mpeg]" + message + "," + output.getAbsolutePath() + "\n\n";
                Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(message2);
            }

            public void printProcess(String temp) {
                Akj_betasPlugin.getDefault().getProcessPrinter().printError(temp);
            }

            /**
             * Uses the controller that createTab made for the tab folder's shell.
             */
            public boolean askOverwrite(File output) {
                 return FileOverwriteControler.askOverwrite(fileOverwriteControler, output);
            }
            
        }

        /* (non-Javadoc)
         * @see jp.quadevex.akjrcp.dropsomething.DirectoryBasedDropSomething#isCanConvert()
         */
        public boolean isCanConvert() {
            // Depends only on whether ffmpeg is available at the configured path, not on the flag
            // that updateStatus sets.
            String ffmpegPath = Akj_betasPlugin.getDefault().getPreferenceStore().getString("ffmpeg_path");
            if(!FFMpegUtils.isFFMpegAvailable(ffmpegPath)){
                return false;
            }
            return true;
        }

        /* (non-Javadoc)
         * @see jp.quadevex.akjrcp.dropsomething.DirectoryBasedDropSomething#cancelConvert()
         */
        public void cancelConvert() {
            // Cancels the executer created by the most recent beforeConvert.
            ffmpegExecuter.cancel();
        }

        public void updateStatus() {
            // Output to another folder needs a chosen directory; without one an error is shown and
            // conversion is turned off, otherwise the drag prompt is shown and conversion is
            // turned on.
            if (!samefolder.getSelection() && directoryChooser.getFile() == null) {
                setErrorMessage(Messages.getString("dropsomething.choose_folder")); //$NON-NLS-1$
                setCanConvert(false);
            } else {
                setMessage(Messages.getString("dropsomething.drag_folder")); //$NON-NLS-1$
                setCanConvert(true);
            }
        }

        public void setMessage(String message) {
            // dragHere is assigned partway through createControls, so messages sent before then do
            // nothing.
            if (dragHere != null) {
                dragHere.setForeground(new Color(null,64,255,64));
                dragHere.setText(message);
            }
        }

        public void setErrorMessage(String message) {
            if (dragHere != null) {
                // Errors are shown in red, while setMessage uses green for the normal prompt.
                dragHere.setForeground(new Color(null,255,0,0));
                dragHere.setText(message);
            }
        }

        public IPreferenceStore getPreferenceStore() {
            // Every preference this tab reads or writes, including the ffmpeg path, comes from
            // this one plugin store.
            return Akj_betasPlugin.getDefault().getPreferenceStore();
        }

    }

}
