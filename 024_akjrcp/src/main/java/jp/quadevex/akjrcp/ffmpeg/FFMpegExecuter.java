/*
 * Converts files and directory trees one file at a time by running an external ffmpeg process.
 * execute(File[]) wraps the batch in the listener's beforeConvert/afterConvert calls and walks
 * directories depth-first. Each regular file goes to inExecute, which does the following in order:
 * it resolves the output path with toOutputFile, which applies the same-path, overwrite and backup
 * rules; it may wrap the input in a temporary AviSynth script; it may split a vp6f FLV into
 * temporary audio and video files; it then runs a single-pass or two-pass encode. The running
 * Process is kept in a field so that cancel() can destroy it. The cancelling flag is checked
 * between steps and is never reset here, so after a cancel every remaining file is skipped.
 */
package jp.quadevex.akjrcp.ffmpeg;

import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.PathnameUtils;
import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.ProcessPrinter;
import jp.quadevex.akjrcp.util.StatusBarUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.ui.PlatformUI;

public class FFMpegExecuter {
	/**
	 * Static, so the inner listener and printer classes log through the same logger.
	 */
	public static Log log = LogFactory.getLog(FFMpegExecuter.class);

	/**
	 * Default setting only; inExecute copies it into a local variable per file and may switch that
	 * copy off.
	 */
	private boolean useAvisynth;

	/**
	 * Suffixes compared against the lower-cased file name, so "clip.MP3" ends with "mp3" and is
	 * encoded without AviSynth.
	 */
	private String[] ignoreAvisynthExtensions = new String[] { "mpg", "mp3",
			"flv", "ac3", "mp2", "m2a", "aac", "ogg", "wav", "vob", "wma"

	};

	/**
	 * May be null; every callback in this class is guarded by a null check.
	 */
	private DirectryBasedExecuterListener executeListener;

	/**
	 * Root of the mirrored output tree, used only when sameDirectory is false.
	 */
	private String exportDir;

	private boolean sameDirectory;

	private boolean backup;

	/**
	 * Supplies the ffmpeg path, the output extension, the two-pass flag and the command arrays.
	 */
	private FFMpegPreference ffmpegPreference = new FFMpegPreference();

	/**
	 * The ffmpeg process currently running, replaced at each exec so that cancel() destroys
	 * whatever is active.
	 */
	private Process process;

	/**
	 * Set only by cancel(), and polled before and after each expensive step.
	 */
	private boolean cancelling;

	/**
	 * The top-level entry currently being processed; toOutputFile strips its parent from file
	 * paths to get the relative part.
	 */
	private File rootFile;

	private File currentOutputFile;

	/**
	 * When the output path equals the input path, true picks a "new"-suffixed name instead of
	 * failing the file.
	 */
	private boolean renameSameFile = true;

	/**
	 * One of four conditions for splitting vp6f FLVs. The others are the preference
	 * "ffmpeg.demux_dome_video", an input name ending in ".flv", and no AviSynth script.
	 */
	private boolean allowDemuxingFLV = true;

	public int getGuessSize() {
		return ffmpegPreference.getGuessSize();
	}

	/**
	 * rootFile is set before each entry so relative output paths are computed per entry.
	 * beforeConvert and afterConvert each run once, even if the batch is cancelled.
	 */
	public void execute(File[] files) {
		if (executeListener != null) {
			executeListener.beforeConvert();
		}

		for (int i = 0; i < files.length; i++) {
			rootFile = files[i];
			execute(files[i]);
		}
		if (executeListener != null) {
			executeListener.afterConvert();
		}
	}

	/**
	 * Cancellation is checked here only for directories; regular files check it inside inExecute.
	 * A directory whose list() returns null is silently skipped.
	 */
	private void execute(File file) {
		if (file.isDirectory()) {
			if (cancelling) {
				log.info("cancel " + file);
				return;
			}

			String[] list = file.list();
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
	 * The flag is set before the process is destroyed, so inExecute sees the cancel instead of
	 * going on to the next step.
	 */
	public void cancel() {
		log.info("called cancel");
		synchronized (this) {
			log.info("cancell:" + System.currentTimeMillis());
			cancelling = true;
		}
		if (process != null) {
			process.destroy();
			log.info("maybe destroyed:" + process);
		}
	}

	/**
	 * 
	 * ex)
	 * 
	 * <pre>
	 * input
	 *   C:\source
	 *   d1\1.avi
	 *   d1\d2\2.avi
	 * output
	 *   D:\output
	 * result
	 *   D:\output\d1\1.mpe
	 *   D:\output\d1\d2\2.mpe
	 * </pre>
	 */
	private File toOutputFile(File file) {
		// With the javadoc example, rootFile C:\source\d1 has parent C:\source, so the remainder
		// d1\d2\2.mpe is appended to D:\output. In same-directory mode, only the name with its new
		// extension is placed beside the input.
		String outputDir = file.getParent();
		String outputPath;
		if (sameDirectory == false) {
			outputDir = exportDir;
			String remain = PathnameUtils.getRemainPath(rootFile.getParent(),
					PathnameUtils.changeExtension(file.getAbsolutePath(),
							ffmpegPreference.getExtension()));
			log.info("remain:" + remain);
			outputPath = outputDir + File.separator + remain;
		} else {
			outputPath = outputDir
					+ File.separator
					+ PathnameUtils.changeExtension(file.getName(),
							ffmpegPreference.getExtension());
		}
		log.info("save:" + outputPath);

		// This is a plain string comparison. For example, re-encoding a.mpg to the extension "mpg"
		// in its own directory yields the same path.
		if (file.getAbsolutePath().equals(outputPath)) {
			if (renameSameFile) {
				File newFile = FileNameUtils.makeBackupFile(file, "new");
				outputPath = newFile.getAbsolutePath();
			} else {
				if (executeListener != null) {
					executeListener.faildConvert(file,
							"input and output is same");
					return null;
				}
			}
		}
		boolean overwrite = false;
		File tmpOutput = new File(outputPath);
		// An existing read-only output is rejected before any prompt or backup.
		if (tmpOutput.exists() && tmpOutput.canWrite() == false) {
			if (executeListener != null) {
				executeListener.faildConvert(file, "file can't overwrite");
				return null;
			}
		}

		// Without backup, an existing output is converted only if the listener's askOverwrite
		// returns true. A refusal reports a failure and skips the file.
		if (backup == false) {
			if (tmpOutput.exists() && executeListener != null) {
				overwrite = executeListener.askOverwrite(tmpOutput);
				if (!overwrite) {
					if (executeListener != null) {
						executeListener.faildConvert(file,
								"file don't overwrite");
					}
					return null;
				}
			}
		} else {
			// Any older backup is deleted first so the rename below can take its name, because
			// File.renameTo can fail when the target already exists. Failure of either step skips
			// the file.
			File backUpFile = FileNameUtils.makeBackupFile(tmpOutput, "backup");
			if (backUpFile.exists()) {
				boolean r = backUpFile.delete();// delete backup
				if (r == false) {
					log.warn("delete faild " + backUpFile);
					if (executeListener != null) {
						executeListener.faildConvert(file,
								"can't make backupfile " + backUpFile);
					}
					return null;
				} else {
					log.info("delete success " + backUpFile);
				}
			}
			if (tmpOutput.exists()) {
				boolean r = tmpOutput.renameTo(backUpFile);
				if (r == false) {
					log.warn("backup faild " + tmpOutput);
					if (executeListener != null) {
						executeListener.faildConvert(file,
								"can't make backupfile " + tmpOutput);
					}
					return null;
				} else {
					log.info("backup success " + tmpOutput);
				}
			}
		}
		// The returned file may not exist yet; inExecute creates its parent directories later.
		return tmpOutput;
	}

	/**
	 * Returns the first free name. For out.mpg and "backup", it tries out.mpg.backup, then
	 * out.mpg.(1).backup, then out.mpg.(2).backup, and so on.
	 */
	public static File makeBackupFile(File file, String addextension) {
		int count = 1;
		File bkfile = new File(file.getParentFile(), file.getName() + "."
				+ addextension);
		while (bkfile.exists()) {
			bkfile = new File(file.getParentFile(), file.getName() + "." + "("
					+ count + ")." + addextension);
			count++;
		}
		return bkfile;
	}

	private void inExecute(File file) {

		// Each file gets a fresh printer; the start banner goes to the listener before any check
		// can skip the file.
		ProcessPrinter printer = new ErrorCatchProcessPrinter();
		try {
			printer.printOutput("######## start " + new Date() + "\n");
		} catch (IOException e3) {
			e3.printStackTrace();
		}
		// A missing ffmpeg path only logs a warning; it also stops the AviSynth probe below.
		if (ffmpegPreference.getFfmpegPath() == null) {
			log.warn("ffmpeg not found:set ffmpegPath in preference");
		}
		if (cancelling) {
			log.info("cancel " + file);
			return;
		}
		// tmp file
		File tmpOutput = toOutputFile(file);
		if (tmpOutput == null) {
			return;// skip
		}
		this.setCurrentOutputFile(tmpOutput);
		// AVS
		File input = null;
		File avs = null;
		boolean avsAvailable = false;
		// The per-file suffix opt-out changes only this local copy, so the next file starts from
		// the configured setting again.
		boolean useAvisynth = this.useAvisynth;
		for (int i = 0; i < ignoreAvisynthExtensions.length; i++) {
			if (file.getName().toLowerCase().endsWith(
					ignoreAvisynthExtensions[i])) {
				useAvisynth = false;
				log.info("dont use avisynth for " + ignoreAvisynthExtensions[i]);
				break;
			}
		}

		// Availability is probed only when the ffmpeg path is known; otherwise avsAvailable stays
		// false and the warning branch below runs.
		if (useAvisynth && ffmpegPreference.getFfmpegPath() != null) {
			// when AviSynth is wanted but not working, a warning is printed and the file is
			// encoded directly.
			avsAvailable = FFMpegUtils.isAvisynthAvailable(new File(
					ffmpegPreference.getFfmpegPath()));
		}
		log.info(useAvisynth + "," + avsAvailable);
		if (useAvisynth) {
			if (avsAvailable) {
				// The script is generated from the input's absolute path and is deleted in the
				// finally block below.
				try {
					avs = File.createTempFile("avs", ".avs");
					FileWriter writer = new FileWriter(avs);
					writer.write(FFMpegUtils.toAVSScript(file
							.getAbsolutePath()));
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					printer.printError("[warn] Avisynth not working\n");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The original file stays the input in every case; a script, when present, is passed
		// separately as avsPath.
		input = file;
		log.info("avs:" + avs);
		String avsPath = null;
		if (avs != null) {
			avsPath = avs.getAbsolutePath();
		}
		log.info("avsPath:" + avsPath);
		// Clears any process left from a previous file before a new one is started.
		if (process != null) {
			process.destroy();
		}
		process = null;
		if (cancelling) {
			log.info("cancel " + file);
			return;
		}

		// Needed when exportDir mirrors subfolders that do not exist yet.
		tmpOutput.getParentFile().mkdirs();
		File tmpAudio = null;
		File tmpVideo = null;
		try {
			String[] commands = null;
			if (ffmpegPreference.isTwoPassEncode() == false) {
				// FLV splitting runs only without a script, because the copy commands read the
				// original file.
				if (allowDemuxingFLV
						&& input.getName().toLowerCase().endsWith(".flv")
						&& PlatformUI.getPreferenceStore().getBoolean(
								"ffmpeg.demux_dome_video")
						&& avsPath == null) {
					FLVInfomation flvInfo = new FFMpegFLVParser(
							ffmpegPreference.getFfmpegPath()).parseFile(input);

					// Only vp6f video is split. The audio is copied into an mp3 temp file and the
					// video into an flv temp file, and both become inputs, with the audio tagged
					// "mp3". Other FLVs take the normal path.
					if (flvInfo.getVideoCodec().equals("vp6f")) {
						tmpAudio = File.createTempFile("vp6", ".mp3");
						tmpAudio.deleteOnExit();
						String command[] = FFMpegCommandUtil
								.makeCopyAudioCommand(ffmpegPreference
										.getFfmpegPath(), input
										.getAbsolutePath(), tmpAudio
										.getAbsolutePath());
						SimpleCommandExecuter executer = new SimpleCommandExecuter(
								command);
						// Status messages go through asyncExec so the UI update runs on the
						// display thread rather than this worker.
						PlatformUI
								.getWorkbench()
								.getDisplay()
								.asyncExec(
										new StatusBarUtils.ShowStatusBar(
												"FLV4(VP6) audio demuxing.please wait."));
						executer.execute();
						log.info("demuxed audio");

						tmpVideo = File.createTempFile("vp6", ".flv");
						tmpVideo.deleteOnExit();
						String command2[] = FFMpegCommandUtil
								.makeCopyVideoCommand(ffmpegPreference
										.getFfmpegPath(), input
										.getAbsolutePath(), tmpVideo
										.getAbsolutePath());
						SimpleCommandExecuter executer2 = new SimpleCommandExecuter(
								command2);
						PlatformUI
								.getWorkbench()
								.getDisplay()
								.asyncExec(
										new StatusBarUtils.ShowStatusBar(
												"FLV4(VP6) video demuxing.please wait."));
						executer2.execute();
						log.info("demuxed video");
						commands = ffmpegPreference.toCommand(new FFMpegInput[] {
								new FFMpegInput(tmpAudio.getAbsolutePath(), "mp3"),
								new FFMpegInput(tmpVideo.getAbsolutePath()) },
								tmpOutput.getAbsolutePath());
					} else {
						commands = ffmpegPreference.toCommand(input
								.getAbsolutePath(), avsPath, tmpOutput
								.getAbsolutePath());
					}
				} else {
					commands = ffmpegPreference.toCommand(input
							.getAbsolutePath(), avsPath, tmpOutput
							.getAbsolutePath());
				}
				// A null command is reported as a failure with an empty message, and endConvert is
				// not called.
				if (commands == null) {
					log.warn("null command");
					if (executeListener != null) {
						executeListener.faildConvert(file, "");
					}
					return;
				}
				if (executeListener != null) {
					executeListener.startConvert(file);
				}
				// startConvert has already been sent, so a cancel here leaves the listener without
				// an endConvert for this file.
				if (cancelling) {
					log.info("canceled " + file);
					return;
				}
				Runtime runtime = Runtime.getRuntime();

				try {
					// The command line is echoed with each argument quoted, through the same
					// printer that later receives the process output.
					printer.printOutput(toDebugArray(commands));
				} catch (IOException e2) {
					e2.printStackTrace();
				}

				log.info("start process:" + process + ","
						+ ArrayUtils.toString(commands));
				process = runtime.exec(commands);
				log.info("process:" + System.currentTimeMillis() + ","
						+ cancelling);

				// The monitor is started before waitFor, so output reaches the printer while
				// ffmpeg runs.
				ProcessMonitor monitor = new ProcessMonitor(process, printer);
				monitor.startMonitor();

				try {
					// On cancel this returns without waiting; the finally block still removes the
					// temp files, and endConvert is skipped.
					if (cancelling) {
						log.info("finally cancel " + file);
						return;
					}
					process.waitFor();
					int result = process.exitValue();
					// nonzero values print an error and show a status message; the run ends with
					// endConvert, not faildConvert.
					if (result != 0) {
						{
							printer.printError("[error] " + result + "\n");						
							if (result == -1073741819) {
								PlatformUI.getWorkbench().getDisplay()
										.asyncExec(
												new StatusBarUtils.ShowStatusBar(Messages
														.getString("error.happend")
														+ ":"
														+ Messages
																.getString("error.memory")));
								log.warn("exit-value:" + result
										+ "maybe memory error");
							} else if (result == -1073741515) {
								PlatformUI
										.getWorkbench()
										.getDisplay()
										.asyncExec(
												new StatusBarUtils.ShowStatusBar(
														Messages
																.getString("error.happend")
																+ ":"
																+ Messages
																		.getString("error.pthreadGC2")));
								log
										.warn("exit-value:" + result
												+ "pthreadGC2.dll not found");
								printer.printError("[error] "
										+ Messages.getString("error.pthreadGC2")
										+ "\n");
								printer
										.printError(Messages
												.getString("hint.pthreadGC2")
												+ "\n");
							} else if (result == -1073741795) {
								PlatformUI
										.getWorkbench()
										.getDisplay()
										.asyncExec(
												new StatusBarUtils.ShowStatusBar(
														Messages
																.getString("error.happend")
																+ ":"
																+ Messages
																		.getString("error.unknowncpu")));
								log.warn("exit-value:" + result
										+ " maybe x264 dont support your CPU");
							} else {
								log.warn("exit-value:" + result);
								PlatformUI
										.getWorkbench()
										.getDisplay()
										.asyncExec(
												new StatusBarUtils.ShowStatusBar(
														Messages
																.getString("error.happend")
																+ ":" + result));
							}
							Thread.sleep(1000);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				// The two-pass path demuxes in the same way, but puts the video in an avi temp
				// file. It shows no status messages and does not call startConvert.
				if (allowDemuxingFLV
						&& input.getName().toLowerCase().endsWith(".flv")
						&& PlatformUI.getPreferenceStore().getBoolean(
								"ffmpeg.demux_dome_video")
						&& avsPath == null) {
					FLVInfomation flvInfo = new FFMpegFLVParser(
							ffmpegPreference.getFfmpegPath()).parseFile(input);

					if (flvInfo.getVideoCodec().equals("vp6f")) {
						tmpAudio = File.createTempFile("vp6", ".mp3");
						tmpAudio.deleteOnExit();
						String command[] = FFMpegCommandUtil
								.makeCopyAudioCommand(ffmpegPreference
										.getFfmpegPath(), input
										.getAbsolutePath(), tmpAudio
										.getAbsolutePath());
						SimpleCommandExecuter executer1 = new SimpleCommandExecuter(
								command);
						executer1.execute();
						log.info("demuxed audio");

						tmpVideo = File.createTempFile("vp6", ".avi");
						tmpVideo.deleteOnExit();
						String command2[] = FFMpegCommandUtil
								.makeCopyVideoCommand(ffmpegPreference
										.getFfmpegPath(), input
										.getAbsolutePath(), tmpVideo
										.getAbsolutePath());
						SimpleCommandExecuter executer2 = new SimpleCommandExecuter(
								command2);
						executer2.execute();
						log.info("demuxed video");
						twoPassEncode(new FFMpegInput[] {
								new FFMpegInput(tmpAudio.getAbsolutePath(), "mp3"),
								new FFMpegInput(tmpVideo.getAbsolutePath()) },
								tmpOutput, ffmpegPreference);
					} else {
						twoPassEncode(input, avsPath, tmpOutput,
								ffmpegPreference);
					}
				} else {
					twoPassEncode(input, avsPath, tmpOutput, ffmpegPreference);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			if (process != null) {
				process.destroy();
			}
			if (executeListener != null) {
				executeListener.faildConvert(file, e1.getMessage());
			}
			return;
		} finally {
			// Runs on every exit path, including cancel returns. The earlier deleteOnExit calls
			// remove the temp files at JVM exit if these deletes fail.
			if (avs != null) {
				avs.delete();
			}
			if (tmpAudio != null) {
				tmpAudio.delete();
				tmpAudio = null;
			}
			if (tmpVideo != null) {
				tmpVideo.delete();
				tmpVideo = null;
			}
		}
		// Reached after a normal run, including a single-pass run with a nonzero exit or a
		// two-pass command that was null.
		if (executeListener != null) {
			executeListener.endConvert(file);
		}
		// Cleared so that a cancel between files has no process to destroy.
		process = null;
	}

	/**
	 * Wraps a single input; when a script exists, it is used instead of the media file.
	 */
	public void twoPassEncode(File input, String avsPath, File tmpOutput,
			FFMpegPreference preferences) throws IOException {
		FFMpegInput[] inputs = new FFMpegInput[1];
		if (avsPath != null) {
			inputs[0] = new FFMpegInput(avsPath);
		} else {
			inputs[0] = new FFMpegInput(input.getAbsolutePath());
		}
		twoPassEncode(inputs, tmpOutput, preferences);
	}

	/**
	 * Pass 1 writes "tmp_<name>" beside the output and records statistics under a temp-directory
	 * log path named by the current time. Pass 2 reads that log to write the real output. A
	 * nonzero exit from either pass is thrown as IOException "exit:N".
	 */
	public void twoPassEncode(FFMpegInput[] inputs, File tmpOutput,
			FFMpegPreference preferences) throws IOException {
		String passlog = System.getProperty("java.io.tmpdir")
				+ System.currentTimeMillis() + "_log";
		new File(passlog).deleteOnExit();
		File onePassFile = new File(tmpOutput.getParent(), "tmp_"
				+ tmpOutput.getName());
		String[] commands1pass = preferences.toCommandPass1(inputs, passlog,
				onePassFile.getAbsolutePath());
		// A null command returns normally, so inExecute then reports endConvert for the file.
		if (commands1pass == null) {
			log.warn("null command");
			return;
		}
		Runtime runtime = Runtime.getRuntime();

		// This printer is separate from the one inExecute created, but it feeds the same listener.
		ProcessPrinter printer = new ErrorCatchProcessPrinter();
		try {
			printer.printOutput(toDebugArray(commands1pass));
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		log.info("start process:" + process + "," + ArrayUtils.toString(commands1pass));
		process = runtime.exec(commands1pass);
		ProcessMonitor monitor = new ProcessMonitor(process, printer);
		monitor.startMonitor();

		try {
			// On cancel this returns before waiting and before pass 2 is built.
			if (cancelling) {
				log.info("finally cancel ");
				return;
			}
			process.waitFor();
			int exit = process.exitValue();
			if (exit != 0) {
				throw new IOException("exit:" + exit);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		if (cancelling) {
			log.info("canceled ");
		}
		// The pass-1 output is only scratch data; failing to delete it is logged and does not stop
		// the encode.
		boolean deleteOnePass = onePassFile.delete();
		if (deleteOnePass == false) {
			log.warn("delete one pass file failed:"
					+ onePassFile.getAbsolutePath());
		}

		// pass2
		String[] commands2pass = preferences.toCommandPass2(inputs, passlog,
				tmpOutput.getAbsolutePath());
		if (commands2pass == null) {
			log.warn("null command");
			return;
		}
		try {
			printer.printOutput(toDebugArray(commands2pass));
		} catch (IOException e2) {
			e2.printStackTrace();
			throw new IOException(e2.getMessage());
		}

		log.info("start process:" + process + "," + ArrayUtils.toString(commands2pass));
		// When cancelled, exec is skipped. process then still refers to the pass-1 process, and
		// the check below returns before waiting.
		if (cancelling == false) {
			process = runtime.exec(commands2pass);
		}

		ProcessMonitor monitor2 = new ProcessMonitor(process, printer);
		monitor2.startMonitor();

		try {
			if (cancelling) {
				log.info("finally cancel ");
				return;
			}
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The log is removed before the exit check, so a failed pass 2 also cleans it up.
		new File(passlog).delete();

		int exit = process.exitValue();
		if (exit != 0) {
			throw new IOException("exit:" + exit);
		}
	}

	/**
	 * A listener that does nothing except log failures and refuse every overwrite, so an existing
	 * output is always skipped.
	 */
	public class TestMonitor implements DirectryBasedExecuterListener {

		public void beforeConvert() {

		}

		public void afterConvert() {

		}

		public void startConvert(File file) {

		}

		public void endConvert(File file) {

		}

		public void faildConvert(File file, String message) {
			log.info("faild:" + file);

		}

		public void printProcess(String line) {

		}

		public boolean askOverwrite(File output) {
			return false;
		}

	}

	/**
	 * For {"ffmpeg","-i","a.avi"} this gives "ffmpeg" "-i" "a.avi" with a trailing space and a
	 * newline. An empty array gives just "\n".
	 */
	public static String toDebugArray(String[] array) {
		String v = "";
		for (int i = 0; i < array.length; i++) {
			v += "\"" + array[i] + "\"" + " ";
		}
		return v + "\n";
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
	 * Sends stdout and stderr lines alike to the listener and the debug log. When a line contains
	 * "Unsupported video codec", it adds an info line that depends on whether the line mentions
	 * flv.
	 */
	public class ErrorCatchProcessPrinter implements ProcessPrinter {

		public void printOutput(String output) throws IOException {
			print(output);
		}

		public void printError(String error) throws IOException {
			print(error);

		}

		private void print(String line) throws IOException {
			if (executeListener != null) {
				executeListener.printProcess(line);
			}
			log.debug(line);
			if (line.indexOf("Unsupported video codec") != -1) {
				if (line.indexOf("flv") != -1) {
					log.info("flv is sensitive");
				} else {
					log.info("unsupported:");
				}
			}
		}
	}

	/**
	 * Set by inExecute once an output path is resolved, and not cleared afterwards.
	 */
	public File getCurrentOutputFile() {
		return currentOutputFile;
	}

	public void setCurrentOutputFile(File currentOutputFile) {
		this.currentOutputFile = currentOutputFile;
	}

	public boolean isAllowDemuxingFLV() {
		return allowDemuxingFLV;
	}

	public void setAllowDemuxingFLV(boolean allowDemuxingFLV) {
		this.allowDemuxingFLV = allowDemuxingFLV;
	}

}
