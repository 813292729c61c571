/*
 * Runs an external ffmpeg program on each selected file, one at a time, on a background thread,
 * and builds each command line from the plugin's preference values and the target extension. A
 * caller sets the files and the extension, then calls startExecute, which passes the list to the
 * FFMpegExecutable and starts the thread. For each file, run reports the file, posts a sub-task
 * name to the progress monitor through the workbench display, launches the process, waits for it
 * and reports one unit of work. After the loop it reports a null file with index -1, marks the
 * monitor done and calls finishExecute. cancel destroys the running process and stops the loop
 * before the next file.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.ProcessMonitor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

public class FFMpegExecuter extends Thread {
	
	private String extension;
	private File[] convertingFile;
	private FFMpegExecutable ffmpegExecutable;

	public FFMpegExecuter(FFMpegExecutable ffmpegExecutable){
		this.ffmpegExecutable = ffmpegExecutable;
	}
	
	/**
	 * run checks this in its loop condition and cancel clears it from another thread, so the
	 * current process is destroyed and no later file is started.
	 */
	private boolean converting = true;
	private Process currentProcess;

	public void cancel(){
		if(currentProcess != null) currentProcess.destroy();
		converting = false;
	}
	

	/**
	 * Wraps each argument in quotes and joins them with spaces, so {ffmpeg, -i} prints as "ffmpeg"
	 * "-i" followed by a newline.
	 */
	public void debugArray(String[] v){
		String result = "";
		for(int i = 0; i < v.length; i++){
			result += "\"" + v[i] + "\" ";
		}
		Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(result + "\n");
	}

	/**
	 * Only lower-case png, jpg and gif count as image targets, so "PNG" takes the video path and a
	 * null extension throws.
	 */
	public boolean isImageExport(String extension){
		if(extension.equals("png") || extension.equals("jpg") ||extension.equals("gif")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * convertingFile must be set before this call, because the executable receives the whole list
	 * before the thread starts.
	 */
	public void startExecute(){
		ffmpegExecutable.startExecute(this.convertingFile);
		this.start();
	}
	
	public void run(){
		for(int i = 0; i < convertingFile.length && converting; i++){
			ffmpegExecutable.executingFile(convertingFile[i], i);
			ExplorerView.log.info("converting:" + convertingFile[i]);
			// syncExec blocks this thread until the UI thread has shown the sub-task name.
			PlatformUI.getWorkbench().getDisplay().syncExec(new ConvertMonitorStartSubTask(this, convertingFile[i].getName()));
			ProcessMonitor pm = null;
			Runtime runtime = Runtime.getRuntime();
			
			ArrayList param = new ArrayList();
			IPreferenceStore store = Akj_betasPlugin.getDefault().getPreferenceStore();

			String ffmpeg_path = store.getString("ffmpeg_path");
			param.add(ffmpeg_path);
			param.add("-i");
			param.add(convertingFile[i].getAbsolutePath());

			// Bitrates get a "k" suffix, so a stored video_bitrate of 500 is passed as "500k".
			if(!isImageExport(extension)){
				param.add("-b");
				param.add(store.getInt("video_bitrate") + "k");
				param.add("-ab");
				param.add(store.getInt("audio_bitrate") + "k");
				param.add("-ar");
				param.add(store.getInt("export.wave.samplerate") + "");
				param.add("-ac");
				param.add(store.getInt("export.wave.channel") + "");
				param.add("-r");
				param.add(store.getString("video_fps"));

				String option = store.getString("ffmpeg_option");

				if(extension.equals("avi")){
					param.add("-vcodec");
					String codecName = store.getString("avisetting.video");
					param.add(codecName);
					// ffmpeg's -vtag writes DIVX as the video FourCC for xvid output.
					if(codecName.equals("xvid")){
						param.add("-vtag");
						param.add("DIVX");
					}
					param.add("-acodec");
					param.add(store.getString("avisetting.audio"));
				} else if(extension.equals("wmv")){
					param.add("-vcodec");
					param.add(store.getString("wmvsetting.video"));
					param.add("-acodec");
					param.add(store.getString("wmvsetting.audio"));
				} else if(extension.equals("mpg")){
					param.add("-vcodec");
					param.add(store.getString("mpegsetting.video"));
					param.add("-acodec");
					param.add(store.getString("mpegsetting.audio"));
					// For the CBR type, the max and min rates both equal the video bitrate and the
					// buffer is fixed at 128k.
					if(store.getString("mpegsetting.mpeg_type").equals("mpeg_type_cbr")){
						param.add("-maxrate");
						param.add(store.getInt("video_bitrate") + "k");
						param.add("-minrate");
						param.add(store.getInt("video_bitrate") + "k");
						param.add("-bufsize");
						param.add("128k");						
					}
				}
				// Split on single spaces; empty pieces from an empty option or double spaces are
				// skipped.
				String[] options = option.split(" ");
				for(int j = 0; j < options.length; j++){
					if(options[j].length() > 0){
						param.add(options[j]);
					}
				}
			} else {
				// Image targets use the image2 muxer to grab one frame at the time stored in
				// image_time.
				param.add("-f");
				param.add("image2");
				param.add("-ss");
				param.add(store.getString("image_time"));
				param.add("-vframes");
				param.add("1");				
			}
			// The output path is the input path with its extension replaced, and it goes last
			// because ffmpeg reads the output file after all options.
			param.add(FileNameUtils.getChangedExtensionName(convertingFile[i],extension));
			try {
				String[] arg = (String[])param.toArray(new String[0]);
				debugArray(arg);
				// Runtime.exec with an array passes each element as one argument with no shell
				// parsing, so a path that contains spaces stays whole.
				currentProcess = runtime.exec(arg);
				pm = new ProcessMonitor(currentProcess, Akj_betasPlugin.getDefault().getProcessPrinter());
				pm.startMonitor();
				try {
					// Waiting here keeps one ffmpeg process running at a time, and an interrupt
					// only ends the wait before the loop moves on.
					currentProcess.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// pm is null when the process could not be started
			if(pm != null){
				pm.stop();
			}
			// One unit of work is counted even when the process failed to start.
			PlatformUI.getWorkbench().getDisplay().syncExec(new ConvertMonitorProcess(this));
		}
		// A null file with index -1 marks the end of the run, and this also happens after cancel.
		ffmpegExecutable.executingFile(null, -1);
		PlatformUI.getWorkbench().getDisplay().syncExec(new ConvertMonitorDone(this));
		PlatformUI.getWorkbench().getDisplay().syncExec(new FinishAction(this));
	}
	
	/**
	 * This class and the monitor classes below are passed to syncExec as Runnables, so their run
	 * methods execute on the UI thread.
	 */
	public static class FinishAction extends Thread{
		final FFMpegExecuter me;
		public FinishAction(FFMpegExecuter me){
			this.me = me;
		}
		public void run(){
			me.ffmpegExecutable.finishExecute();
		}
	}
	
	public File[] getFileList(){
		return convertingFile;
	}
	
	public static class ConvertMonitorStartSubTask extends Thread{
		String name; 
		final FFMpegExecuter me;
		public ConvertMonitorStartSubTask(FFMpegExecuter me, String name){
			this.me = me;
			this.name = name;
		}
		
		public void run(){
			// The executable may have no progress monitor, and then the update is skipped.
			if(me.ffmpegExecutable.getProgressMonitor() != null){
				me.ffmpegExecutable.getProgressMonitor().subTask(name);
			}
		}
	}
	public static class ConvertMonitorProcess extends Thread{
		final FFMpegExecuter me;
		public ConvertMonitorProcess(FFMpegExecuter me){
			this.me = me;
		}
		
		public void run(){
			if(me.ffmpegExecutable.getProgressMonitor() != null){
				me.ffmpegExecutable.getProgressMonitor().worked(1);
			}
		}
	}
	public static class ConvertMonitorDone extends Thread{
		final FFMpegExecuter me;
		public ConvertMonitorDone(FFMpegExecuter me){
			this.me = me;
		}
		
		public void run(){
			if(me.ffmpegExecutable.getProgressMonitor() != null){
				me.ffmpegExecutable.getProgressMonitor().done();
			}
		}
	}

	public FFMpegExecutable getFfmpegExecutable() {
		return ffmpegExecutable;
	}

	public void setFfmpegExecutable(FFMpegExecutable ffmpegExecutable) {
		this.ffmpegExecutable = ffmpegExecutable;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public File[] getConvertingFile() {
		return convertingFile;
	}

	public void setConvertingFile(File[] convertingFile) {
		this.convertingFile = convertingFile;
	}
}
