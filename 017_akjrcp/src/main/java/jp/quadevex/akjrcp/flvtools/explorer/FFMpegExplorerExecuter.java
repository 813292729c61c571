/*
 * Background thread that converts a list of files one at a time by running ffmpeg as an external
 * process. For each file it builds a command line from the shared preference store, shaped by the
 * target extension. It then runs the command and waits, while sending output to the process
 * printer and progress to the UI. The owner sets the extension, the file list and an optional
 * output directory, then calls startExecute. Another thread may call cancel to kill the running
 * process and stop before the next file. Progress updates run on the UI thread through small
 * Runnable classes passed to syncExec.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.dropsomething.PSPConvertTabBuilder;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FLVInfomation;
import jp.quadevex.akjrcp.flvtools.basic.FFMpegPage;
import jp.quadevex.akjrcp.flvtools.basic.ShareSettingPage;
import jp.quadevex.akjrcp.psp.PSPFFMpegPreference;
import jp.quadevex.akjrcp.psp.PSPMovieSetting;
import jp.quadevex.akjrcp.psp.PSPMovieSettingTableViewer;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.ProcessMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

/**
 * ffmpegを利用して変換を実行する
 */
public class FFMpegExplorerExecuter extends Thread {
	public static Log log = LogFactory.getLog(FFMpegExplorerExecuter.class);

	/**
	 * Target extension without a dot, such as avi, mp3 or png. It selects the codec and image
	 * branches in run and must be set before startExecute.
	 */
	private String extension;

	private File[] convertingFile;

	/**
	 * Receives the start, per-file and finish callbacks and supplies the progress monitor.
	 */
	private FFMpegExecutable ffmpegExecutable;

	/**
	 * 変換後出力ディレクトリ
	 */
	private File exportBaseDir;

	public FFMpegExplorerExecuter(FFMpegExecutable executable) {
		this.ffmpegExecutable = executable;
	}

	/**
	 * 変換中状態
	 * CANCELすると、次にファイルがくる前に停止する
	 */
	private boolean converting = true;

	/**
	 * Set in run for each file and read by cancel, which may be called from another thread.
	 */
	private Process currentProcess;

	/**
	 * 途中でキャンセルされる
	 * 終了処理は下層で行わない
	 */
	public void cancel(){
		// 実行中のプロセスを停止する
		if(currentProcess != null){
			// Destroying the process makes waitFor in run return, so the thread moves on and then
			// sees converting as false.
			currentProcess.destroy();
		}
		converting = false;
	}

	/**
	 * デバッグ用プロセス実行ログの表示
	 *
	 * @param param
	 */
	public void debugArray(String[] param){
		String v ="";
		for(int n = 0 ; n < param.length ; n++){
			// Each argument is wrapped in double quotes and followed by a space; for example,
			// {ffmpeg, -i} prints "ffmpeg" "-i" followed by a newline.
			v += "\"" + param[n] + "\"" + " ";
		}
		Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(v + "\n");
	}

	public boolean isImageExport(String extension){
		// Only png, jpg and gif count as images. The comparison is case-sensitive, so PNG does not
		// match.
		if(extension.equals("png") || extension.equals("jpg") || extension.equals("gif")){
			return true;
		}else return false;
	}

	public void startExecute(){
		// The callback gets the whole list before the thread starts, so convertingFile and
		// extension must already be set.
		ffmpegExecutable.startExecute(convertingFile);
		start();
	}

	/**
	 * 変換します
	 */
	public void run(){


		// converting is checked only before each file. After a cancel, the current file's progress
		// step still runs before the loop ends.
		for(int i=0;i<convertingFile.length && converting;i++){
			ffmpegExecutable.executingFile(convertingFile[i], i);

			ExplorerView.log.info("converting:" + convertingFile[i]);
			// ツールバーの表示
			PlatformUI.getWorkbench().getDisplay().syncExec(new ConvertMonitorStartSubTask(convertingFile[i].getName()));
			ProcessMonitor monitor = null;
			Runtime runtime = Runtime.getRuntime();

			ArrayList<String> param =new ArrayList<String>();
			// ffmpeg
			IPreferenceStore store = Akj_betasPlugin.getDefault().getPreferenceStore();
			String ffmpegPath = store.getString(FFMpegPage.FFMPEG_PATH);
			FFMpegFLVParser parser = new FFMpegFLVParser(ffmpegPath);
			// Probing gives the source size, which only the wmv branch uses to even out odd
			// dimensions.
			FLVInfomation flvInfo = parser.parseFile(convertingFile[i]);

			param.add(ffmpegPath);
			param.add("-i");
			param.add(convertingFile[i].getAbsolutePath());
			if(!isImageExport(extension)){
				param.add("-b");
				param.add(store.getInt(ShareSettingPage.VIDEO_BITRATE) + "k");
				// 音質を追加する
				param.add("-ab");
				param.add(store.getInt(ShareSettingPage.AUDIO_BITRATE) + "k");

				// サンプルレート
				param.add("-ar");
				// The radio groups saved the sample rate and channel count as strings, and getInt
				// parses them, for example "44100" to 44100.
				param.add(store.getInt(ShareSettingPage.EXPORT_WAVE_SAMPLERATE) + "");

				// チャンネル数
				param.add("-ac");
				param.add(store.getInt(ShareSettingPage.EXPORT_WAVE_CHANNEL) + "");

				param.add("-r");
				param.add(store.getString(ShareSettingPage.VIDEO_FPS));
				

				// ffmpegのオプション
				String optionString = store.getString(ShareSettingPage.FFMPEG_OPTION);
				// 後述のoption処理
				// フォーマット指定
				if(extension.equals("avi")){
					param.add("-vcodec");
					String avicodec = store.getString("avisetting.video");
					param.add(avicodec);
					// The XVID tag is added only when the stored video codec is exactly xvid.
					if(avicodec.equals("xvid")){
						param.add("-vtag");
						param.add("XVID");
					}

					param.add("-acodec");
					param.add(store.getString("avisetting.audio"));
				}else if(extension.equals("wmv")){
					param.add("-vcodec");
					param.add(store.getString("wmvsetting.video"));

					param.add("-acodec");
					param.add(store.getString("wmvsetting.audio"));
					// 奇数サイズは偶数に補正する
					if(isOdd(flvInfo.getVideoWidth(), flvInfo.getVideoHeight())){
						param.add("-s");
						String newSize = this.fixOddSize(flvInfo.getVideoWidth(), flvInfo.getVideoHeight());
						param.add(newSize);
					}
				}else if(extension.equals("mp3")){
					param.add("-acodec");
					param.add("mp3");
				}else if(extension.equals("mpg")){
					param.add("-vcodec");
					param.add(store.getString("mpegsetting.video"));
					param.add("-acodec");
					param.add(store.getString("mpegsetting.audio"));

					// CBR pins both the max and min rate to the video bitrate; for example, 800
					// gives -maxrate 800k -minrate 800k with a 128k buffer.
					if(store.getString("mpegsetting.mpeg_type").equals("mpeg_type_cbr")){
					    param.add("-maxrate");
					    param.add(store.getInt(ShareSettingPage.VIDEO_BITRATE) + "k");
					    param.add("-minrate");
					    param.add(store.getInt(ShareSettingPage.VIDEO_BITRATE) + "k");
					    param.add("-bufsize");
					    param.add("128k");
					}
				}

				// オプション検索時のパースの仕方を超簡素にする
				String[] options = optionString.split(" ");
				for(int n = 0 ; n < options.length ; n++){
					if(options[n].length() > 0){
						param.add(options[n]);
					}
				}
			}else{
				// Image export takes one frame at IMAGE_TIME through the image2 muxer and skips
				// every bitrate and codec setting.
				param.add("-f");
				param.add("image2");
				// 出力するコマの位置を指定
				param.add("-ss");
				param.add(store.getString(ShareSettingPage.IMAGE_TIME));
				// 数指定
				param.add("-vframes");
				param.add("1");
			}
			File currentFile = convertingFile[i];
			// Without an export directory the output sits beside the source. With one, only the
			// source's file name is kept.
			if(exportBaseDir != null){
				currentFile = new File(exportBaseDir,convertingFile[i].getName());
			}
			// The output path is always the last argument.
			param.add(FileNameUtils.getChangedExtensionName(currentFile, extension));

			try {
				String[] arg = param.toArray(new String[0]);
				// For psp, the command built above is replaced by one made from the first stored
				// PSP movie setting, and it writes an mp4 instead of the psp extension.
				if(extension.equals("psp")){
					PSPMovieSetting[] settings = PSPMovieSettingTableViewer.toPSPMovieSettings(Akj_betasPlugin.getDefault().getPreferenceStore().getString("pspsetting.movie_settings"));
					if(settings.length == 0){
						log.warn("psp setting not found" );
						// Leaving the loop here still runs the done and finish callbacks, so the
						// progress monitor is closed.
						break ;
					}
					PSPFFMpegPreference preference = PSPConvertTabBuilder.toPreference(settings[0]);
					preference.setFfmpegPath(ffmpegPath);
					arg = preference.toCommand(convertingFile[i].getAbsolutePath(),null,FileNameUtils.getChangedExtensionName(currentFile, "mp4"));
				}
				this.debugArray(arg);

				currentProcess = runtime.exec(arg);
				// Monitoring
				monitor = new ProcessMonitor(currentProcess,Akj_betasPlugin.getDefault().getProcessPrinter());
				monitor.startMonitor();
				try {
					// Blocks this thread until ffmpeg exits or is destroyed by cancel.
					currentProcess.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} catch (IOException e) {
				// If the process fails to start, monitor stays null and the file is still counted
				// as worked below.
				e.printStackTrace();
			}
			if(monitor != null){
				monitor.stop();
			}
			// 変換の処理を1上位
			PlatformUI.getWorkbench().getDisplay().syncExec(new ConvertMonitorProcess());
		}

		// A null file with index -1 tells the executable that no file is being converted.
		ffmpegExecutable.executingFile(null, -1);
		// ツールバーの終了
		PlatformUI.getWorkbench().getDisplay().syncExec(new ConvertMonitorDone());

		// エクスプローラの後始末
		PlatformUI.getWorkbench().getDisplay().syncExec(new FinishAction());
		// スレッド処理終了
	}

	/**
	 * エクスプローラの終了操作
	 */
	public class FinishAction extends Thread {
		public void run(){
			// Runs on the UI thread through syncExec, after the progress monitor has been marked
			// done.
			ffmpegExecutable.finishExecute();
		}
	}

	/**
	 * Fileの一覧を抽出します
	 **/
	public File[] getFileList(){
		return this.convertingFile;
	}


	/**
	 * 変換の監視スレッドの処理にサブタスクを追加します
	 * FFMpegの作業に利用します
	 */
	public class ConvertMonitorStartSubTask extends Thread {
		/** ファイル名 */
		String name = null;

		public ConvertMonitorStartSubTask(String name){
			this.name = name;
		}

		public void run() {
			// Each progress class checks for a null monitor, so conversion proceeds even when the
			// executable supplies none.
			if(ffmpegExecutable.getProgressMonitor() != null){
				ffmpegExecutable.getProgressMonitor().subTask(name);
			}
		}
	}

	/**
	 * 変換の監視スレッドの処理を1上位にします
	 * FFMpegの作業に利用します
	 */
	public class ConvertMonitorProcess extends Thread {
		public void run() {
			if(ffmpegExecutable.getProgressMonitor() != null){
				ffmpegExecutable.getProgressMonitor().worked(1);
			}
		}
	}

	/**
	 * ツールバーの監視を中止します
	 */
	public class ConvertMonitorDone extends Thread {
		public void run() {
			if(ffmpegExecutable.getProgressMonitor() != null){
				ffmpegExecutable.getProgressMonitor().done();
			}
		}
	}

	public String fixOddSize(int w,int h){
		String ret = "";
		if(w > 0){
			// Odd sizes are rounded down; for example, 321 by 241 gives 320x240. A zero or
			// negative side gives null.
			if(w%2>0){
				ret+= ""+(w-1)+"x";
			}else{
				ret+= w + "x";
			}

			if(h > 0){
				if(h%2>0){
					ret+=""+(h-1);
				}else{
					ret+=h;
				}
			}else{
				return null;
			}
		}else{
			return null;
		}
		return ret;
	}

	public boolean isOdd(int w, int h){
		boolean ret = false;
		// True when either positive side is odd, so 320 by 241 counts as odd. Sides that are zero
		// or negative are ignored.
		if(w > 0){
			if(w%2>0){
				return true;
			}
		}
		if(h > 0){
			if(h%2>0){
				return true;
			}
		}

		return ret;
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

	public File getExportBaseDir() {
		return exportBaseDir;
	}

	public void setExportBaseDir(File exportBaseDir) {
		this.exportBaseDir = exportBaseDir;
	}
}
