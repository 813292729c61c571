/*
 * Converts media files by running an external ffmpeg process on each file found under the given
 * files or directories, one at a time. execute(File[]) wraps the whole batch in the listener's
 * beforeConvert/afterConvert calls and recurses into directories. For each file, inExecute gets an
 * output path from toOutputFile, may write a temporary AviSynth script, and runs one or two ffmpeg
 * passes with Runtime.exec, waiting for each pass to end. The fields rootFile, process and
 * cancelling are shared across these steps, and cancel() uses process and cancelling to stop the
 * work. Child output goes through ErrorCatchProcessPrinter to the listener and the log.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.util.PathnameUtils;
import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.ProcessPrinter;
import jp.quadevex.akjrcp.util.ShowStatusProcessPrinter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.ui.PlatformUI;

public class FFMpegExecuter {
	public static Log log = LogFactory.getLog(FFMpegExecuter.class);

	private boolean useAvisynth;
	/**
	 * inExecute compares these suffixes against the lower-cased file name with endsWith, so
	 * "Clip.MPG" matches "mpg" and skips AviSynth even when useAvisynth is on.
	 */
	private String[] ignoreAvisynthExtensions = { "mpg", "mp3", "flv", "ac3",
			"mp2", "m2a", "aac", "ogg", "wav", "vob", "wmv", "wma" };

	private DirectryBasedExecuterListener executeListener;

	private String exportDir;
	private boolean sameDirectory;

	private boolean backup;
	private FFMpegPreference ffmpegPreference = new FFMpegPreference();

	public int getGuessSize() {
		return ffmpegPreference.getGuessSize();
	}

	public void execute(File[] files) {
		if (executeListener != null) {
			executeListener.beforeConvert();
		}
		for (int i = 0; i < files.length; i++) {
			// rootFile is set before descending so toOutputFile can build export paths relative to
			// the parent directory of this top-level entry, through PathnameUtils.getRemainPath.
			this.rootFile = files[i];
			execute(files[i]);
		}
		if (executeListener != null) {
			executeListener.afterConvert();
		}
	}

	/**
	 * Holds the ffmpeg child that is running now, or null, so that cancel() can destroy it.
	 */
	private Process process;
	/**
	 * Set by cancel() and never cleared in this class, so once it is set every later directory and
	 * file of this executer is skipped.
	 */
	private boolean cancelling;
	/**
	 * Depth-first walk: cancellation is checked here only for directories, and for plain files
	 * inside inExecute; a null list (the entry could not be listed) is skipped.
	 */
	private void execute(File file) {
		if (file.isDirectory()) {
			if (cancelling) {
				log.info("cancel " + file);
				return;
			}
			String list[] = file.list();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					execute(new File(file, list[i]));
				}
			}
		} else {
			inExecute(file);
		}
	}

	/**
	 * The flag is set first so the checks in inExecute and twoPassEncode stop further work;
	 * destroying the current process then makes a pending waitFor return.
	 */
	public void cancel() {
		log.info("called cancel");
		synchronized (this) {
			System.out.println("cancell:" + System.currentTimeMillis());
			cancelling = true;
		}
		if (process != null) {
			process.destroy();
			log.info("maybe destroyed:" + process);
		}
	}

	/**
	 * Returns null when the file must be skipped, after reporting the reason to the listener;
	 * otherwise returns the target file, and any existing file at that path has been moved aside
	 * when backup is on.
	 */
	private File toOutputFile(File file) {
		String outputDir = file.getParent();
		String outputPath = null;
		if(!this.sameDirectory){
			outputDir = exportDir;
			String remainPath = PathnameUtils.changeExtension(file.getAbsolutePath(), ffmpegPreference.getExtension());
			String remain = PathnameUtils.getRemainPath(rootFile.getParent(), remainPath);
			System.out.println("remain:"+remain);
			// Paths are joined with a backslash separator, both here and in the same-directory
			// branch.
			outputPath = outputDir + "\\" + remain;
		}else{
			outputPath = outputDir + "\\" +PathnameUtils.changeExtension(file.getName(), ffmpegPreference.getExtension());
		}
		log.info("save:" + outputPath);

		if (file.getAbsolutePath().equals(outputPath)) {
			if(executeListener!=null){
				executeListener.faildConvert(file,
					"input and output is same");
				return null;
			}
		}

		boolean overwrite = false;
		File tmpOutput = new File(outputPath);
		if (tmpOutput.exists() && (!tmpOutput.canWrite())) {
			if(executeListener!=null){
				executeListener.faildConvert(file,
					"file can't overwrite");
				return null;
			}
		}
		// Without backup, an existing output is replaced only if the listener's askOverwrite
		// returns true.
		if (!backup) {
			if (tmpOutput.exists()) {
				if(executeListener!=null){
					overwrite = executeListener.askOverwrite(tmpOutput);
					if (!overwrite) {
						if(executeListener != null){
							executeListener.faildConvert(file,
							"file don't overwrite");
						}
						return null;
					}
				}
			}
		} else {
			File backUpFile = makeBackupFile(tmpOutput,"bk");
			if (backUpFile.exists()) {
				boolean deleted = backUpFile.delete();
				if (!deleted) {
					log.warn("delete faild " + backUpFile);
					if(executeListener != null){
						executeListener.faildConvert(file, "can't make backupfile " + backUpFile);
					}
					return null;
				} else {
					log.info("delete success " + backUpFile);
				}
			}
			// With backup on, any existing output is renamed to the free name from makeBackupFile,
			// so ffmpeg writes to a path that no longer holds the old file.
			if (tmpOutput.exists()) {
				boolean renamed = tmpOutput.renameTo(backUpFile);
				if (!renamed) {
					log.warn("backup faild " + tmpOutput);
					if(executeListener != null){
						executeListener.faildConvert(file, "can't make backupfile " + tmpOutput);
					}
					return null;
				} else {
					log.info("backup success " + tmpOutput);
				}
			}
		}
		return tmpOutput;
	}
	
	/**
	 * Picks the first name not yet on disk: for movie.mp4 and "bk" it tries movie.mp4.bk, then
	 * movie.mp4.(1).bk, then movie.mp4.(2).bk, and so on, with count starting at 1.
	 */
	public static File makeBackupFile(File file,String addextension){
		int count = 1;
		File bkfile = new File(file.getParentFile(),file.getName() + "."+ addextension);
		while(bkfile.exists()){
			bkfile = new File(file.getParentFile(),file.getName() + "." +"("+count+")."+ addextension);
			count++;
		}
		return bkfile;
	}

	private File rootFile;
	/**
	 * Order per file: ffmpeg path check, cancel check, output path, optional AviSynth script,
	 * process run, then endConvert; every early return skips endConvert.
	 */
	private void inExecute(File file) {
		if (ffmpegPreference.getFfmpegPath() == null) {
			log.warn("ffmpeg not found:set ffmpegPath in preference");
			if (executeListener != null) {
				executeListener.faildConvert(file, "ffmpeg not found");
			}
			return;
		}

		if (cancelling) {
			log.info("cancel " + file);
			return;
		}
		File output = toOutputFile(file);
		if(output == null){
			return;
		}
		// Recorded before the run starts, so getCurrentOutputFile reports the file being written;
		// it is not cleared afterwards.
		setCurrentOutputFile(output);
		
		File input = null;
		File avs = null;
		
		boolean avsAvailable = false;
		if(ffmpegPreference!=null){
			// This assumes getFfmpegPath() is non-null, which the check above ensures.
			avsAvailable = FFMpegUtils.isAvisynthAvailable(new File(ffmpegPreference.getFfmpegPath()));
		}

		boolean avisynthForFile = useAvisynth;
		for (int i = 0; i < ignoreAvisynthExtensions.length; i++) {
			if (file.getName().toLowerCase().endsWith(ignoreAvisynthExtensions[i])) {
				// This clears only the per-file flag, so later files still follow the setting.
				avisynthForFile = false;
				log.info("dont use avisynth for " + ignoreAvisynthExtensions[i]);
				break;
			}
		}
		log.info(avisynthForFile+","+avsAvailable);
		// The script is written only when AviSynth is both wanted for this file and reported
		// available for this ffmpeg; the finally block below deletes it after the run.
		if (avisynthForFile && avsAvailable) {
			try {
				avs = File.createTempFile("avs", ".avs");
				FileWriter writer = new FileWriter(avs);
				writer.write(FFMpegUtils.toAVSScript(file.getAbsolutePath()));
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The original file is always the input; the script, if any, is passed to toCommand
		// separately as avsPath.
		input = file;
		log.info("avs:"+avs);

		String avsPath = null;
		if (avs != null) {
			avsPath = avs.getAbsolutePath();
		}
		log.info("avsPath:"+avsPath);
		
		// Destroys any child left over from an earlier file before a new one is started.
		if (process != null) {
			process.destroy();
		}
		process = null;
		if (cancelling) {
			log.info("cancel " + file);
			return;
		}
		// Creates the parent directories, which the export-directory mode needs when it mirrors
		// subfolders.
		output.getParentFile().mkdirs();
		
		try {
			if (!ffmpegPreference.isTwoPassEncode()) {
				String[] commands = ffmpegPreference
						.toCommand(input.getAbsolutePath(), avsPath, output
								.getAbsolutePath());
				// A null command ends this file with no listener call of any kind.
				if (commands == null) {
					log.warn("null command");
					return;
				}
				
				if(executeListener!= null){
					executeListener.startConvert(file);
				}
				Runtime runtime = Runtime.getRuntime();
				ProcessPrinter printer = new ErrorCatchProcessPrinter();
				try {
					printer.printOutput(toDebugArray(commands));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				log.info("start process:" + process + ","
						+ ArrayUtils.toString(commands));
				process = runtime.exec(commands);
				System.out.println("process:" + System.currentTimeMillis()
						+ "," + cancelling);
				ProcessMonitor monitor = new ProcessMonitor(process, printer);
				monitor.startMonitor();
				try {
					// A cancel between exec and here returns without waiting and without
					// endConvert; the finally block still deletes the script.
					if(cancelling){
						log.info("finally cancel " + file);
						return;
					}
					process.waitFor();
					int exitValue = process.exitValue();
					// Exit value 1 is only logged; any other non-zero value is printed and shown
					// in the workbench status bar through asyncExec on the display thread. After
					// any exit value, endConvert is still called.
					if (exitValue != 0) {
						if (exitValue == 1) {
							log.info("exit-value:" + exitValue);
						} else {
							printer.printError("[error] "+exitValue+"\n");
							// 0xC0000005: access violation
							if(exitValue == -1073741819){
								PlatformUI.getWorkbench().getDisplay().asyncExec(
										new ShowStatusProcessPrinter.ShowStatusBar(
												Messages.getString("error.happend")+":"+
												Messages.getString("error.memory")));

								log.warn("exit-value:" + exitValue+"maybe memory error");
							}else{
								log.warn("exit-value:" + exitValue);
								PlatformUI.getWorkbench().getDisplay().asyncExec(
										new ShowStatusProcessPrinter.ShowStatusBar(
												Messages.getString("error.happend")+":"+
												exitValue));
							}
							Thread.sleep(1000);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				twoPassEncode(input, avsPath, output, ffmpegPreference);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (process != null) {
				process.destroy();
			}
			if (executeListener != null) {
				executeListener.faildConvert(file, e.getMessage());
			}
			return;
		} finally {
			if (avs != null) {
				avs.delete();
			}
		}
		if(executeListener!=null){
			executeListener.endConvert(file);
		}
		process = null;
	}

	/**
	 * Pass 1 writes to tmp_<name> in the output folder, with output path + "_log" as the log
	 * argument, and that temporary file is deleted afterwards. Pass 2 reuses the same log argument
	 * to write the real output, and its exit value is not checked.
	 */
	public void twoPassEncode(File input, String avsPath, File output,
			FFMpegPreference preferences) throws IOException {
		File tempoFile = new File(output.getParent(), "tmp_" + output.getName());
		String[] commands = preferences.toCommandPass1(input
				.getAbsolutePath(), avsPath, output.getAbsolutePath()
				+ "_log", tempoFile.getAbsolutePath());
		if (commands == null) {
			log.warn("null command");
			return;
		}
		Runtime runtime = Runtime.getRuntime();
		ProcessPrinter printer = new ErrorCatchProcessPrinter();
		try {
			printer.printOutput(toDebugArray(commands));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		log.info("start process:" + process + ","
				+ ArrayUtils.toString(commands));
		process = runtime.exec(commands);

		ProcessMonitor monitor = new ProcessMonitor(process,printer);
		monitor.startMonitor();

		int pass1Exit = 0;
		try {
			if (cancelling) {
				log.info("finally cancel " + input);
				return;
			}
			process.waitFor();
			pass1Exit = process.exitValue();
		} catch (InterruptedException e3) {
			e3.printStackTrace();
		}

		if (cancelling) {
			log.info("canceled " + input);
		}
		

		boolean deleted = tempoFile.delete();
		if (!deleted) {
			log.warn("delete one pass file failed:"
					+ tempoFile.getAbsolutePath());
		}
		// Throwing here lets inExecute report the failure through faildConvert; a cancelled run
		// instead continues to the pass-2 cancel check.
		if (pass1Exit != 0 && !cancelling) {
			log.warn("pass 1 exit-value:" + pass1Exit);
			throw new IOException("pass 1 failed:" + pass1Exit);
		}
		commands = preferences.toCommandPass2(input.getAbsolutePath(),
				avsPath, output.getAbsolutePath() + "_log", output
						.getAbsolutePath());
		if (commands == null) {
			log.warn("null command");
			return;
		}
		try {
			printer.printOutput(toDebugArray(commands));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		log.info("start process:" + process + ","
				+ ArrayUtils.toString(commands));
		// When cancelling, no second process is started and the check below returns before
		// waitFor.
		if (!cancelling) {
			process = runtime.exec(commands);
		}

		monitor = new ProcessMonitor(process, printer);
		monitor.startMonitor();

		try {
			if (cancelling) {
				log.info("finally cancel " + input);
				return;
			}
			process.waitFor();
		} catch (InterruptedException e3) {
			e3.printStackTrace();
		}
	}

	/**
	 * Listener that declines every overwrite and only prints failed inputs; its other callbacks do
	 * nothing.
	 */
	public class TestMonitor implements DirectryBasedExecuterListener{

		public boolean askOverwrite(File output) {
			return false;
		}

		public void afterConvert() {

		}

		public void faildConvert(File input, String message) {
			System.out.println("faild:"+input);
		}

		public void beforeConvert() {
		}

		public void endConvert(File input) {
		}

		public void startConvert(File input) {
		}

		public void printProcess(String message) {
		}
	}
	
	/**
	 * Quotes each element and joins them with spaces, for example {"ffmpeg","-i","a b.avi"} gives
	 * "ffmpeg" "-i" "a b.avi" followed by a space and a newline.
	 */
	public static String toDebugArray(String[] array) {
		String ret = "";
		for (int i = 0; i < array.length; i++) {
			ret += "\"" + array[i] + "\"" + " ";
		}
		return ret + "\n";
	}

	public boolean isBackup() {
		return backup;
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}

	public DirectryBasedExecuterListener getExecuteListener() {
		return executeListener;
	}

	public void setExecuteListener(DirectryBasedExecuterListener executeListener) {
		this.executeListener = executeListener;
	}

	public String getExportDir() {
		return exportDir;
	}

	public void setExportDir(String exportDir) {
		this.exportDir = exportDir;
	}

	public FFMpegPreference getFfmpegPreference() {
		return ffmpegPreference;
	}

	public void setFfmpegPreference(FFMpegPreference ffmpegPreference) {
		this.ffmpegPreference = ffmpegPreference;
	}

	public String[] getIgnoreAvisynthExtensions() {
		return ignoreAvisynthExtensions;
	}

	public void setIgnoreAvisynthExtensions(String[] ignoreAvisynthExtensions) {
		this.ignoreAvisynthExtensions = ignoreAvisynthExtensions;
	}

	public boolean isSameDirectory() {
		return sameDirectory;
	}

	public void setSameDirectory(boolean sameDirectory) {
		this.sameDirectory = sameDirectory;
	}

	public boolean isUseAvisynth() {
		return useAvisynth;
	}
	
	public void setUseAvisynth(boolean useAvisynth) {
		this.useAvisynth = useAvisynth;
	}
	
	/**
	 * Handles stdout and stderr lines the same way: forwards them to the listener, logs them at
	 * debug level, and throws IOException when a line contains "Unsupported video codec".
	 */
	public class ErrorCatchProcessPrinter implements ProcessPrinter {

		public void printOutput(String message) throws IOException {
			print(message);
		}

		public void printError(String message) throws IOException {
			print(message);
		}

		private void print(String message) throws IOException {
			if (executeListener != null) {
				executeListener.printProcess(message);
			}
			log.debug(message);

			if (message.indexOf("Unsupported video codec") != -1) {
				throw new IOException("Unsupported video codec");
			}
		}
	}
	/**
	 * Last output path chosen by inExecute, or null before any file has been handled.
	 */
	private File currentOutputFile;
	public File getCurrentOutputFile() {
		return currentOutputFile;
	}
	public void setCurrentOutputFile(File currentOutputFile) {
		this.currentOutputFile = currentOutputFile;
	}
	
}
