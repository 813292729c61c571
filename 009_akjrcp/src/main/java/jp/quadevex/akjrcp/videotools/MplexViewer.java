/*
 * Eclipse view with a form for muxing one video stream with up to two audio streams into one
 * output file. It runs either the configured mplex executable or ffmpeg, depending on the chosen
 * format. All file choosers and parameters are registered with MplexExecute, which the execute
 * button drives, and the chooser listeners ask it to re-check whether running is allowed.
 * beforeExecute copies the widget values into fields, and inExecute builds the command line only
 * from that copy. MplexProcessPrinter relays process output to the plugin console and records a
 * failure message.
 */
package jp.quadevex.akjrcp.videotools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import jp.quadevex.akjrcp.ffmpeg.FFMpegCommandUtil;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import com.galtazo.lib.standards.process.SimpleCommandExecuter;
import jp.quadevex.akjrcp.ui.param.ParamBoolean;
import jp.quadevex.akjrcp.ui.param.ParamRadioGroup;
import jp.quadevex.akjrcp.ui.param.ParamText;
import jp.quadevex.akjrcp.ui.param.ParamTextArea;
import jp.quadevex.akjrcp.util.ExecutingControler;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.ProcessPrinter;
import jp.quadevex.akjrcp.util.StatusBarUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * MplexのGUIViewer。
 * 
 *
 */
public class MplexViewer extends ViewPart {
	
	public static Log log = LogFactory.getLog(MplexViewer.class);
	
	public static final String ID = MplexViewer.class.getName();
	
	private ParamBoolean vbr;
	private ParamRadioGroup format;
	
	/**
	 * ﾋﾞﾃﾞｵﾌｧｲﾙのﾁｮｲｽ
	 */
	private FileDirChoicer inputVideoFileChooser;
	
	
	/**
	 * 音声ﾌｧｲﾙ1のﾁｮｲｽ
	 */
	private FileDirChoicer inputAudioFile1Chooser;
	
	/**
	 * 音声ﾌｧｲﾙ2のﾁｮｲｽ
	 */
	private FileDirChoicer inputAudioFile2Chooser;	
	
	
	/**
	 * 出力ﾌｧｲﾙのﾁｮｲｽ
	 */
	private FileDirChoicer outputFileChooser;
	
	private MplexExecute mplexExecute;
	
	/**
	 * When a video file is chosen, this fills in the first audio chooser from a sibling file with
	 * the same base name. It tries ac3, mp2, m2a and lpcm in that order and takes the first that
	 * exists. It also proposes a .vob output path.
	 */
	public class AudoFileSet implements AbstractFileDirChoicer.FileStatusChangeListener{

		public void addList(AbstractFileDirChoicer.FileStatusChangeEvent evt) {
					String path = evt.getFilePath();
					
					// A cleared video path skips the guessing, but the control check below still
					// runs.
					if(!path.equals("")){
					
					String extensions[] ={"ac3","mp2","m2a","lpcm"};
					for(int i = 0; i < extensions.length; i++){
						String audioPath = FileNameUtils.getChangedExtensionName(new File(path),extensions[i],true);
						if(new File(audioPath).exists()){
							MplexViewer.this.inputAudioFile1Chooser.setFilePath(audioPath);
							break;
						}
					}
					
					String exportPath= FileNameUtils.getChangedExtensionName(new File(path),"vob");
					// The output is only suggested when no file with that name exists yet.
					if(!new File(exportPath).exists()){
					  MplexViewer.this.outputFileChooser.setFilePath(exportPath);	
					}
					
					}
			MplexViewer.this.mplexExecute.updateControlSwitch();
		}

		/**
		 * Removal needs nothing here; FileSelected re-checks the controls on removal.
		 */
		public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent evt) {
			
		}


	}
	

	
	public void createPartControl(Composite parent) {

		// The executor must exist before the choosers, because their listeners call into it as
		// soon as paths change.
		mplexExecute = new MplexExecute();

		parent.setLayout(new GridLayout(1,false));
		
		//リスナの登録
		FileSelected selectedListener = new FileSelected();
		
		// Every chooser gets the shared FileSelected listener, so any path change re-checks
		// canExecute.
		inputVideoFileChooser = new FileDirChoicer(parent,SWT.BORDER,0,Messages.getString("videotool.mplex_video"));
		inputVideoFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		inputVideoFileChooser.addFileListChangeListener(selectedListener);
		inputVideoFileChooser.setFilterExtensions(new String[]{"*.m2v;*.m1v"});
		// The video chooser also gets the audio/output guessing listener, registered after the
		// shared one.
		inputVideoFileChooser.addFileListChangeListener(new AudoFileSet());
		
		inputAudioFile1Chooser = new FileDirChoicer(parent,SWT.BORDER,0,Messages.getString("videotool.mplex_audio1"),true);
		inputAudioFile1Chooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		inputAudioFile1Chooser.addFileListChangeListener(selectedListener);
		inputAudioFile1Chooser.setFilterExtensions(new String[]{"*.mp2;*.m2a;*.ac3;*.lpcm"});		

		inputAudioFile2Chooser = new FileDirChoicer(parent,SWT.BORDER,0,Messages.getString("videotool.mplex_audio2"),true);
		inputAudioFile2Chooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		inputAudioFile2Chooser.addFileListChangeListener(selectedListener);
		inputAudioFile2Chooser.setFilterExtensions(new String[]{"*.mp2;*.m2a;*.ac3;*.lpcm"});			
		
		
		Composite s2 = createSplitComposite(parent,1,false,new GridData(GridData.FILL_HORIZONTAL));
		
		// Values 0 to 9 are passed to mplex as its -f argument, while 10 and 11 switch inExecute
		// to ffmpeg. The default is 8.
		format = new ParamRadioGroup(s2,SWT.NONE,"f","format",new String[]{"0","1","2","3","4","5","6","7","8","9","10","11"},new String[]{ "Generic MPEG1(0)","VCD(1)","user-rate VCD(2)","Generic MPEG2(3)","SVCD(4)","user-rate SVCD(5)","CD Stills(6)","SVCD Stills(7)","DVD with NAV sectors(8)"," DVD(9)", Messages.getString("mpexviewr.mpeg_ts10")," MPEG-PS(11)FFMpeg"},5);
		format.setValue("8");
		// When checked, this adds -V to the mplex command; the ffmpeg branch ignores it.
		vbr = new ParamBoolean(s2,SWT.NONE,"V","vbr");
		
		WidgetBuilder.createLabel(s2,Messages.getString("mpexviewr.mpeg_ts_info"));
		
		outputFileChooser = new FileDirChoicer(parent,SWT.BORDER,2,Messages.getString("videotool.mplex_output"));
		outputFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		outputFileChooser.setFilterExtensions(new String[]{"*.vob"});
		outputFileChooser.addFileListChangeListener(selectedListener);
		
		// All six inputs are registered with the executor that the execute button drives.
		mplexExecute.addControl(inputVideoFileChooser);
		mplexExecute.addControl(outputFileChooser);
		mplexExecute.addControl(inputAudioFile1Chooser);
		mplexExecute.addControl(inputAudioFile2Chooser);
		mplexExecute.addControl(format);
		mplexExecute.addControl(vbr);
		
		// The button runs mplexExecute and shows the second label as its cancel text.
		new ExecutingControler.ExecutingControlButton(parent,SWT.NONE,mplexExecute,Messages.getString("videotool.mplex_mux"),Messages.getString("cancel"));
		
	    
	}

	public void setFocus() {
		
		

	}
	
	/**
	 * Builds a child composite with a grid of split columns; same=true forces equal column widths.
	 */
	private Composite createSplitComposite(Composite parent,int split,boolean same,Object data){
		   Composite composite = new Composite(parent,SWT.NONE);
		   composite.setLayout(new GridLayout(split,same));
		   if(data != null) composite.setLayoutData(data);
		   return composite;
	}
	
	private ParamTextArea createGridTextAreaGroup(Composite parent,String key,String label,Object data){
			ParamTextArea text = new ParamTextArea(parent,SWT.NONE,key,label,-1);
			text.setLayoutData(data);
			return text;
	}
	
	private ParamText createLabeldText(Composite parent,String key,String label,Object data){
		ParamText text = new ParamText(parent,SWT.NONE,key,label,SWT.NONE);
		if(data != null) text.setLayoutData(data);
		return text;
	}
	
	
	/**
	 * Mplex実行を付かさどる。
	 *
	 */
	public class  MplexExecute extends ExecutingControler{
		
		/**
		 * These fields hold the values copied in beforeExecute. inExecute reads only them, so
		 * beforeExecute must run first.
		 */
		private String inputVideoFileChooser_value;
		
		private String inputAudioFile1Chooser_value;
		
		private String inputAudioFile2Chooser_value;	
		
		private String outputFileChooser_value;
		
		private boolean vbr_value;
		
		private String format_value;
		
		private String result_message = "";
		
		public MplexExecute(){
			super();
		}
		
		public void afterExecute() {
		}



		
		public void beforeExecute() {
			vbr_value = MplexViewer.this.vbr.getBoolean();
			format_value = MplexViewer.this.format.getValue();
			
			
			inputVideoFileChooser_value   = MplexViewer.this.inputVideoFileChooser.getAbsoluteFilePath();
			outputFileChooser_value       = MplexViewer.this.outputFileChooser.getAbsoluteFilePath();
			inputAudioFile1Chooser_value  = MplexViewer.this.inputAudioFile1Chooser.getAbsoluteFilePath();
			inputAudioFile2Chooser_value  = MplexViewer.this.inputAudioFile2Chooser.getAbsoluteFilePath();
		}



		/**
		 * This reads the live widgets, not the copied values. It needs video and output plus at
		 * least one audio file: video, output and audio2 alone is enough, but video and output
		 * with no audio is not.
		 */
		public boolean canExecute() {
			if(!MplexViewer.this.inputVideoFileChooser.getAbsoluteFilePath().equals("") && !MplexViewer.this.outputFileChooser.getAbsoluteFilePath().equals("")){
				if(!(MplexViewer.this.inputAudioFile1Chooser.getAbsoluteFilePath().equals("") && MplexViewer.this.inputAudioFile2Chooser.getAbsoluteFilePath().equals(""))){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}


		public void cancelExecuting() {
			
		}

		public void inExecute() {
			
			String mplexPath = Akj_betasPlugin.getDefault().getPreferenceStore().getString("videotools.path_mplex");
			

			// An empty mplex path stops the run with a status message, even for formats 10 and 11,
			// which would use ffmpeg.
			if(mplexPath.equals("")){
				StatusBarUtils.showStatusBar(Messages.getString("videotool.mplex_no_mplex"));
			}else{
				
				
				if(!(this.format_value.equals("10") || this.format_value.equals("11") )){
					// The argument order is: mplex -f N [-V] -o output video [audio1] [audio2].
					// For format 8 with vbr on and one audio this gives mplex -f 8 -V -o out.vob
					// in.m2v in.ac3.
					List list = new ArrayList();
    			
					list.add(mplexPath);
					list.add("-f");
					list.add(this.format_value);
					if(this.vbr_value){
						list.add("-V");
					}
					list.add("-o");
					list.add(outputFileChooser_value);
					list.add(inputVideoFileChooser_value);
    			
					if(!inputAudioFile1Chooser_value.equals("")){
						list.add(inputAudioFile1Chooser_value);
					}
    			
					if(!inputAudioFile2Chooser_value.equals("")){
						list.add(inputAudioFile2Chooser_value);
					}
    			
					String[] commands = (String[])list.toArray(new String[list.size()]);
    			

					FFMpegUtils.toPrintCommand(commands);
    			
					// A "####" separator and the full command line go to the console before the
					// process starts.
					Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("####\n");
					Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(FFMpegUtils.toPrintCommand(commands)+"\n");
    			
					SimpleCommandExecuter executer = new SimpleCommandExecuter(commands);
					MplexProcessPrinter printer = new MplexProcessPrinter();
					executer.setPrinter(printer);
					
					// The status bar shows a start message, then the printer's result once
					// execute() returns.
					StatusBarUtils.showStatusBar(Messages.getString("mplexviewer.mplex_start"));
					executer.execute();
					// The result stays empty unless mplex's frame-drop error text appeared in the
					// output.
					StatusBarUtils.showStatusBar(printer.getResult());

				}else{
					//FFMpegを使用した方法
				            String ffmpegExe = FFMpegUI.getFFmpegOrPureFFMpeg();
				            // The video is always the first input; empty audio paths are left out.
				            List inputList = new ArrayList();
				            inputList.add(inputVideoFileChooser_value);
				            
	    			
				            if(!inputAudioFile1Chooser_value.equals("")){
				            	inputList.add(inputAudioFile1Chooser_value);
				            }
	    			
				            if(!inputAudioFile2Chooser_value.equals("")){
				            	inputList.add(inputAudioFile2Chooser_value);
				            }
	    			
				            // Format 10 maps to the mpegts container and 11 to vob.
				            String ffroamt = "mpegts";
				            if(this.format_value.equals("11")) ffroamt = "vob";
				            
				            
				            String[] commands = FFMpegCommandUtil.copyInputsCommand(ffmpegExe,(String[])inputList.toArray(new String[inputList.size()]),ffroamt,outputFileChooser_value);
				            FFMpegUtils.toPrintCommand(commands);
				            
							Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("####\n");
							Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(FFMpegUtils.toPrintCommand(commands)+"\n");
							
				            SimpleCommandExecuter executer = new SimpleCommandExecuter(commands);
				            
							MplexProcessPrinter printer = new MplexProcessPrinter();
							executer.setPrinter(printer);
				            
							StatusBarUtils.showStatusBar(Messages.getString("mplexviewer.ffmpeg_start"));
				            executer.execute();
				            StatusBarUtils.showStatusBar(printer.getResult());

				}
			}
		
		}
		
	}

	
	/**
	 * Output and error text both go through print, so the failure check sees both streams.
	 */
	public class MplexProcessPrinter implements ProcessPrinter{
		
		private String result = "";
			
		public void printError(String error) throws IOException {
			print(error);
		}

		public void print(String text){
			Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(text);
			
			// A plain substring match on the frame-drop error sets the failure message. A new
			// printer is made for each run, so the message does not carry over between runs.
			if(text.indexOf("**ERROR: [???] Too many frame drops -exiting") != -1){
				result = Messages.getString("mplexviewer.faild");
			}
		}
			
		public void printOutput(String output) throws IOException {
			print(output);
		}

		public String getResult() {
				return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

}

	/**
	 * Re-evaluates whether running is allowed on both adding and removing a path in any chooser it
	 * is attached to.
	 */
	public class FileSelected implements AbstractFileDirChoicer.FileStatusChangeListener{
		public void addList(AbstractFileDirChoicer.FileStatusChangeEvent flce) {
			MplexViewer.this.mplexExecute.updateControlSwitch();
		
		}
	
		public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent flce) {
			MplexViewer.this.mplexExecute.updateControlSwitch();
		}
	}	
	
}
