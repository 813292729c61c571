/*
 * Runs the youtube-dl command line, optionally through a Python interpreter, for each URL in turn
 * and reports to a URLBasedExecuterListener. execute(URL[]) brackets the batch with beforeConvert
 * and afterConvert and waits waitsecond between URLs. For each URL, toCommand builds the argument
 * list and picks currentOutputFile, in some cases running youtube-dl once before to get a title.
 * inExecute then starts the process, feeds its output to the listener through ProcessMonitor and
 * ErrorCatchProcessPrinter, and reports endConvert or faildConvert from the exit value. cancel may
 * come from another thread: it sets cancelling, stops the running process and deletes
 * currentOutputFile. The class itself never resets cancelling.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.ui.URLBasedExecuterListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class YoutubeDLExecuter {
	public static Log log = LogFactory.getLog(YoutubeDLExecuter.class);
	private URLBasedExecuterListener executeListener;
	private String exportDir;
	private File exportFile;
	private Process process;
	/**
	 * Set by cancel and checked before each URL, before the command is built, and again after the
	 * process has started.
	 */
	private boolean cancelling;
	/**
	 * Set by toCommand to the file the current download writes, so cancel can delete a partial
	 * file.
	 */
	private File currentOutputFile;
	private boolean renameFile;
	private boolean insertMeta;
	private String youtubeDLPath;
	private String pythonPath;
	/**
	 * Pause between URLs in milliseconds: 15000, that is 15 seconds.
	 */
	private int waitsecond = 1000 * 15;
	/**
	 * Captures the number before the '%', e.g. "[download]  45.7% of 1.00MiB" captures "45.7".
	 */
	private static Pattern progressPattern = Pattern
			.compile("^\\[download\\]\\s+([\\d.]+)%.*");
	/**
	 * Exit value of the last process that ran to the end; inExecute reads it to choose endConvert
	 * or faildConvert.
	 */
	private int result;
	/**
	 * youtube-dl format number; a value of 0 or less adds no -f option unless bestQuarity is set.
	 */
	private int format;
	private boolean bestQuarity;
	private String user;
	private String password;

	public boolean isCancelling() {
		return cancelling;
	}

	public void setCancelling(boolean cancelling) {
		this.cancelling = cancelling;
	}

	public boolean isRenameFile() {
		return renameFile;
	}

	public void setRenameFile(boolean renameFile) {
		this.renameFile = renameFile;
	}

	public String getYoutubeDLPath() {
		return youtubeDLPath;
	}

	public void setYoutubeDLPath(String youtubeDLPath) {
		this.youtubeDLPath = youtubeDLPath;
	}

	/**
	 * Sleeps only between URLs, not after the last one; an interrupted sleep is printed and the
	 * loop goes on.
	 */
	public void execute(URL[] urls) {
		if (executeListener != null) {
			executeListener.beforeConvert();
		}
		for (int i = 0; i < urls.length; i++) {
			execute(urls[i]);
			if (i != urls.length - 1) {
				try {
					Thread.sleep(waitsecond);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (executeListener != null) {
			executeListener.afterConvert();
		}

	}

	/**
	 * urlごとに
	 * 
	 * @param url
	 */
	private void execute(URL url) {
		if (cancelling) {
			log.info("cancel " + url);
			return;
		}
		inExecute(url);
	}

	/**
	 * When the process is destroyed, its waitFor in inExecute returns and the usual exit-value
	 * handling runs; deleting currentOutputFile removes what was written so far.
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
		if (currentOutputFile != null) {
			currentOutputFile.delete();
		}
	}

	/**
	 * Builds: [python] youtube-dl [-u user -p password] [-f best|format] -o output url. Returns null
	 * when no id can be taken from the URL. Sets currentOutputFile as a side effect.
	 */
	public String[] toCommand(URL url) {
		List<String> list = new ArrayList<String>();
		if (pythonPath != null) {
			list.add(pythonPath);
		}
		list.add(youtubeDLPath);
		String key = YoutubeUtils.getId(url);
		if (key == null) {
			log.info("key is null:" + url);
			return null;
		}
		// A null exportDir is only logged; new File(null, name) then gives a name relative to the
		// working directory.
		if (exportDir == null) {
			log.info("export dir=null:" + url);
		}
		// Credentials are added only when both the user and the password are set.
		if (user != null && password != null) {
			list.add("-u");
			list.add(user);
			list.add("-p");
			list.add(password);
		}
		// bestQuarity takes precedence over format.
		if (bestQuarity) {
			list.add("-f");
			list.add("best");
		} else if (format > 0) {
			list.add("-f");
			list.add(String.valueOf(format));
		}
		list.add("-o");
		// Output name priority: the fixed exportFile, then a file named after the title, then one
		// named after the id.
		if (exportFile != null) {
			list.add(exportFile.getAbsolutePath());
			currentOutputFile = exportFile;
		} else if (renameFile) {
			// Runs youtube-dl an extra time and waits for it; without a title, the id is used as
			// the name.
			String title = getTitle(url);
			if (title == null) {
				title = key;
			}
			String path = new File(exportDir, YoutubeUtils.fixFileName(title)
					+ toExtension()).getPath();
			currentOutputFile = new File(path);
			list.add(path);
		} else {
			String path = new File(exportDir, key + toExtension()).getPath();
			currentOutputFile = new File(path);
			list.add(path);
		}
		String wwwUrl = YoutubeUtils.toWWWUrl(url.toString());
		log.info("wwwurl:" + wwwUrl);
		list.add(wwwUrl);

		return list.toArray(new String[list.size()]);
	}

	/**
	 * .mp4 for best and the formats 18/22, .3gp for 17, else .flv
	 */
	public String toExtension() {
		if (bestQuarity || format == 18 || format == 22) {
			return ".mp4";
		}
		return format == 17 ? ".3gp" : ".flv";
	}

	/**
	 * The title youtube-dl reports (-e), or null.
	 */
	public String getTitle(URL url) {
		List<String> list = new ArrayList<String>();
		if (pythonPath != null) {
			list.add(pythonPath);
		}
		list.add(youtubeDLPath);
		list.add("-e");
		list.add(YoutubeUtils.toWWWUrl(url.toString()));
		try {
			Process p = Runtime.getRuntime().exec(list.toArray(new String[list.size()]));
			// Reads standard output to its end before waitFor; output is trimmed, and a nonzero
			// exit or empty output gives null.
			String title = new String(p.getInputStream().readAllBytes(), "UTF-8").trim();
			return p.waitFor() == 0 && title.length() > 0 ? title : null;
		} catch (Exception e) {
			log.warn("title:" + e.getMessage());
			return null;
		}
	}

	/**
	 * Quotes each argument and masks any argument equal to a non-empty password: {"yt","-p","pw"}
	 * with "pw" gives "\"yt\" \"-p\" \"*****\" " plus a newline.
	 */
	public static String toDebugArray(String[] array, String password) {
		String v = "";
		for (int i = 0; i < array.length; i++) {
			if(password != null && !password.equals("")){
				if (array[i].equals(password)) {
					v += "\"*****\" ";
					continue;
				}
			}
			v += "\"" + array[i] + "\"" + " ";
		}
		return v + "\n";
	}

	private void inExecute(URL url) {
		if (cancelling) {
			log.info("cancel " + url);
			return;
		}
		String[] commands;
		ProcessMonitor monitor;
		try {
			commands = toCommand(url);
			if (commands == null) {
				log.warn("null command");
				return;
			}
			if (executeListener != null) {
				executeListener.startConvert(url);
			}

			Runtime runtime = Runtime.getRuntime();
			ProcessPrinter printer = new ErrorCatchProcessPrinter();
			try {
				// The command line, with the password masked, goes to the listener first, so the
				// log shows what was run.
				printer.printOutput(toDebugArray(commands, password));
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			log.info("start process:" + process + "," + toDebugArray(commands, password));
			process = runtime.exec(commands);
			log.info("process:" + System.currentTimeMillis() + ","
					+ cancelling);
			monitor = new ProcessMonitor(process, printer);
			monitor.startMonitor();
			try {
				// A cancel that came before process was assigned found nothing to destroy, so the
				// new process is stopped here; this return skips the listener's end and failure
				// calls.
				if (cancelling) {
					log.info("finally cancel " + url);
					process.destroy();
					return;
				}
				process.waitFor();
				result = process.exitValue();
				// Exit 1 is only logged at info level, but any nonzero value still leads to
				// faildConvert below.
				if (result != 0) {
					if (result == 1) {
						log.info("exit-value:" + result);
					} else {
						printer.printError("[error] " + result + "\n");
						if (result == -1073741819) {
							log.warn("exit-value:" + result + "maybe memory error");
						}else{
							log.warn("exit-value:" + result);
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			if (process != null) {
				process.destroy();
			}
			if (executeListener != null) {
				executeListener.faildConvert(url, e1.getMessage());
			}
			return;
		}
		if (executeListener != null) {
			if (result == 0) {
				executeListener.endConvert(url);
			} else {
				executeListener.faildConvert(url, result + "");
			}
		}
		// Cleared so a later cancel does not destroy a process that has already ended.
		process = null;
	}

	/**
	 * Listener for the directory-based interface that does nothing, except that faildConvert logs
	 * the file; askOverwrite always answers false.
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

	public URLBasedExecuterListener getExecuteListener() {
		return executeListener;
	}

	public void setExecuteListener(URLBasedExecuterListener executeListener) {
		this.executeListener = executeListener;
	}

	public String getExportDir() {
		return exportDir;
	}

	public void setExportDir(String exportDir) {
		this.exportDir = exportDir;
	}

	/**
	 * Sends standard output and error alike to the executer's current listener as printProcess
	 * lines and to the debug log.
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
		}
	}

	public File getCurrentOutputFile() {
		return currentOutputFile;
	}

	public void setCurrentOutputFile(File currentOutputFile) {
		this.currentOutputFile = currentOutputFile;
	}

	public String getPythonPath() {
		return pythonPath;
	}

	public void setPythonPath(String pythonPath) {
		this.pythonPath = pythonPath;
	}

	/**
	 * Trims first, since the pattern's '.' does not match line terminators.
	 */
	public static boolean isProgressLine(String line) {
		return progressPattern.matcher(line.trim()).matches();
	}

	public static int getProgressPersent(String line) {
		// Trimmed because '.' does not match line terminators. The fraction is truncated: 45.7 gives 45.
		Matcher matcher = progressPattern.matcher(line.trim());
		if (matcher.matches()) {
			int value = (int) Double.parseDouble(matcher.group(1));
			return value;
		}
		// Also returns 0 for lines that do not match, so this result cannot be told from an actual
		// 0%.
		log.info("not mutch");
		return 0;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public File getExportFile() {
		return exportFile;
	}

	public void setExportFile(File exportFile) {
		this.exportFile = exportFile;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void setBestQuarity(boolean bestQuarity) {
		this.bestQuarity = bestQuarity;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
