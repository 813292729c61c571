/*
 * Converts a VSQ file into SRT subtitles, CSV rows or a plain text dump, shows the result, and
 * writes it to a chosen file. The input comes from a chooser or from drag and drop. Picking an
 * input proposes an output path whose extension follows the export mode. Every chooser change ends
 * in updateStatus, which sets the red status text and asks the executing controller to refresh its
 * controls. Preview and export both build their text with toTextData; export takes a snapshot in
 * beforeExecute and inExecute then writes it.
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
import jp.quadevex.akjrcp.commons.ui.widget.LayoutDataBuilder;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import jp.quadevex.akjrcp.commons.util.FileNameUtils;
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

public class VsqToTxtViewer extends ViewPart {
	public static Log log=LogFactory.getLog(VsqToTxtViewer.class);
	public static final String ID = VsqToTxtViewer.class.getName();


	/**
	 * An empty string from getAbsoluteFilePath means no file is chosen, and every check below
	 * compares against "".
	 */
	private FileDirChoicer inputVsqFileChooser;
	private FileDirChoicer outputFileChooser;



	private VsqToTextExecute vsqToTextExecuter;

	private Label statusLabel;

	/**
	 * The three mode strings serve as both the radio labels and the values, and their lowercase
	 * form is used as the output file extension.
	 */
	private ParamRadioGroup exportMode;
	private String MODE_TXT="TXT";
	private String MODE_CSV="CSV";
	private String MODE_SRT="SRT";
	private Text previewText;
	/**
	 * Its value is tested as a plain string with indexOf for each column label, so a column counts
	 * as checked whenever its label appears anywhere in the value.
	 */
	private ParamCheckGroup columnMode;


	/**
	 * Listens on the input chooser: a non-empty path proposes a matching output path, and an empty
	 * path only refreshes the status.
	 */
	public class ExportFileSet implements AbstractFileDirChoicer.FileStatusChangeListener{


		public void addList(AbstractFileDirChoicer.FileStatusChangeEvent evt) {
			String path=evt.getFilePath();
			if(!path.equals("")){
				setInputVsq(path);
			}else{
				updateStatus();
			}
		}
		public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent evt) {
		}

	}


	@Override
	public void createPartControl(Composite parent) {
		vsqToTextExecuter=new VsqToTextExecute();
		parent.setLayout(new GridLayout(1, false));
		FileSelected selectedListener=new FileSelected();



		previewText=WidgetBuilder.createTextArea(parent, "");
		previewText.setLayoutData(LayoutDataBuilder.fillBothGridData());

		Button preview=new Button(parent,SWT.NONE);
		preview.setText(Messages.getString("vsqtotext.preview"));
		preview.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Preview rebuilds the text from the current widgets each time and writes nothing
				// to disk.
				String text=toTextData(exportMode.getValue(),inputVsqFileChooser.getAbsoluteFilePath());
				previewText.setText(text);
			}

		});


		Composite splitGroup=createSplitComposite(parent, 2, false, new GridData(GridData.FILL_HORIZONTAL));


		exportMode=new ParamRadioGroup(splitGroup, 
				SWT.NONE, "exportType", Messages.getString("vsqtotext.exportMode"), 
				new String[]{MODE_SRT,MODE_TXT,MODE_CSV}, new String[]{MODE_SRT,MODE_TXT,MODE_CSV}, 
				3);
		exportMode.setValue(MODE_SRT);
		exportMode.setParamItemActionListener(new ParamItemActionListener() {

			@Override
			public void paramItemModified(ParamItem item) {
				// Only an output path that is already set is renamed, for example out.srt becomes
				// out.csv when CSV is picked.
				if(outputFileChooser.getAbsoluteFilePath().length()>0){
					String path=FileNameUtils.getChangedExtensionName(outputFileChooser.getAbsoluteFilePath(), exportMode.getValue().toLowerCase());
					outputFileChooser.setFilePath(path);
				}
			}
		});


		columnMode=new ParamCheckGroup(splitGroup, SWT.NONE, "columns", Messages.getString("vsqtotext.columns"), 
				new String[]{Messages.getString("vsqtotext.column_label"),Messages.getString("vsqtotext.column_phonetics")}
				, 2);
			// Both columns start selected; the value joins the two labels with "+", and toTextData
			// only searches it for each label.
			columnMode.setValue(Messages.getString("vsqtotext.column_label")+"+"+Messages.getString("vsqtotext.column_phonetics"));
		//input 
		inputVsqFileChooser=new FileDirChoicer(parent, SWT.BORDER, 0, Messages.getString("vsqtotext.vsq"));
		inputVsqFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		inputVsqFileChooser.addFileListChangeListener(selectedListener);
		inputVsqFileChooser.setFilterExtensions(new String[]{"*.vsq"});
		// The input chooser has both listeners, so one change can run updateStatus more than once.
		inputVsqFileChooser.addFileListChangeListener(new ExportFileSet());

		Composite outputs=WidgetBuilder.createTwoGridLayoutComposite(parent, SWT.NONE);
		outputs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button sameAsInput=new Button(outputs, SWT.NONE);
		sameAsInput.setText(Messages.getString("wav2midi.sameInInput"));
		sameAsInput.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// This button forces the derived path even if that file already exists, unlike a
				// plain input selection.
				if(!inputVsqFileChooser.getAbsoluteFilePath().equals("")){
					syncInputAndOutput(inputVsqFileChooser.getAbsoluteFilePath(),true);
				}
			}
		});

		//output	
		outputFileChooser=new FileDirChoicer(outputs, SWT.BORDER, 2, Messages.getString("wav2midi.export_vsq"),true);
		outputFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		outputFileChooser.setFilterExtensions(new String[]{"*.srt","*.txt","*.csv"});
		outputFileChooser.addFileListChangeListener(selectedListener);


		vsqToTextExecuter.addControl(inputVsqFileChooser);
		vsqToTextExecuter.addControl(outputFileChooser);



		//export
		Composite exec_label=WidgetBuilder.createGridLayoutComposite(parent, SWT.NONE, 2, false);

		// The button starts vsqToTextExecuter and carries the export and cancel labels.
		new ExecutingControler.ExecutingControlButton(exec_label, SWT.NONE, vsqToTextExecuter, Messages.getString("vsqtotext.export_txt"),Messages.getString("cancel"));
		
		statusLabel=new Label(exec_label,SWT.NONE);
		statusLabel.setForeground(new Color(null,new RGB(255,0,0)));
		updateStatus();


		new DropMonitor(parent);
	}

	/**
	 * Builds the export text for a mode from the VSQ at input: CSV and SRT list the notes of the
	 * first track, and any other mode falls through to the VSQDumper text.
	 */
	protected String toTextData(String mode,String input) {
		// With no input the result is empty, so Preview clears the text area.
		if(input.length()==0){
			return "";
		}
		String ret="";
		if(mode==MODE_CSV){
			try {
				StringBuffer buffer=new StringBuffer();
			JallezaMIDI midi=JallezaSystem.read(new File(input));
			List<JallezaTrack> tracks= midi.getTracks();
			
			JallezaTrack track=tracks.get(0);
			List<JallezaNote> notes=track.getNotes();
			
			for(int i=0;i<notes.size();i++){
				 // Seconds are scaled to milliseconds and truncated by the long cast, for example
				 // 1.2345 s becomes 1234 ms.
				 long start=(long) (JallezaUtils.tickToSecond(midi.getTempo(), notes.get(i).getStart())*1000);
				 long end=(long) (JallezaUtils.tickToSecond(midi.getTempo(), notes.get(i).getLength())*1000);
				 TimeData stime=new TimeData(start);
				 TimeData etime=new TimeData(end);
				 String column=columnMode.getValue();
				 
				 // Commas in the time text become dots so the time cannot add extra CSV fields;
				 // each row is start, then the converted note length, then the checked columns.
				 String text=stime.toString().replace(",",".")+","+ etime.toString().replace(",",".");
				 if(column.indexOf(Messages.getString("vsqtotext.column_label"))!=-1){
					 text+=","+notes.get(i).getLabel();
				 }
				 if(column.indexOf(Messages.getString("vsqtotext.column_phonetics"))!=-1){
					 text+=","+notes.get(i).getPhonetics();
				 }
				 // Rows end with CRLF whatever the platform.
				 buffer.append(text+"\r\n");
			}
				return buffer.toString();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed read returns the empty string, so Preview and export get empty text
				// rather than an error.
				return ret;
			}
		}
		
		
		if(mode==MODE_SRT){
			try {
			SRTList srts=new SRTList();
			
			JallezaMIDI midi=JallezaSystem.read(new File(input));
			List<JallezaTrack> tracks= midi.getTracks();
			JallezaTrack track=tracks.get(0);
			List<JallezaNote> notes=track.getNotes();
			
			for(int i=0;i<notes.size();i++){
				 long start=(long) (JallezaUtils.tickToSecond(midi.getTempo(), notes.get(i).getStart())*1000);
				 long end=(long) (JallezaUtils.tickToSecond(midi.getTempo(), notes.get(i).getLength())*1000);
				SRTObject srt=new SRTObject();
				srt.setStartTime(start);
				// The SRT end is start plus the converted length, for example start 1000 ms and
				// length 500 ms give an end of 1500 ms.
				srt.setEndTime(start+end);
				 String column=columnMode.getValue();
				 String text="";
				 if(column.indexOf(Messages.getString("vsqtotext.column_label"))!=-1){
					 text+= notes.get(i).getLabel();
				 }
				 if(column.indexOf(Messages.getString("vsqtotext.column_phonetics"))!=-1){
					 // The comma is added only when a label came first, so phonetics alone gives
					 // "a" and both columns give "a,a".
					 if(text.length()>0){
						 text+=",";
					 }
					 text+=notes.get(i).getPhonetics();
				 }
				srt.setText(text);
				srts.add(srt);
			}
			srts.reindex();
				return srts.toString();
			} catch (IOException e) {
				e.printStackTrace();
				return ret;
			}
		}
		// TXT mode, or any value that matches neither branch above, produces the dumper text.
		VSQDumper dumper=new VSQDumper();
		ret=dumper.toDumpText(new File(input));
		return  ret;
	}

	/**
	 * Refreshes the status when the property named below changes, and logs every property name it
	 * receives.
	 */
	public class SettingMonitor implements IPropertyChangeListener{
		@Override
		public void propertyChange(PropertyChangeEvent ev) {
			log.info(ev.getProperty());
			if(ev.getProperty().equals("videotools.ascii_tmpdir")){
				updateStatus();
			}
		}
	}




	public void setFocus() {
	}



	/**
	 * When both paths are set, the label warns if the output file already exists. Otherwise it
	 * asks for the input first and for the output only once the input is set. The controller then
	 * re-evaluates its controls.
	 */
	public void updateStatus(){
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



	private Composite createSplitComposite(Composite parent,
			int numColumns, boolean makeColumnsEqualWidth,Object data) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(numColumns, makeColumnsEqualWidth));
		if(data!=null){
			composite.setLayoutData(data);
		}
		return  composite;
	}

	private ParamTextArea createGridTextAreaGroup(Composite parent, String id,String labelText,Object data) {


		ParamTextArea text=new ParamTextArea(parent,SWT.NONE,id,labelText,-1);


		text.setLayoutData(data);
		return text;
	}


	private ParamText createLabeldText(Composite parent, String id,String labelText,Object data) {



		ParamText text=new ParamText(parent, SWT.NONE, id, labelText, 0);
		if(data!=null){
			text.setLayoutData(data);
		}
		return text;
	}



	/**
	 * Runs the export through ExecutingControler: beforeExecute reads the widgets, and inExecute
	 * uses only the values it saved.
	 */
	public class VsqToTextExecute extends ExecutingControler {

		private String outputFileChooser_value;
		private String outputText;


		@Override
		public void afterExecute() {
		}

		@Override
		public void beforeExecute() {
			// The output path and the text are captured here, so inExecute does not read any
			// widget.
			outputFileChooser_value=outputFileChooser.getAbsoluteFilePath();
			
			
			 // The preview also shows exactly what will be written.
			 outputText=toTextData(exportMode.getValue(),inputVsqFileChooser.getAbsoluteFilePath());
			previewText.setText(outputText);
		}

		@Override
		public boolean canExecute() {
			if(!inputVsqFileChooser.getAbsoluteFilePath().equals("")
					&&!outputFileChooser.getAbsoluteFilePath().equals("")){
				return true;
			}

			return false;
		}

		@Override
		public void cancelExecuting() {
		}

		@Override
		public void inExecute() {
			// Writes the text captured in beforeExecute. A write failure is only printed, and the
			// status label does not change.
			File output=new File(outputFileChooser_value);
			

			try {
				// This commons-io overload encodes with the platform default charset.
				FileUtils.writeStringToFile(output, outputText);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


	}





	/**
	 * Parses an SRT file into standard subtitle objects. It returns an empty array for a null or
	 * missing file, or when the reader cannot be opened.
	 */
	public StandardSubObject[] loadSubtitles(File file){
		if(file!=null&&file.exists()){
			SRTParser parser=new SRTParser();
			try {
				SRTList list=parser.parse(new FileReader(file));
				List<StandardSubObject> subList=list.convertStandardSubtitleDataList();
				return subList.toArray(new StandardSubObject[subList.size()]);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return new StandardSubObject[0];
		}else{
			return new StandardSubObject[0];
		}
	}


	/**
	 * Shared by both choosers, so any add or remove refreshes the status and the controls.
	 */
	public class FileSelected implements AbstractFileDirChoicer.FileStatusChangeListener{

		public void addList(AbstractFileDirChoicer.FileStatusChangeEvent evt) {
			updateStatus();
		}

		public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent evt) {
			updateStatus();
		}
	}




	/**
	 * Makes the whole view a file drop target that accepts copy or move drags.
	 */
	public class DropMonitor extends DropTargetAdapter{
		public DropMonitor(Composite controler){
			final Transfer[] types = new Transfer[]{FileTransfer.getInstance() };
			final int operations = DND.DROP_MOVE | DND.DROP_COPY; 

			DropTarget dropTarget = new DropTarget(controler, operations);
			dropTarget.setTransfer(types);
			dropTarget.addDropListener(this);
		}
		@Override
		public void dragEnter(DropTargetEvent event) {
		}

		public void dragOver(DropTargetEvent event) {
		}

		@Override
		public void drop(DropTargetEvent event) {
			// FileTransfer delivers the dropped paths as a String array.
			String[] files = (String[])event.data;
			// Only the first accepted path is used; the loop stops at the first match.
			for(int i=0;i<files.length;i++){
				if(FileNameUtils.isWaveFile(files[i])&&new File(files[i]).isFile()){
					inputVsqFileChooser.setFilePath(files[i]);
					setInputVsq(files[i]);
					break;
				}else{
					if(FileNameUtils.getExtension(files[i]).toLowerCase().equals("vsq")){
						// a dropped vsq is the source to convert
						inputVsqFileChooser.setFilePath(files[i]);
						setInputVsq(files[i]);
					break;
					}
				}
			}
		}

	}

	/**
	 * Sets the input chooser and derives the output path the same way a drop does.
	 */
	public void setInput(String path){
		inputVsqFileChooser.setFilePath(path);
		setInputVsq(path);
	}
	/**
	 * Derives the output path from the input by swapping in the extension for the current mode.
	 */
	private void syncInputAndOutput(String inputPath,boolean force) {
		String toPath;
		
		if(exportMode.getValue()==MODE_SRT){
			toPath=FileNameUtils.getChangedExtensionName(new File(inputPath), "srt",true);
		}else if(exportMode.getValue()==MODE_CSV){
			toPath=FileNameUtils.getChangedExtensionName(new File(inputPath), "csv",true);
		}else{
			toPath=FileNameUtils.getChangedExtensionName(new File(inputPath), "txt",true);
		}
		
		// Without force, an output file that already exists is never proposed, so the current
		// output path stays as it is.
		if(!new File(toPath).exists()||force){
			outputFileChooser.setFilePath(toPath);
		}
		updateStatus();

	}

	/**
	 * Used for chooser and drop input; it does not overwrite an existing derived file.
	 */
	private void setInputVsq(String path) {
		syncInputAndOutput(path,false);
		updateStatus();
	}
}
