/*
 * A background thread that converts a batch of files with ffmpeg, one process at a time. The
 * caller sets the extension, the files and an optional export directory, then calls startExecute.
 * That notifies the FFMpegExecutable and starts the thread. run chooses an ffmpeg binary based on
 * whether the settings fit plain ffmpeg, probes its generation, then builds an argument list per
 * file from the preference store, runs it and waits. Progress, done and finish callbacks go to the
 * UI thread through syncExec. cancel, called from another thread, destroys the running process and
 * stops further files.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.dropsomething.PSPConvertTabBuilder;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.ffmpeg.FLVInfomation;
import jp.quadevex.akjrcp.ffmpeg.PSPFFMpegPreference;
import jp.quadevex.akjrcp.psp.PSPMovieSetting;
import jp.quadevex.akjrcp.psp.PSPMovieSettingTableViewer;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.ProcessMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

/**
 * 実際にffmpeg.exeの実行を請け負うクラス
 * 結果の受け渡しはFFMpegExecutableでもらう
 * 
 * @see FFMpegExecutable
 *
 */
public class FFMpegExplorerExecuter extends Thread {

	public static Log log = LogFactory.getLog(FFMpegExplorerExecuter.class);
	
	/**
	 * The output format. It must be set before startExecute, because run calls equals on it.
	 */
	private String extension;
	/**
	 * Must be non-null before startExecute. Its order is the order of conversion and of the
	 * executingFile indices.
	 */
	private File[] convertingFile;
	private FFMpegExecutable ffmpegExecutable;
	/**
	 * Null writes each output next to its source file.
	 */
	private File exportBaseDir;
	
	public FFMpegExplorerExecuter (FFMpegExecutable executable) {
		this.ffmpegExecutable = executable;
	}

	/**
	 * Checked before each file. Once false, no further file starts.
	 */
	private boolean converting = true;
	private Process currentProcess;	
	/**
	 * Destroying the process lets waitFor in run return, so the loop ends and the finish callbacks
	 * still run.
	 */
	public void cancel() {
		if (currentProcess != null) {
			currentProcess.destroy();
		}
		converting = false;
	}
	
	// debugで使用
	public void debugArray(String[] array) {
		// Wraps each element in double quotes followed by a space and prints the line to the
		// plugin's process printer.
		String v = "";
		for(int i = 0; i < array.length ;i++) {
			v += "\""+array[i]+"\""+" ";
		}
		Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(v+"\n");
	}
	
	/**
	 * png jpg gifかどうか
	 */
	public static boolean isImageExport(String extension) {
		if (extension.equals("png") || extension.equals("jpg") || extension.equals("gif")) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		} else {
			return false;
		}
	}
	
	public void startExecute() {
		// The executable is told about the file list before the thread starts, so it sees this
		// before any executingFile callback.
		ffmpegExecutable.startExecute(convertingFile);
		this.start();
	}
	
	/**
	 * 出力設定が純正のffmpegで出来る設定かどうか
	 */
	public static boolean canPureFFMpeg(String extension) {
		// Returns true for image exports and wav. For avi, wmv and mpg it returns true only when
		// the stored codecs are in the lists below. Any other extension gives false. Example: avi
		// with mjpeg video and mp3 audio gives false, because mp3 is not an accepted audio codec.
		IPreferenceStore store = Akj_betasPlugin.getDefault().getPreferenceStore();		
		boolean ret = false;
		if (isImageExport(extension)) {
			return true;
		} else if (extension.equals("wav")) { //$NON-NLS-1$
			return true;
		} else if (extension.equals("avi")) { //$NON-NLS-1$
			boolean canvideo = false;
			// This is the same key as AVISettingPage.AVI_VIDEO_CODEC.
			String avicodec = store.getString("avisetting.video");
			String[] canvideos = new String[] {
			"copy" //$NON-NLS-1$
					, "huffyuv" //$NON-NLS-1$
					, "mjpeg" //$NON-NLS-1$
					, "msmpeg4v1" //$NON-NLS-1$
					, "msmpeg4v2" //$NON-NLS-1$
			};
			for (int i = 0; i < canvideos.length; i++) {
				if (canvideos[i].equals(avicodec)) {
					canvideo = true;
					break;
				}
			}
			if (canvideo) {
				String audiocodec = store.getString("avisetting.audio");
				String[] canaudios = new String[] {
				"copy" //$NON-NLS-1$
						, "pcm_s16le" //$NON-NLS-1$
						, "wmav1" //$NON-NLS-1$
						, "wmav2" //$NON-NLS-1$
				};
				for (int i = 0; i < canaudios.length; i++) {
					if (canaudios[i].equals(audiocodec)) {
						return true;
					}
				}
				return ret;
			} else {
				return ret;
			}
		} else if (extension.equals("wmv")) { //$NON-NLS-1$
			// For wmv only the audio codec is checked. The video codec plays no part.
			String audiocodec = store.getString("wmvsetting.audio");
			String[] canaudios = new String[] {
			"copy" //$NON-NLS-1$
					, "pcm_s16le" //$NON-NLS-1$
					, "wmav1" //$NON-NLS-1$
					, "wmav2" //$NON-NLS-1$
			};
			for (int i = 0; i < canaudios.length; i++) {
				if (canaudios[i].equals(audiocodec)) {
					return true;
				}
			}
			return ret;
		} else if (extension.equals("mpg")) { //$NON-NLS-1$
			String audiocodec = store.getString("mpegsetting.audio");
			String[] canaudios = new String[] {
			"mp2" //$NON-NLS-1$
			};
			for (int i = 0; i < canaudios.length; i++) {
				if (canaudios[i].equals(audiocodec)) {
					return true;
				}
			}
			return ret;
		}
		return ret;
	}
	
	
	
	@Override
	public void run() {
		IPreferenceStore store = Akj_betasPlugin.getDefault().getPreferenceStore();
		
		String ffmpegPath;
		// 純正のモジュールを使用する
		if (canPureFFMpeg(extension)) {
			log.info("can pure ffmpeg.exe");
			ffmpegPath = Akj_betasPlugin.getDefault().getFFmpegOrPureFFMpeg();
		} else {
			ffmpegPath = Akj_betasPlugin.getDefault().getFFmpeg();
		}
		log.info(ffmpegPath);
		
		// The generation is passed to FFMpegPreference to choose codec names that suit this build.
		int generation = FFMpegUtils.getFFMpegGeneration(ffmpegPath);
		log.info("generation:"+generation);
		
		//#############################################
		// loop
		//#############################################		
		for (int i =0; i < convertingFile.length && converting; i++) {
			ffmpegExecutable.executingFile(convertingFile[i],i);
			
ExplorerView.log.info("converting:"+convertingFile[i]);
			
			
			// syncExec blocks this worker until the UI thread has shown the file name as a
			// subtask.
			PlatformUI.getWorkbench().getDisplay().syncExec(new ConvertMonitorStartSubTask(convertingFile[i].getName()));
						
			ProcessMonitor monitor = null;
			// ffmpeg.exeに渡す引数リスト 文字エンコーディングとかは大丈夫っぽい
			Runtime runtime = Runtime.getRuntime();

			ArrayList<String> param = new ArrayList<String>();

			// Every input is parsed, but only the wmv branch uses the dimensions.
			FLVInfomation flvInfo = new FFMpegFLVParser(ffmpegPath).parseFile(convertingFile[i]);
			
			// 実行ファイル
			param.add(ffmpegPath);				
			// オリジナルファイルを設定
			param.add("-i");
			param.add(convertingFile[i].getAbsolutePath());
			
			// Bitrates are stored as integers and passed with a k suffix, so 300 becomes "300k".
			if (!isImageExport(extension)) {
				param.add("-b");
				param.add(store.getInt("video_bitrate")+"k");
				param.add("-ab");
				param.add(store.getInt("audio_bitrate")+"k");
				param.add("-ar");
				param.add(String.valueOf(store.getInt("export.wave.samplerate")));
				param.add("-ac");
				param.add(String.valueOf(store.getInt("export.wave.channel")));
				
				param.add("-r");
				param.add(store.getString("video_fps"));				
				
				String optionString = store.getString("ffmpeg_option");
				
				if (extension.equals("avi")) {
					param.add("-vcodec");
					String avicodec = store.getString("avisetting.video");
					param.add(FFMpegPreference.toSuiteVideoCodec(avicodec,generation));
					if (avicodec.equals("xvid")) {
						param.add("-vtag");
						param.add("XVID");
					}
					param.add("-acodec");
					param.add(FFMpegPreference.toSuiteAudioCodec(store.getString("avisetting.audio"),generation));
				} else if (extension.equals("wmv")) {
					param.add("-vcodec");
					param.add(store.getString("wmvsetting.video"));
					param.add("-acodec");
					param.add(store.getString("wmvsetting.audio"));
					// wmvで奇数のときは丸める必要がある
					if (isOdd(flvInfo.getVideoWidth(),flvInfo.getVideoHeight())) {
						param.add("-s");
						String newSize = fixOddSize(flvInfo.getVideoWidth(),flvInfo.getVideoHeight());
						param.add(newSize);						
					}
				} else if (extension.equals("mp3")) {
					param.add("-acodec");
					param.add("mp3");
				} else if (extension.equals("mpg")) {
					param.add("-vcodec");
					param.add(store.getString("mpegsetting.video"));
					param.add("-acodec");
					param.add(store.getString("mpegsetting.audio"));
					
					// In CBR mode min and max rate both equal the video bitrate.
					if (store.getString("mpegsetting.mpeg_type").equals("mpeg_type_cbr")) {
						param.add("-maxrate");
						param.add(store.getInt("video_bitrate")+"k");
						param.add("-minrate");
						param.add(store.getInt("video_bitrate")+"k");
						param.add("-bufsize");
						param.add("128k");
					}
					
				}
				
				// Extra options are split on single spaces; empty pieces are skipped (ffmpeg takes
				// "" as an output name).
				String[] options = optionString.split(" ");
				for (int j = 0; j < options.length;j++) {
					if (options[j].length() > 0) param.add(options[j]);
				}
			} else {
				//力技
				param.add("-f");
				param.add("image2");
				param.add("-ss");
				param.add(store.getString("image_time"));
				param.add("-vframes");
				param.add("1");
			}
	
			
			File currentFile = convertingFile[i];
			// Only the source file name is kept, so the output lands in the export directory under
			// that name.
			if (exportBaseDir != null) {
				currentFile = new File(exportBaseDir,convertingFile[i].getName());
			}
			
			// 出力ファイル名
			param.add(FileNameUtils.getChangedExtensionName(currentFile, extension));
			try {
				String[] arg = param.toArray(new String[0]);
				// For psp, the arguments built above are replaced by the command from the first
				// stored PSP setting, and the output has an .mp4 extension.
				if (extension.equals("psp")) {
					PSPMovieSetting[] settings = PSPMovieSettingTableViewer.toPSPMovieSettings(
							Akj_betasPlugin.getDefault().getPreferenceStore().getString("pspsetting.movie_settings"));
					if (settings.length == 0) {
						log.warn("psp setting not found");
						// With no PSP setting the loop stops here; the finish callbacks and
						// the final executingFile(null, -1) still run.
						break;
					}
					PSPFFMpegPreference preference = PSPConvertTabBuilder.toPreference(settings[0]);
					preference.setFfmpegPath(ffmpegPath);
					arg = preference.toCommand(convertingFile[i].getAbsolutePath(),
							null,
							FileNameUtils.getChangedExtensionName(currentFile, "mp4")); //$NON-NLS-1$
					
				}
				
				debugArray(arg);
				// The monitor streams output to the plugin printer while this thread blocks until
				// ffmpeg exits or cancel destroys it.
				currentProcess = runtime.exec(arg);
				monitor = new ProcessMonitor(currentProcess
						,Akj_betasPlugin.getDefault().getProcessPrinter()		
				);
				monitor.startMonitor();
				try {
					currentProcess.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			} catch (IOException e1) {
				// If exec fails, that file is skipped but the progress monitor is still advanced.
				e1.printStackTrace();
			}

			// stop
			if (monitor != null) {
				monitor.stop();
			}
			
			//#############################################
			// thread sync end
			//#############################################
			
			PlatformUI.getWorkbench().getDisplay().syncExec(new ConvertMonitorProcess());			
		}
		
		// A null file with index -1 marks the end of the batch.
		ffmpegExecutable.executingFile(null, -1);
		
		// done runs on the UI thread before finishExecute does.
		PlatformUI.getWorkbench().getDisplay().syncExec(new ConvertMonitorDone());
		PlatformUI.getWorkbench().getDisplay().syncExec(new FinishAction());
		
	}

	/**
	 * Rounds each odd dimension down by one, so 321x241 gives "320x240". A non-positive width or
	 * height returns null.
	 */
	public String fixOddSize (int w , int h) {
		String ret = "";
		if (w > 0) {
			if (w % 2 > 0) {
				ret += (w - 1) + "x";
			} else {
				ret += w + "x";
			}
			if (h > 0) {
				if (h % 2 > 0) {
					ret += h - 1;
				} else {
					ret += h;
				}				
			} else {
				return null;
			}
		} else {
			return null;
		}
		return ret;
	}
	
	/**
	 * Non-positive dimensions are ignored, so 0x241 is still odd because of the height, and
	 * 320x240 is not odd.
	 */
	public boolean isOdd(int w , int h) {
		//wmvは奇数の解像度に対応していないっぽい　エラーがでるがエラーを無視するオプションもないので解像度で弾いてみる
		boolean ret = false;
		if (w > 0) {
			if (w % 2 > 0) {
				return true;
			}
		}
		if (h > 0) {
			if (h % 2 > 0) {
				return true;
			}
		}
		return ret;
	}
	
	/**
	 * This and the other Thread subclasses below are passed to syncExec and run on the UI thread.
	 * They are never started as threads here.
	 */
	public class FinishAction extends Thread {
		@Override
		public void run() {
			ffmpegExecutable.finishExecute();
		}		
	}
	
	/**
	 * Returns the same array as getConvertingFile.
	 */
	public File[] getFileList() {
		return convertingFile;
	}
	public class ConvertMonitorStartSubTask extends Thread {
		String name;
		public ConvertMonitorStartSubTask(String name) {
			this.name = name;
		}
		@Override
		public void run() {
			// Progress calls are skipped when the executable has no progress monitor.
			if (ffmpegExecutable.getProgressMonitor() != null) {
				ffmpegExecutable.getProgressMonitor().subTask(name);
			}
		}		
	}
	
	public class ConvertMonitorProcess extends Thread {
		@Override
		public void run() {
			if (ffmpegExecutable.getProgressMonitor() != null) {
				ffmpegExecutable.getProgressMonitor().worked(1);
			}
		}		
	}
	public class ConvertMonitorDone extends Thread {
		@Override
		public void run() {
			if (ffmpegExecutable.getProgressMonitor() != null) {
				ffmpegExecutable.getProgressMonitor().done();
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
	public File getExportBaseDir() {
		return exportBaseDir;
	}
	public void setExportBaseDir(File exportBaseDir) {
		this.exportBaseDir = exportBaseDir;
	}
}
