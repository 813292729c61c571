/*
 * Puts an MP3 conversion tab into a CTabFolder: files dropped on it are passed one by one to an
 * ffmpeg executer that writes .mp3 output. createTab adds a tab item whose control is an
 * MP3ConvertTab, and that tab keeps a back reference to the builder. The tab's check boxes and
 * bitrate combo are restored from, and saved to, the plugin preference store under keys that start
 * with "mp3converttab.". Conversion must go through beforeConvert, which builds and configures the
 * executer from the widgets, then inconvert for each file, then afterConvert. FFMpegMonitor sends
 * results and ffmpeg output to the plugin's process printer.
 */
package jp.quadevex.akjrcp.dropsomething;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.audio.MP3AudioSettingComposite;
import jp.quadevex.akjrcp.ffmpeg.FFMpegExecuter;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.ffmpeg.MP3FFMpegPreference;
import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class MP3ConvertTabBuilder implements IDropSomething{

    /**
     * Set by beforeConvert and cleared by afterConvert, so it is non-null only while a conversion
     * run is active; askOverwrite hands it to FileOverwriteControler.askOverwrite.
     */
    private FileOverwriteControler fileOverwriteControler;

    /**
     * Stored after the tab item is built; beforeConvert reads it to get the shell for the
     * overwrite dialog, so createTab must have finished before any conversion starts.
     */
    private CTabFolder tab;
    public void createTab(ViewPart workview,CTabFolder tab) {
        {
        CTabItem tabItem1 = new CTabItem(tab,SWT.NONE);
        tabItem1.setText(Messages.getString("dropsomething.mp3audio")); //$NON-NLS-1$
        tabItem1.setControl(new MP3ConvertTab(this,tab,SWT.NONE));
        }
        this.tab = tab;
    }

    public static class MP3ConvertTab extends DirectoryBasedDropSomething{

        private FFMpegExecuter ffmpegExecuter;

        private CLabel dragHere;
        private Button forceConvert;
        private Button quickCopy;

        private CCombo defaultBitrate;
        private MP3AudioSettingComposite mp3setting;
        /**
         * Lets the inner tab reach the builder's shared fields, the folder and the overwrite
         * controller.
         */
        final MP3ConvertTabBuilder builder;

        public MP3ConvertTab(MP3ConvertTabBuilder builder,Composite parent, int style) {
            super(parent, style);
            this.builder = builder;
        }

        public Composite createControls(Composite parent) {
            // The key has to be set before the defaults below, because every preference name is
            // built as this key plus "." plus a suffix, for example "mp3converttab.quickcopy".
            setPreferenceKey("mp3converttab");
            getPreferenceStore().setDefault(getPreferenceKey()+"."+"quickcopy", true);
            getPreferenceStore().setDefault(getPreferenceKey()+"."+"forceconvert", false);
            getPreferenceStore().setDefault(getPreferenceKey()+"."+"audioBitrate","128");//$NON-NLS-1$ //$NON-NLS-2$

            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(1,true));
            createDirectoryInfo(composite);
            Group detailSetting = new Group(composite, SWT.NONE);
            detailSetting.setLayout(new FillLayout());
            detailSetting.setLayoutData(new GridData(GridData.FILL_BOTH));
            detailSetting.setText(Messages.getString("mp3convert.detail"));
            ExpandBar bar = new ExpandBar(detailSetting,SWT.V_SCROLL);
            {
                Composite copybase = new Composite(bar,SWT.NONE);
                copybase.setLayout(new RowLayout());
                quickCopy = new Button(copybase,SWT.CHECK);
                quickCopy.setText(Messages.getString("mp3convert.quickcopy"));

                // Each ExpandItem gets its height from the preferred size of its content before
                // the control is attached; the third argument puts the sections in the order 0, 1,
                // 2.
                ExpandItem item0 = new ExpandItem (bar, SWT.NONE, 0);
                item0.setText(Messages.getString("mp3convert.aboutcopy"));
                item0.setHeight(copybase.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
                item0.setControl(copybase);
            }
            {
                Composite base2 = new Composite(bar,SWT.NONE);
                base2.setLayout(new GridLayout(1,false));
                Composite changebase = new Composite(base2,SWT.NONE);

                changebase.setLayout(new RowLayout());

                forceConvert = new Button(changebase,SWT.CHECK);
                forceConvert.setText(Messages.getString("mp3convert.forceconvert"));
                // The final false argument and the preference key are passed on to
                // MP3AudioSettingComposite; this composite holds the bitrate, framerate and
                // channel that beforeConvert reads for forced conversion.
                mp3setting = new MP3AudioSettingComposite(changebase,SWT.NONE,false,getPreferenceKey());

                ExpandItem item1 = new ExpandItem (bar, SWT.NONE, 1);
                item1.setText(Messages.getString("mp3convert.convertsetting"));
                item1.setHeight(base2.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
                item1.setControl(base2);
            }
            {
                Composite bitrateBase = new Composite(bar,SWT.NONE);
                bitrateBase.setLayout(new RowLayout());
                Label label1 = new Label(bitrateBase,SWT.NONE);
                label1.setText(Messages.getString("mp3convert.defaultBitrate"));
                defaultBitrate = new CCombo(bitrateBase,SWT.NONE);
                {
                    int[] bitrates = {64,80,96,112,128,160,192,224,256,320};
                    for(int i=0;i<bitrates.length;i++){
                        defaultBitrate.add("" + bitrates[i]);
                    }
                    // Index 4 of the array is 128, so the combo shows 128 kbps unless
                    // restoreControl finds a stored value that matches another item.
                    defaultBitrate.select(4);
                }
                Label label = new Label(bitrateBase,SWT.NONE);
                label.setText("kbps");
                ExpandItem item1 = new ExpandItem (bar, SWT.NONE, 2);
                item1.setText(Messages.getString("mp3convert.optionbitrate"));
                item1.setHeight(bitrateBase.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
                item1.setControl(bitrateBase);
                // Enables the MP3 settings composite only while the force convert box is checked,
                // each time the user toggles it.
                forceConvert.addSelectionListener(new SynchEnabled(mp3setting));
            }
            ImageDescriptor  dandd = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.akjrcp.akj_betas","icons/dandd.png");//$NON-NLS-1$ //$NON-NLS-2$
            dragHere = new CLabel(composite,SWT.LEFT|SWT.BORDER);
            dragHere.setBackground(ColorConstants.white);
            dragHere.setImage(dandd.createImage());
            dragHere.setAlignment(SWT.CENTER);
            dragHere.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            final SavePreferenceStore sps = new SavePreferenceStore();
            // Saved values are restored before the save listener is attached. Because SWT
            // setSelection does not fire selection events, the enabled state of mp3setting is set
            // directly further down.
            restoreControl(forceConvert);
            restoreControl(quickCopy);
            restoreControl(defaultBitrate);
            forceConvert.addSelectionListener(sps);
            quickCopy.addSelectionListener(sps);
            defaultBitrate.addSelectionListener(sps);
            // Needed because restoring forceConvert sets the selection without firing
            // SynchEnabled, so the composite's enabled state would otherwise not match the
            // restored check box.
            mp3setting.setEnabled(forceConvert.getSelection());
            mp3setting.setPreferenceStore(getPreferenceStore());

            // The status is refreshed right away, so the drop label shows either the drag prompt
            // or the choose-folder error as soon as it exists.
            setCanConvert(true);
            updateStatus();
            return composite;
        }

        /**
         * Keeps the target composite's enabled state the same as the checked state of the Button
         * that fired the event; the source must be a Button, or the cast fails.
         */
        public class SynchEnabled implements SelectionListener{

            private Composite target;
            public SynchEnabled(Composite target){
                this.target = target;
            }
            public void widgetDefaultSelected(SelectionEvent e) {
                target.setEnabled(((Button)e.getSource()).getSelection());
            }

            public void widgetSelected(SelectionEvent e) {
                target.setEnabled(((Button)e.getSource()).getSelection());
            }

        }
        /**
         * Writes the changed widget's value to the preference store on each selection; default
         * selection is ignored.
         */
        public class SavePreferenceStore implements SelectionListener{

            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                storeControl((Control)e.getSource());
            }

        }

        /**
         * Only forceConvert, quickCopy and defaultBitrate are handled, and any other control is
         * ignored. For the combo, the first item equal to the stored string is selected; if none
         * matches, the current selection stays as it is.
         */
        public void restoreControl(Control target){
            IPreferenceStore store = getPreferenceStore();
            if(target==forceConvert){
                forceConvert.setSelection(store.getBoolean(getPreferenceKey()+"."+"forceconvert"));
            }
            else if(target == quickCopy){
                System.out.println(getPreferenceKey()+"."+"quickcopy"+"="+store.getBoolean(getPreferenceKey()+"."+"quickcopy"));
                quickCopy.setSelection(store.getBoolean(getPreferenceKey()+"."+"quickcopy"));
            }
            else if(target == defaultBitrate){
                String value = store.getString(getPreferenceKey()+"."+"defaultBitrate");
                int count = defaultBitrate.getItemCount();
                for(int i=0;i<count;i++){
                    if(defaultBitrate.getItem(i).equals(value)){
                        defaultBitrate.select(i);
                        return;
                    }
                }
            }
        }

        /**
         * All reads and writes use the plugin-wide store, so the values outlive the view.
         */
        public IPreferenceStore getPreferenceStore() {
            return Akj_betasPlugin.getDefault().getPreferenceStore();
        }
        /**
         * Mirrors restoreControl key for key. For the combo it stores the selected item's text,
         * which requires a selection index that is not -1.
         */
        public void storeControl(Control target){
            IPreferenceStore store = getPreferenceStore();
            if(target==forceConvert){
                store.setValue(getPreferenceKey()+"."+"forceconvert",forceConvert.getSelection());
            }
            else if(target == quickCopy){
                store.setValue(getPreferenceKey()+"."+"quickcopy",quickCopy.getSelection());
            }
            else if(target == defaultBitrate){
                store.setValue(getPreferenceKey()+"."+"defaultBitrate",defaultBitrate.getItem(defaultBitrate.getSelectionIndex()));
            }
        }

        /**
         * Requires beforeConvert to have created ffmpegExecuter; each call converts a single file.
         */
        public void inconvert(File file) {
            ffmpegExecuter.execute(new File[]{file});
        }
        public void beforeConvert(){
            // Creates a fresh overwrite controller on the folder's shell, so the overwrite
            // questions for this run share one controller.
            builder.fileOverwriteControler = new FileOverwriteControler(builder.tab.getShell());
            ffmpegExecuter = new FFMpegExecuter();
            ffmpegExecuter.setExecuteListener(new FFMpegMonitor());
            String ffmpegPath = FFMpegUI.getFFmpeg();
            MP3FFMpegPreference preference = new MP3FFMpegPreference();
            ffmpegExecuter.setFfmpegPreference(preference);
            // Path, extension and the widget-driven options are set on the same preference object
            // the executer already holds, so the order of these setters does not matter.
            ffmpegExecuter.setUseAvisynth(true);
            preference.setFfmpegPath(ffmpegPath);
            preference.setExtension("mp3");
            ffmpegExecuter.setSameDirectory(samefolder.getSelection());
            ffmpegExecuter.setBackup(backup.getSelection());
            // An export directory is only passed on when output does not go next to the source
            // file.
            if(!samefolder.getSelection()){
                ffmpegExecuter.setExportDir(directoryChooser.getAbsoluteFilePath());
            }
            preference.setForceConvert(forceConvert.getSelection());
            preference.setUseCopy(quickCopy.getSelection());
            // The combo items are all numeric strings taken from the bitrate array, so parsing the
            // selected item gives values such as 128 or 320.
            preference.setDefaultBitrate(Integer.parseInt(defaultBitrate.getItem(defaultBitrate.getSelectionIndex())));
            preference.setConvertBitrate(mp3setting.getBitrate());
            preference.setConvertFramerate(mp3setting.getFramerate());
            preference.setConvertChannel(mp3setting.getChannel());
        }
        public void afterConvert(){
            // Clearing the controller ends the run's shared overwrite state; a later askOverwrite
            // call would get null.
            builder.fileOverwriteControler = null;
        }

        public class FFMpegMonitor implements DirectryBasedExecuterListener{
            public void beforeConvert() {
            }
            public void afterConvert() {
            }

            public void startConvert(File file) {
            }

            /**
             * Prints "[complete:mp3]" followed by the source's absolute path to the process
             * output.
             */
            public void endConvert(File source) {
                Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("[complete:mp3]"+source.getAbsolutePath());
            }

            /**
             * Prints "[faild:mp3]", the failure message, a comma and the file's absolute path.
             */
            public void faildConvert(File file, String message) {
                Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("[faild:mp3]"+message+","+file.getAbsolutePath());
            }

            /**
             * プロセスからの出力文字列を表示します
             * @param line プロセスから読み取った文字列
             */
            public void printProcess(String line) {
                Akj_betasPlugin.getDefault().getProcessPrinter().printError(line);
            }

            /**
             * 書き込み可能なファイルを上書きするかユーザーに問い合わせます。
             * @param file 検査するファイル
             * @return 上書き可能な場合はtrue
             */
            public boolean askOverwrite(File file) {
                return FileOverwriteControler.askOverwrite(builder.fileOverwriteControler,file);
            }
        }

        /**
         * Conversion is only offered when the ffmpeg path passes FFMpegUtils.isFFMpegAvailable
         * and an output folder is known.
         */
        public boolean isCanConvert() {
            String ffmpegPath = FFMpegUI.getFFmpeg();
            // The ffmpeg check comes first, so the inherited folder check runs only when ffmpeg is
            // usable.
            if(!FFMpegUtils.isFFMpegAvailable(ffmpegPath)){
                return false;
            }
            return super.isCanConvert();
        }

        public void cancelConvert() {
            // Works only after beforeConvert has created the executer.
            ffmpegExecuter.cancel();
        }

        public void updateStatus() {
            // Conversion is allowed when output goes to the source folder or an export folder has
            // been chosen; otherwise the label shows the error and conversion is turned off.
            if (samefolder.getSelection()||directoryChooser.getFile() != null){
                setMessage(Messages.getString("dropsomething.drag_folder")); //$NON-NLS-1$
                setCanConvert(true);
            }
            else{
                setErrorMessage(Messages.getString("dropsomething.choose_folder")); //$NON-NLS-1$
                setCanConvert(false);
            }
        }

        public void setMessage(String message){
            // The null check is needed because the label does not exist until createControls has
            // built it, and status updates may come earlier.
            if(dragHere!=null){
                // Green text marks a normal prompt, and setErrorMessage uses red for errors.
                dragHere.setForeground(new Color(null,64,255,64));
                dragHere.setText(message);
            }
        }

        public void setErrorMessage(String message){
            if(dragHere!=null){
                dragHere.setForeground(new Color(null,255,0,0));
                dragHere.setText(message);
            }
        }
    }

}
