/*
 * Eclipse view that turns a VSQ file into SRT subtitles, CSV rows or a plain text dump, shows the
 * result in a preview area and writes it to a file. createPartControl builds every widget field
 * that the listeners, updateStatus and toTextData later read, so it must run before any of them.
 * Choosing an input file, dropping a .vsq file or pressing the same-as-input button goes through
 * syncInputAndOutput, which derives the output path and then refreshes the status label.
 * toTextData reads the first track's notes through JallezaSystem and formats them according to the
 * selected mode and checked columns. VsqToTextExecute captures the text and the output path, then
 * writes the file.
 */
package com.galtazo.akjbetas.jalleza;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.param.LayoutDataBuilder;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.subtitle.StandardSubObject;
import jp.quadevex.akjrcp.subtitle.srt.SRTList;
import jp.quadevex.akjrcp.subtitle.srt.SRTObject;
import jp.quadevex.akjrcp.subtitle.srt.SRTParser;
import jp.quadevex.akjrcp.subtitle.srt.TimeData;
import jp.quadevex.akjrcp.ui.param.ParamCheckGroup;
import jp.quadevex.akjrcp.ui.param.ParamItem;
import jp.quadevex.akjrcp.ui.param.ParamItemActionListener;
import jp.quadevex.akjrcp.ui.param.ParamRadioGroup;
import jp.quadevex.akjrcp.ui.param.ParamText;
import jp.quadevex.akjrcp.ui.param.ParamTextArea;
import jp.quadevex.akjrcp.util.ExecutingControler;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

import jalleza.VSQDumper;
import jalleza.JallezaMIDI;
import jalleza.JallezaNote;
import jalleza.JallezaSystem;
import jalleza.JallezaTrack;
import jalleza.JallezaUtils;

public class VsqToTxtViewer extends ViewPart{

	public static Log log=LogFactory.getLog(VsqToTxtViewer.class);

	public static final String ID = VsqToTxtViewer.class.getName();

	private FileDirChoicer inputVsqFileChooser;
	private FileDirChoicer outputFileChooser;

	private VsqToTextExecute vsqToTextExecuter;
	private Label statusLabel;

	private ParamRadioGroup exportMode;

	/**
	 * The mode values compared in toTextData and syncInputAndOutput. exportMode uses these same
	 * strings as both its labels and its values.
	 */
	private String MODE_TXT="TXT";
	private String MODE_CSV="CSV";
	private String MODE_SRT="SRT";

	private Text previewText;
	private ParamCheckGroup columnMode;
	private ParamCheckGroup srtPremeasure;
	@Override
	public void createPartControl(Composite parent) {
	     // The executer is created first because the file choosers are registered with it and
	     // updateStatus queries it later in this method.
	     vsqToTextExecuter=new VsqToTextExecute();

	    parent.setLayout(new GridLayout(1, false));

	    FileSelected selectedListener=new FileSelected();

	    previewText=WidgetBuilder.createTextArea(parent,"");
	    previewText.setLayoutData(LayoutDataBuilder.fillBothGridData());
	    Button preview=new Button(parent, SWT.NONE);
	    preview.setText(Messages.getString("vsqtotext.preview"));


	    preview.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
               // Preview uses the current mode and input path. An empty input path gives empty
               // preview text, because toTextData returns "" without reading any file.
               String text= toTextData(exportMode.getValue(),inputVsqFileChooser.getAbsoluteFilePath());
               previewText.setText(text);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });


	    Composite s1=createSplitComposite(parent, 3, false, new GridData(GridData.FILL_HORIZONTAL));
	    exportMode = new ParamRadioGroup(s1, SWT.NONE, "exportType", Messages.getString("vsqtotext.exportMode"), new String[]{MODE_SRT,MODE_TXT,MODE_CSV},new String[]{MODE_SRT,MODE_TXT,MODE_CSV},3);
	    exportMode.setValue(MODE_SRT);
	    exportMode.setParamItemActionListener(new ParamItemActionListener() {
            @Override
            public void paramItemModified(ParamItem item) {
                // Only an existing output path is rewritten, and only its extension changes, to
                // the lower-cased mode name. For example, choosing CSV applies the extension
                // "csv".
                if(outputFileChooser.getAbsoluteFilePath().length()>0){
                   String path= FileNameUtils.getChangedExtensionName(outputFileChooser.getAbsoluteFilePath(), exportMode.getValue().toLowerCase());
                   outputFileChooser.setFilePath(path);
                }
            }
        });

	    columnMode=new ParamCheckGroup(s1, SWT.NONE,"columns",  Messages.getString("vsqtotext.columns"),  new String[]{
	            Messages.getString("vsqtotext.column_label"),
	            Messages.getString("vsqtotext.column_phonetics"),
	    },2);
	    // By default only the label column is checked, so the phonetics column is left out until
	    // the user checks it.
	    columnMode.setValue(Messages.getString("vsqtotext.column_label"));

	    // Single checkbox with no default value, so it starts unchecked. Despite its key, both the
	    // CSV branch and the SRT branch of toTextData read it.
	    srtPremeasure=new ParamCheckGroup(s1, SWT.NONE, "srtPremeasure", Messages.getString("vsqtotext.skip"), new String[]{Messages.getString("vsqtotext.skip_premeasure")}, 2);
	    inputVsqFileChooser = new FileDirChoicer(parent, SWT.BORDER, 0, Messages.getString("vsqtotext.vsq"));
	    inputVsqFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    inputVsqFileChooser.addFileListChangeListener(selectedListener);
	    inputVsqFileChooser.setFilterExtensions(new String[] { "*.vsq" });

	    // This is a second listener on the input chooser. FileSelected only refreshes the status,
	    // while ExportFileSet also derives the output path from the new input.
	    inputVsqFileChooser.addFileListChangeListener(new ExportFileSet());



	    Composite output=WidgetBuilder.createTwoGridLayoutComposite(parent, SWT.NONE);
	    output.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	    Button sameInInput=new Button(output, SWT.NONE);
	    sameInInput.setText(Messages.getString("wav2midi.sameInInput"));
	    sameInInput.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The button does nothing without an input. With one, it passes overwrite=true, so
                // the derived output path replaces the chooser's value even if that file already
                // exists.
                if(!inputVsqFileChooser.getAbsoluteFilePath().equals("")){
                    syncInputAndOutput(inputVsqFileChooser.getAbsoluteFilePath(),true);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

	    outputFileChooser = new FileDirChoicer(output, SWT.BORDER, 2, Messages.getString("wav2midi.export_vsq"),true);
	    outputFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	    outputFileChooser.setFilterExtensions(new String[] { "*.srt","*.txt","*.csv" });
	    outputFileChooser.addFileListChangeListener(selectedListener);

	    vsqToTextExecuter.addControl(inputVsqFileChooser);
	    vsqToTextExecuter.addControl(outputFileChooser);


	    Composite exec_label=WidgetBuilder.createGridLayoutComposite(parent, SWT.NONE, 2,false);

	    new ExecutingControler.ExecutingControlButton(exec_label, SWT.NONE, vsqToTextExecuter,Messages.getString("vsqtotext.export_txt"), Messages.getString("cancel"));

	    statusLabel = new Label(exec_label, SWT.NONE);
	    statusLabel.setForeground(new Color(null, new RGB(255,0,0)));
	    updateStatus();

	    // Registers the whole view as a drop target for files. DropMonitor.drop takes a dropped
	    // .vsq file as the input.
	    new DropMonitor(parent);
	}

	protected String toTextData(String mode,String input) {

	    // An empty path returns before any file access, which is what the preview and
	    // beforeExecute get when no input is chosen.
	    if(input.length()==0){
	        return "";
	    }



	    boolean skip=false;
	    // The check group's value is searched as text for the option's label, so the option counts
	    // as checked whenever its label appears anywhere in that value.
	    if(srtPremeasure.getValue().indexOf(Messages.getString("vsqtotext.skip_premeasure"))!=-1){
	         skip=true;
	    }

	    String ret="";
	    if(mode==MODE_CSV){
	        try {
	            StringBuffer buffer=new StringBuffer();
                JallezaMIDI midi=JallezaSystem.read(new File(input));


                // The file's offset tick converted to milliseconds with its tempo. For example, an
                // offset of 2.5 s gives skipMs 2500, and with skipping on, a note starting at 3000
                // ms is written at 500 ms.
                long skipMs=(long) (toSkipSecond(midi)*1000);
                List<JallezaTrack> tracks = midi.getTracks();
                // Only the first track is converted. A file with no tracks makes get(0) throw, and
                // only IOException is caught here.
                JallezaTrack track = tracks.get(0);
                List<JallezaNote> notes = track.getNotes();
                for(int i=0;i<notes.size();i++){
                    long start=(long) (JallezaUtils.tickToSecond(midi.getTempo(), notes.get(i).getStart())*1000);
                    // end holds the note length converted to milliseconds. This branch writes it
                    // as the second column as it is, while the SRT branch adds it to start.
                    long end=(long) (JallezaUtils.tickToSecond(midi.getTempo(), notes.get(i).getLength())*1000);

                    if(skip){
                        start=start-skipMs;
                    }

                    TimeData stime=new TimeData(start);
                    TimeData etime=new TimeData(end);

                    String column=columnMode.getValue();
                    // Commas in the time text are replaced with periods so the times do not add
                    // extra CSV fields. Label and phonetics follow in that order when checked.
                    String text=stime.toString().replace(",",".")+","+etime.toString().replace(",",".");
                    if(column.indexOf(Messages.getString("vsqtotext.column_label"))!=-1){
                        text=text+","+notes.get(i).getLabel();
                    }
                    if(column.indexOf(Messages.getString("vsqtotext.column_phonetics"))!=-1){
                        text=text+","+notes.get(i).getPhonetics();
                    }

                    // Each row ends with CRLF, including the last one. A track with no notes
                    // yields an empty string.
                    buffer.append(text+"\r\n");
                }


	            return buffer.toString();
            } catch (IOException e) {

                // A read failure prints the stack trace and returns "", so the preview shows
                // nothing and the export writes an empty file.
                e.printStackTrace();
                return ret;
            }

	    }else if(mode==MODE_SRT){

            try {
                SRTList srts=new SRTList();
                JallezaMIDI midi=JallezaSystem.read(new File(input));
                List<JallezaTrack> tracks = midi.getTracks();
                JallezaTrack track = tracks.get(0);
                List<JallezaNote> notes = track.getNotes();
                // Only start is shifted by the offset. Because the end time is start+end, each
                // subtitle moves as a whole and keeps its length.
                long skipMs=(long) (toSkipSecond(midi)*1000);


                for(int i=0;i<notes.size();i++){
                    long start=(long) (JallezaUtils.tickToSecond(midi.getTempo(), notes.get(i).getStart())*1000);
                    long end=(long) (JallezaUtils.tickToSecond(midi.getTempo(), notes.get(i).getLength())*1000);

                    if(skip){
                        start=start-skipMs;
                    }

                    SRTObject srt=new SRTObject();
                    srt.setStartTime(start);
                    srt.setEndTime(start+end);
                    String column=columnMode.getValue();
                    String text="";
                    if(column.indexOf(Messages.getString("vsqtotext.column_label"))!=-1){
                        text=text+notes.get(i).getLabel();
                    }
                    if(column.indexOf(Messages.getString("vsqtotext.column_phonetics"))!=-1){
                        // The comma separates label and phonetics only when both are present. With
                        // neither column checked, the subtitle text is empty.
                        if(text.length()>0){
                            text=text+",";
                        }
                        text=text+notes.get(i).getPhonetics();
                    }
                    srt.setText(text);
                    srts.add(srt);
                }
                // Entries are renumbered after all of them are added, just before rendering the
                // list as text.
                srts.reindex();
                return srts.toString();
            } catch (IOException e) {

                e.printStackTrace();
                return ret;
            }
	    }else{
	        // Every mode other than CSV and SRT, which means TXT here, uses VSQDumper's dump of
	        // the whole file.
	        VSQDumper dumper=new VSQDumper();
	     ret=   dumper.toDumpText(new File(input));
	    }
	    return ret;
    }
	private double toSkipSecond(JallezaMIDI midi) {
	    // Converts the file's offset tick to seconds with the file's tempo. Both export branches
	    // use it for the skip amount.
	    return JallezaUtils.tickToSecond(midi.getTempo(), midi.getOffsetTick());
    }


	public class SettingMonitor implements IPropertyChangeListener{

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			log.info(event.getProperty());
			// Only this one property refreshes the status. Other property changes are only logged.
			if(event.getProperty().equals("videotools.ascii_tmpdir")){
				updateStatus();
			}
		}

	}

	@Override
	public void setFocus() {
	}


	/**
	 * When export is possible, it warns if the output file already exists. Otherwise it asks for
	 * the input first, then the output. It always ends by letting the executer update its
	 * controls.
	 */
	public void updateStatus() {
		if(vsqToTextExecuter.canExecute()){
			if(new File(outputFileChooser.getAbsoluteFilePath()).exists()){
				statusLabel.setText(Messages.getString("wav2midi.warn_overwrite"));
			}else{
				statusLabel.setText("");
			}
        }else{
        	if(inputVsqFileChooser.getAbsoluteFilePath().equals("")){
        		statusLabel.setText(Messages.getString("vsqtotext.choose_input"));
        	}else if(outputFileChooser.getAbsoluteFilePath().equals("")){
        		statusLabel.setText(Messages.getString("vsqtotext.choose_output"));
        	}
		}
        vsqToTextExecuter.updateControlSwitch();
	}

	private Composite createSplitComposite(Composite parent,int split,boolean same,Object data){
		  Composite composite=new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(split,same));
		if(data!=null){
			composite.setLayoutData(data);
		}
		return composite;
	}

	/**
	 * The -1 argument is passed through to ParamTextArea unchanged, and the given layout data is
	 * set without a null check.
	 */
	private ParamTextArea createGridTextAreaGroup(Composite parent,String key,String label,Object data){
	    ParamTextArea text=new ParamTextArea(parent, SWT.NONE,key, label,-1);
		text.setLayoutData(data);
		return text;
	}



	private ParamText createLabeldText(Composite parent,String key,String label,Object data){
		ParamText text=new ParamText(parent, SWT.NONE,key, label,SWT.NONE);
		if(data!=null){
			text.setLayoutData(data);
		}

		return text;
	}

	public class VsqToTextExecute extends ExecutingControler {

	    /**
	     * Values captured in beforeExecute. inExecute relies on them being set, so it does not
	     * read the widgets itself.
	     */
	    private String outputFileChooser_value;

        private String outputText;
        @Override
        public void afterExecute() {

        }

        @Override
        public void beforeExecute() {

            // The path and text are captured here, and the same text is shown in the preview, so
            // the written file matches what the user sees.
            outputFileChooser_value=outputFileChooser.getAbsoluteFilePath();
            outputText=toTextData(exportMode.getValue(),inputVsqFileChooser.getAbsoluteFilePath());
            previewText.setText(outputText);
        }

        @Override
        public boolean canExecute() {
            if(!inputVsqFileChooser.getAbsoluteFilePath().equals("")&&!outputFileChooser.getAbsoluteFilePath().equals("")){
                return true;
            }
            return false;
        }

        @Override
        public void cancelExecuting() {
        }

        @Override
        public void inExecute() {
            File output =new File(outputFileChooser_value);
            try {
                // Commons IO's two-argument writeStringToFile uses the platform default encoding
                // and replaces any existing file. A failure is only printed.
                FileUtils.writeStringToFile(output, outputText);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
	/**
	 * A null or missing file gives an empty array. An unreadable file prints its stack trace and
	 * also gives an empty array. Otherwise the SRT entries are converted to standard subtitle
	 * objects.
	 */
	public StandardSubObject[] loadSubtitles(File file){

        if (file == null || !file.exists()) {
             return new StandardSubObject[0];
          }

          SRTParser parser = new SRTParser();

          SRTList list = null;
          try {
              list = parser.parse(new FileReader(file));
          } catch (FileNotFoundException e) {

              e.printStackTrace();
              return new StandardSubObject[0];
          }

          List<StandardSubObject> subList = list.convertStandardSubtitleDataList();

          StandardSubObject[] datas = subList.toArray(new StandardSubObject[subList.size()]);

      return datas;
	}

	public class FileSelected implements AbstractFileDirChoicer.FileStatusChangeListener{
		@Override
		public void addList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
			updateStatus();
		}

		@Override
		public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
			updateStatus();
		}

	}

	 public class ExportFileSet implements AbstractFileDirChoicer.FileStatusChangeListener{

         @Override
         public void addList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
             String path=event.getFilePath();
             // A non-empty path derives the output path without overwriting an existing file's
             // name. An empty path only refreshes the status.
             if(!path.equals("")){

                 setInputVsq(path);
             }else{
                 updateStatus();
             }
         }

         @Override
         public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent event) {

         }

     }
	/**
	 * Sets the chooser and derives the output path for callers outside the view's own widgets.
	 */
	public void setInput(String path){
	    inputVsqFileChooser.setFilePath(path);
	    setInputVsq(path);
	}

	private void syncInputAndOutput(String path,boolean overwrite){
	    String exportPath=null;
	    if(exportMode.getValue()==MODE_SRT){
	        exportPath=FileNameUtils.getChangedExtensionName(new File(path), "srt",true);
	    }else if(exportMode.getValue()==MODE_CSV){
	        exportPath=FileNameUtils.getChangedExtensionName(new File(path), "csv",true);
	    }else{
	        exportPath=FileNameUtils.getChangedExtensionName(new File(path), "txt",true);
	    }
        // overwrite=false keeps the chooser's current output when the derived file already exists.
        // overwrite=true always replaces it.
        if(!new File(exportPath).exists() || overwrite){
            outputFileChooser.setFilePath(exportPath);
        }
	    updateStatus();
	}

    private void setInputVsq(String path){

        syncInputAndOutput(path, false);
        updateStatus();
    }

    public class DropMonitor extends DropTargetAdapter {

        public DropMonitor(Composite controler) {
            Transfer[] types = new Transfer[] {FileTransfer.getInstance()};
            // Files dropped as a move or a copy are both accepted, and only FileTransfer data is
            // taken.
            int operations = DND.DROP_MOVE | DND.DROP_COPY;
            DropTarget target = new DropTarget(controler, operations);
            target.setTransfer(types);
            target.addDropListener(this);
        }

        @Override
        public void dragEnter(DropTargetEvent event) {

        }

        @Override
        public void dragOver(DropTargetEvent event) {

        }

        @Override
        public void drop(DropTargetEvent event) {
             String[] files = (String[])event.data;
             // Takes the first dropped .vsq file as the input.
             for (int i = 0; i < files.length; i++) {
                // The extension match ignores case, and the path must be an existing regular file.
                // A directory named *.vsq is skipped.
                if(FileNameUtils.getExtension(files[i]).toLowerCase().equals("vsq") && new File(files[i]).isFile()){
                    inputVsqFileChooser.setFilePath(files[i]);
                    setInputVsq(files[i]);
                    break;
                }
             }



        }

    }
}
