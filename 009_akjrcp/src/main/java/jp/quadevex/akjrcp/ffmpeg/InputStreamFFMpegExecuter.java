/*
 * Runs one ffmpeg conversion that reads its input from standard input ("-") and writes to
 * outputFile, and reports start, failure and end to an optional listener. inExecute builds the
 * command from the FFMpegPreference and starts the process. It hands the process to a
 * ProcessMonitor whose ErrorCatchProcessPrinter forwards every output line to the listener, then
 * calls writeInFiles and waits for the exit. cancel can come from another thread: it sets
 * cancelling and destroys the current process, so inExecute returns after writeInFiles without
 * waiting and without endConvert. Files given to addFile are collected in inputFiles.
 */
package jp.quadevex.akjrcp.ffmpeg;

import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.ProcessPrinter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InputStreamFFMpegExecuter {

	public static Log log = LogFactory.getLog(InputStreamFFMpegExecuter.class);
	
	/**
	 * Starts as a default instance and can be swapped through setFfmpegPreference; it supplies
	 * both the guess size and the command line.
	 */
	private FFMpegPreference ffmpegPreference = new FFMpegPreference();
	/**
	 * Shared between inExecute and cancel; null when no conversion has started or one has ended
	 * normally.
	 */
	private Process process;
	/**
	 * Set under the object lock but read without it in inExecute; no shown code sets it back to
	 * false, so once it is true, any later run returns right after writeInFiles.
	 */
	private boolean cancelling;
	private DirectryBasedExecuterListener executeListener;
	private List inputFiles = new ArrayList();
	private File outputFile;

	public InputStreamFFMpegExecuter() {
	}

	public int getGuessSize(){
		return ffmpegPreference.getGuessSize();
	}
	public void cancel(){
		log.info("called cancel");
		synchronized (this) {
			System.out.println("cancell:" + System.currentTimeMillis());
			cancelling = true;
		}
		if(process != null){
			process.destroy();
			log.info("maybe destroyed:" + process);
		}
	}
	
	/**
	 * Only picks a name and creates nothing: for movie.mp4 and "bak" it tries movie.mp4.bak, then
	 * movie.mp4.(1).bak, movie.mp4.(2).bak and so on, and returns the first that does not exist.
	 */
	public static File makeBackupFile(File file,String addextension){
		int count = 1;
		File bkfile = new File(file.getParentFile(),file.getName() + "." + addextension);
		while(bkfile.exists()){
			bkfile = new File(file.getParentFile(),file.getName() +  "." + "(" + count + ")." + addextension);
			count ++;
		}
		return bkfile;
	}

	// runs ffmpeg reading its input from stdin ("-") and writing to outputFile
	private void inExecute() {
		File tmpOutput = outputFile;
		// With no output file it returns before any listener callback.
		if(tmpOutput == null){
			return;
		}
		// A process left from an earlier run is destroyed before a new one starts.
		if(process != null)
			process.destroy();
		process = null;
		try {
			if(ffmpegPreference.isTwoPassEncode()){
				// This RuntimeException is outside the IOException catch, so it reaches the caller
				// and the listener never gets faildConvert.
				throw new RuntimeException("2pass not supported");
			}
			String [] commands = ffmpegPreference.toCommand("-", null, tmpOutput.getAbsolutePath());
			if(commands == null){
				log.warn("null command");
				return;
			}
			if(executeListener != null){
				// The listener gets null because the input is a stream, not a file.
				executeListener.startConvert(null);
			}
			Runtime runtime = Runtime.getRuntime();
			ProcessPrinter printer = new ErrorCatchProcessPrinter();
			try {
				// The quoted command line goes through the same printer, so the listener's
				// printProcess shows it first.
				printer.printOutput(toDebugArray(commands));
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			log.info("start process:" + process + "," + ArrayUtils.toString(commands));
			process = runtime.exec(commands);
			System.out.println("process:" + System.currentTimeMillis() + "," + cancelling);
			ProcessMonitor monitor = new ProcessMonitor(process,printer);
			monitor.startMonitor();

			writeInFiles(process);
			
			try {
				// A cancel seen here skips waitFor and endConvert and leaves the process field
				// set.
				if(cancelling){
					log.info("finally cancel ");
					return;
				}
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			// An IOException from exec or from the printer ends the run: the process is destroyed
			// and the listener gets the message.
			e1.printStackTrace();
			if(process != null){
				process.destroy();
			}
			if(executeListener != null){
				executeListener.faildConvert(null,e1.getMessage());
			}
			return;
		}
		if(executeListener != null){
			// Also reached when waitFor was interrupted, so endConvert does not prove that ffmpeg
			// exited.
			executeListener.endConvert(null);
		}
		process = null;
	}

	/**
	 * Listener that ignores every event except a failure, which it prints, and that always refuses
	 * to overwrite.
	 */
	public class TestMonitor implements DirectryBasedExecuterListener{

		public void beforeConvert() {
		}

		public void afterConvert() {
		}

		public void startConvert(File file) {
		}

		public void endConvert(File file) {
		}

		public void faildConvert(File file,String messge) {
			System.out.println("faild:" + file);
		}

		public void printProcess(String line) {
		}

		public boolean askOverwrite(File output) {
			return false;
		}
		
	}

	/**
	 * For {"ffmpeg","-i","a b"} it returns "\"ffmpeg\" \"-i\" \"a b\" " followed by a newline.
	 */
	public static String toDebugArray(String [] array){
		String v = "";
		for (int i = 0; i < array.length; i++) {
			v = v + "\"" +array[i] + "\"" + " ";
		}
		return v + "\n";
	}

	/**
	 * As an inner class it reads executeListener again for each line, so a listener changed
	 * mid-run gets the later lines.
	 */
	public class ErrorCatchProcessPrinter implements ProcessPrinter {
		public void printOutput(String output) throws IOException {
			print(output);
		}

		public void printError(String error) throws IOException {
			print(error);
		}

		private void print(String line) throws IOException {
			if (executeListener != null)
				executeListener.printProcess(line);
			log.debug(line);
			// The line is forwarded and logged before this check, so the listener still sees the
			// codec message that triggers the exception.
			if(line.indexOf("Unsupported video codec") != -1){
				throw new IOException("Unsupported video codec");
			}
		}
	}
	
	public DirectryBasedExecuterListener getExecuteListener() {
		return executeListener;
	}

	public void setExecuteListener(DirectryBasedExecuterListener executeListener) {
		this.executeListener = executeListener;
	}

	public FFMpegPreference getFfmpegPreference() {
		return ffmpegPreference;
	}

	public void setFfmpegPreference(FFMpegPreference ffmpegPreference) {
		this.ffmpegPreference = ffmpegPreference;
	}



	public void addFile(File file) {
		inputFiles.add(file);
	}

	public void writeInFiles(Process process2) {
	}

}
