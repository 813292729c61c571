/*
 * Builds the SWT tab that runs an external greycstoration executable over dropped images.
 * createTab puts a GreycstorationTab into a new CTabItem, then creates the FileOverwriteControler
 * that the tab's monitor uses when an output file already exists. The tab keeps a preset combo and
 * six parameter sliders in sync in both directions: choosing a preset parses its text into the
 * sliders, and moving a slider rewrites the combo text. beforeConvert must run before inconvert,
 * because it creates the executer and copies every control value into it; inconvert then hands
 * each dropped file to that executer.
 */
package jp.quadevex.akjrcp.greycstoration;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.dropsomething.DirectoryBasedDropSomething;
import jp.quadevex.akjrcp.dropsomething.IDropSomething;
import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.ui.SpinnerAndScale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.part.ViewPart;

public class GreycstorationTabBuilder implements IDropSomething {   
    public static Log log = LogFactory.getLog(GreycstorationTabBuilder.class);
    /**
     * Assigned in createTab only after the tab is constructed; FFMpegMonitor.askOverwrite reads it
     * through the builder during conversion.
     */
    private FileOverwriteControler fileOverwriteControler;
    public GreycstorationTabBuilder() {
        super();
    }
    
    public void createTab(ViewPart part,CTabFolder tab){
       //タブの作成
        CTabItem tabItem1 = new CTabItem(tab, SWT.NONE);
        tabItem1.setText(Messages.getString("greycstoration.tab_title"));
        // The tab keeps this builder so its monitor can reach fileOverwriteControler later.
        Composite multiConvertTab = new GreycstorationTab(this,tab,SWT.NONE);
        
        tabItem1.setControl(multiConvertTab);
        this.fileOverwriteControler 
        = new FileOverwriteControler(tab.getShell());
    }
    
    /**
     * Drop target that collects restoration settings; directory, backup and export choices come
     * from fields inherited from DirectoryBasedDropSomething.
     */
    public static class GreycstorationTab extends DirectoryBasedDropSomething {
        private SpinnerAndScale alphaSAS;
        private SpinnerAndScale sigmaSAS;
        private SpinnerAndScale pSAS;
        private SpinnerAndScale aSAS;
        private SpinnerAndScale iterSAS;
        private SpinnerAndScale dtSAS;
        private CCombo preSets;
        private Button beforeafter;
        private Spinner incrementValue;
        private Spinner repeatValue;
        private CCombo valueName;
        private Button changeButton;
        private Composite controler;
        /**
         * Null until beforeConvert creates it, and replaced with a new instance for each
         * conversion batch.
         */
        private DirectoryBasedGreycstorationExecuter directoryBasedExecuter;
        private Label dragHere;
        final GreycstorationTabBuilder builder;
        public GreycstorationTab(GreycstorationTabBuilder builder,
                Composite parent, int style) {
            super(parent, style);
            this.builder = builder;
        }
        /**
         * Builds the directory info, the option row, the preset combo with six label/slider pairs,
         * and the status label, then syncs the sliders to the selected preset.
         */
        public Composite createControls(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(1, true));
            //ファイルサイズ等の情報を取得するフォームの作成
            createDirectoryInfo(composite);
            Composite advancedOption = new Composite(composite,SWT.NONE);
            advancedOption.setLayout(new RowLayout());
            // Radio group with three choices: plain output, a before/after comparison image, or
            // repeated runs that step one parameter.
            Button nothingButton = new Button(advancedOption,SWT.RADIO);
            nothingButton.setText(Messages.getString("GreycstorationTab.nothing"));
            nothingButton.setSelection(true);
            beforeafter = new Button(advancedOption,SWT.RADIO);
            beforeafter.setText(Messages.getString("GreycstorationTab.before_after"));
            changeButton = new Button(advancedOption,SWT.RADIO);
            changeButton.setText(Messages.getString("GreycstorationTab.change_button"));
            // The names must match those that DigitChanger and RestorationSetting.incrementValue
            // test for.
            valueName = new CCombo(advancedOption,SWT.READ_ONLY);
            valueName.add("alpha");
            valueName.add("sigma");
            valueName.add("p");
            valueName.add("a");
            valueName.add("iter");
            valueName.add("dt");
            Label increment = new Label(advancedOption,SWT.NONE);    
            increment.setText(Messages.getString("GreycstorationTab.increment_value"));
            incrementValue = new Spinner(advancedOption,SWT.NONE);
            // With one digit, a selection of 10 shows as 1.0; toIncrementValue divides by the same
            // digit count.
            incrementValue.setSelection(10);
            incrementValue.setDigits(1);
            Label repeat = new Label(advancedOption,SWT.NONE);   
            repeat.setText(Messages.getString("GreycstorationTab.repeat_value"));
            repeatValue = new Spinner(advancedOption,SWT.NONE);
            repeatValue.setSelection(5);
            // A repeat count of at least 2 means each run gives at least two images to compare.
            repeatValue.setMinimum(2);
            valueName.select(0); 
            valueName.addSelectionListener(new DigitChanger());
            controler = new Group(composite,SWT.NONE);
            ((Group) controler).setText("Restoration");
            controler.setLayout(new GridLayout(4,false));
            {            
                IPreferenceStore store = Akj_betasPlugin.getDefault().getPreferenceStore();              
                GridData preData = new GridData();
                preData.horizontalSpan = 4;
                // Not read-only, so PreSetUpdate can write an "Unknown" line that is not one of
                // the listed items.
                preSets = new CCombo(controler,SWT.NONE); 
                preSets.add("Default\u30002.5.1 -restore -alpha 0.6 -sigma 1.1 -p 0.9 -a 0.15 -iter 1 -dt 40");
                preSets.add("Mio Natural v1 -restore -alpha 0.6 -sigma 1.1 -p 0.7 -a 0.15 -iter 1 -dt 50");
                preSets.add("Mio noise v1 -restore -alpha 0.6 -sigma 1.1 -p 0.7 -a 0.15 -iter 2 -dt 50");
                preSets.add("Mio Recommend v1 -restore -alpha 1.0 -sigma 2.5 -p 0.6 -a 0.6 -iter 1 -dt 75");
                preSets.add("Mio Fantasy v1 -restore -alpha 0.3 -sigma 1.1 -p 0.4 -a 0.05 -iter 1 -dt 252");
                preSets.select(0); 
                preSets.setLayoutData(preData);
                preSets.addSelectionListener(new PreSetChange());
            }
            // One shared listener rewrites the preset text whenever any slider moves.
            PreSetUpdate preSetUpdate = new PreSetUpdate();
            {        
                createLabel(controler,Messages.getString("greycstoration.alpha"));
                alphaSAS = new SpinnerAndScale(controler,SWT.NONE);
                // Slider values are stored as integers scaled by their digits; for example, a
                // selection of 6 with one digit is alpha 0.6, and a maximum of 1000 allows up to
                // 100.0.
                alphaSAS.setMaximum(1000);
                alphaSAS.setSelection(6);
                alphaSAS.setDigits(1);
                alphaSAS.addSelectionListener(preSetUpdate);
            }
            {        
                createLabel(controler,Messages.getString("greycstoration.sigma"));
                sigmaSAS = new SpinnerAndScale(controler,SWT.NONE);
                sigmaSAS.setMaximum(1000);
                sigmaSAS.setSelection(11);
                sigmaSAS.setDigits(1);
                sigmaSAS.addSelectionListener(preSetUpdate);
            }
            {        
                createLabel(controler,Messages.getString("greycstoration.p"));
                pSAS = new SpinnerAndScale(controler,SWT.NONE);
                // With one digit, a maximum of 50 caps p at 5.0.
                pSAS.setMaximum(50);
                pSAS.setSelection(9);
                pSAS.setDigits(1);
                pSAS.addSelectionListener(preSetUpdate);
            } 
            {        
                createLabel(controler,Messages.getString("greycstoration.a"));
                aSAS = new SpinnerAndScale(controler,SWT.NONE);
                // With two digits, a selection of 15 is 0.15, and a maximum of 100 matches the cap
                // of 1 that RestorationSetting applies to a.
                aSAS.setMaximum(100);
                aSAS.setSelection(15);
                aSAS.setDigits(2);
                aSAS.addSelectionListener(preSetUpdate);
            } 
            {        
                createLabel(controler,Messages.getString("greycstoration.iter"));
                iterSAS = new SpinnerAndScale(controler,SWT.NONE);
                iterSAS.setMaximum(100);
                // No digits are set, so iter is a plain integer of at least 1.
                iterSAS.setMinimum(1);
                iterSAS.setSelection(1);
                iterSAS.addSelectionListener(preSetUpdate);
            }            
            {        
                createLabel(controler,Messages.getString("greycstoration.dt"));
                dtSAS = new SpinnerAndScale(controler,SWT.NONE);
                dtSAS.setMaximum(1000);
                dtSAS.setMinimum(0);
                dtSAS.setSelection(40);
                dtSAS.addSelectionListener(preSetUpdate);
            }         
            //メッセージ表示用のラベル
            dragHere = new Label(composite,SWT.NONE);
            dragHere.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            
            // Conversion is enabled first; updateStatus may then disable it if no export folder is
            // chosen.
            setCanConvert(true);
            updateStatus();
            // Copies the selected preset's numbers into the sliders so both start out agreeing.
            presetChanged();
            return composite;
        }
        /**
         * Changes the step spinner's decimal digits to match the chosen parameter's slider. The
         * raw integer is kept, so a selection of 10 shows as 1.0 for alpha but 0.10 for a.
         */
        public class DigitChanger implements SelectionListener {

            public void widgetDefaultSelected(SelectionEvent e) {
                
            }

            /**
             * Parameter names with no matching branch leave the digits unchanged.
             */
            public void widgetSelected(SelectionEvent e) {
                String value 
                = GreycstorationTab.this.valueName.getItem(GreycstorationTab.this.valueName.getSelectionIndex());
                if(value.equals("alpha")){
                    GreycstorationTab.this.incrementValue.setDigits(1);
                } else  if(value.equals("sigma")){
                    GreycstorationTab.this.incrementValue.setDigits(1);
                } else if(value.equals("p")){
                    GreycstorationTab.this.incrementValue.setDigits(1);
                } else if(value.equals("a")){
                    GreycstorationTab.this.incrementValue.setDigits(2);
                } else if(value.equals("iter")){
                    GreycstorationTab.this.incrementValue.setDigits(0);
                } else if(value.equals("dt")){
                    GreycstorationTab.this.incrementValue.setDigits(0);
                }
                
            }
            
        }
        /**
         * Rebuilds the preset text from the sliders in the same format as the listed presets, with
         * the name "Unknown", so presetChanged can still parse it.
         */
        public   class PreSetUpdate implements SelectionListener{
            public void widgetDefaultSelected(SelectionEvent e) {
                
            }
            /**
             * Each raw selection is divided by its slider's digit scale; for example, aSAS at 15
             * gives 0.15 and alphaSAS at 6 gives 0.6.
             */
            public void widgetSelected(SelectionEvent e) {
                double alpha = alphaSAS.getSelection()/10.0;
                double sigma = sigmaSAS.getSelection()/10.0;
                double p = pSAS.getSelection()/10.0;
                double a = aSAS.getSelection()/100.0;
                int iter = iterSAS.getSelection();
                int dt = dtSAS.getSelection();
                String label = "Unknown "
                    + "-restore -alpha "+alpha+" -sigma "
                    +sigma+" -p "
                    +p+" -a "
                    +a+" -iter "+iter
                        +" -dt "+dt;
                preSets.setText(label);                
            }
            
        }
        /**
         * Both plain selection and default selection (Enter) re-parse the combo text, so a
         * hand-typed line in the preset format also updates the sliders.
         */
        public  class PreSetChange implements SelectionListener{
            public void widgetDefaultSelected(SelectionEvent e) {
                presetChanged();
             
            }
            public void widgetSelected(SelectionEvent e) {
                presetChanged();
            }
            
        }
        /**
         * Parses the six values out of the preset text and scales them back to slider integers.
         * Text that does not match leaves the sliders unchanged.
         */
        public void presetChanged(){
            String value  = preSets.getText();
            // The leading .* skips the preset name and "-restore"; each group captures the text up
            // to the next flag, and the last group runs to the end.
            Pattern restro 
            = Pattern.compile(".*" +
                    "-alpha (.*) -sigma (.*) -p (.*) -a (.*) -iter (.*) -dt (.*$)");
            Matcher match = restro.matcher(value);
            if(match.matches()){
                // Multiplies by the slider scale and truncates with the cast; for example, "0.6"
                // gives 6 and "0.15" with a factor of 100 gives 15.
                int alpha = (int) (Double.parseDouble(match.group(1))*10);
                int sigma = (int) (Double.parseDouble(match.group(2))*10);
                int p = (int) (Double.parseDouble(match.group(3))*10);
                int a = (int) (Double.parseDouble(match.group(4))*100);
                // iter and dt must be whole numbers here, or parseInt throws
                // NumberFormatException.
                int iter = Integer.parseInt(match.group(5));
                int dt = Integer.parseInt(match.group(6));
                alphaSAS.setSelection(alpha);
                sigmaSAS.setSelection(sigma);
                pSAS.setSelection(p);
                aSAS.setSelection(a);
                iterSAS.setSelection(iter);
                dtSAS.setSelection(dt);
            } 
        }
        /**
         * Relies on beforeConvert having created directoryBasedExecuter.
         */
        public void inconvert(File file) {
            directoryBasedExecuter.execute(new File[]{file});
        }

        /**
         * The export directory is passed on only when output does not go to the source file's own
         * folder.
         */
        private void setDirectoryBasedSetting() {
            if(directoryBasedExecuter!=null){
                directoryBasedExecuter.setSameDirectory(samefolder.getSelection());
                directoryBasedExecuter.setBackup(backup.getSelection());
                if(!samefolder.getSelection()){
                    directoryBasedExecuter.setExportDir(directoryChooser.getAbsoluteFilePath());        
                }
            }
        }

        /**
         * Called before files are processed: it builds a fresh executer and setting from the
         * current preference and control values, so later changes to the controls do not affect a
         * batch already set up.
         */
        public void beforeConvert() {   
            directoryBasedExecuter = new DirectoryBasedGreycstorationExecuter();
            setDirectoryBasedSetting();
            directoryBasedExecuter.setExecuteListener(new FFMpegMonitor());
            IPreferenceStore store = Akj_betasPlugin.getDefault().getPreferenceStore();
            // The executable path comes from the plugin preferences under "greycstoration_path",
            // the same key that isCanConvert checks.
            String greycstorationPath = store.getString("greycstoration_path");
            RestorationSetting restorationSetting 
            = new RestorationSetting(greycstorationPath);
            directoryBasedExecuter.setRestorationSetting(restorationSetting);
            // The current preset text, either a listed preset or an "Unknown" line, is handed to
            // the executer as the label for this run.
            directoryBasedExecuter.setSettingLabel(preSets.getText());
            // alpha, sigma, a and p are read with getDigitedSelection, while iter and dt use the
            // raw integer selection.
            restorationSetting.setAlpha(alphaSAS.getDigitedSelection());
            restorationSetting.setSigma(sigmaSAS.getDigitedSelection());
            restorationSetting.setA(aSAS.getDigitedSelection());
            restorationSetting.setP(pSAS.getDigitedSelection());
            restorationSetting.setIter(iterSAS.getSelection());
            restorationSetting.setDt(dtSAS.getSelection());
            directoryBasedExecuter.setCreateCompareImage(beforeafter.getSelection());
            // Repeated runs are enabled only when the "change" radio is selected; the step size,
            // repeat count and parameter name are copied in every time regardless.
            directoryBasedExecuter.repeatImageSetting.setEnabled(changeButton.getSelection());
            directoryBasedExecuter.repeatImageSetting.setIncrementValue(toIncrementValue());
            directoryBasedExecuter.repeatImageSetting.setRepeatTime(repeatValue.getSelection());
            directoryBasedExecuter.repeatImageSetting.setParamName(valueName.getItem(valueName.getSelectionIndex()));
        }
        
        /**
         * Turns the step spinner's integer into the real step using its current digits: 10 becomes
         * 1.0 with one digit, 0.1 with two, and stays 10 with none.
         */
        private double toIncrementValue() {
            double v  = incrementValue.getSelection();
            if(incrementValue.getDigits()==1){
                v = v/10;
            } else if(incrementValue.getDigits()==2) {
                v = v/100 ;
            }
            return v;
        }

        public void afterConvert() {
            
        }
        
        /**
         * Receives per-file events from the executer. Only completion, failure and overwrite
         * questions have any effect; completion and failure are written as tagged lines to the
         * plugin's process printer.
         */
        public   class FFMpegMonitor implements DirectryBasedExecuterListener{

            public void beforeConvert() {
                
            }

            public void afterConvert() {
                
            }

            public void startConvert(File file) {
               
            }
            public void endConvert(File file) {
                Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("[complete:image]"+file.getAbsolutePath());
            }

            public void faildConvert(File file, String message) {
                Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("[faild:image]"+message+","+file.getAbsolutePath());
            }

            public void printProcess(String line) {
               
            }

            /**
             * Delegates to the builder's shared controller so the user's overwrite answer is
             * handled in one place across files.
             */
            public boolean askOverwrite(File output) {
               return FileOverwriteControler
                .askOverwrite(builder.fileOverwriteControler,output);   
            }
            
        }
        
        private void createLabel(Composite composite, String label) {
            Label label1 = new Label(composite,SWT.NONE);
            label1.setText(label);
        }
        
        /**
         * Refuses conversion while the configured executable path does not exist, whatever the
         * flag set by setCanConvert says.
         */
        public boolean isCanConvert() {
            IPreferenceStore store = Akj_betasPlugin.getDefault().getPreferenceStore();
            String exePath = store.getString("greycstoration_path");
            if(!new File(exePath).exists()){
                return false;
            }
            return super.isCanConvert();
        }
        
        public void cancelConvert() {
            directoryBasedExecuter.cancel();
        }
        
        /**
         * An export folder is required only when output does not go to the same folder; in that
         * case conversion stays disabled until a folder is chosen.
         */
        public void updateStatus() {
            if(samefolder.getSelection()==false 
                    && directoryChooser.getFile()==null){
                setErrorMessage(Messages.getString("dropsomething.choose_folder"));
                setCanConvert(false);
            } else {
                setMessage(Messages.getString("dropsomething.drag_folder"));
                setCanConvert(true);
            }           
        }
        /**
         * Green text marks a normal prompt and red text (setErrorMessage) marks an error.
         */
        public void setMessage(String text) {
            if(dragHere!=null){
                dragHere.setForeground(new Color(null,64,255,64));
                dragHere.setText(text);
            }
        }
        public void setErrorMessage(String text) {
            if(dragHere!=null){
                dragHere.setForeground(new Color(null,255,0,0));
                dragHere.setText(text);
            }
        }
        public IPreferenceStore getPreferenceStore() {
            return Akj_betasPlugin.getDefault().getPreferenceStore();
        }
    }
   
}
