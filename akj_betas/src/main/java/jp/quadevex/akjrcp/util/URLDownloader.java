/*
 * Downloads a URL to a file in one of two ways. For YouTube video URLs it launches youtube-dl as
 * an outside process; for any other URL it streams the URL into the file. The running process and
 * the open stream are kept in fields so cancel can stop either one.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves a URL to a file: YouTube video pages through youtube-dl, others by HTTP GET.
 */
public class URLDownloader {
	public static Log log = LogFactory.getLog(URLDownloader.class);
	private String pythonPath;
	private String youtubeDLPath;
	private Process process;
	private InputStream input;
	private boolean cancel;

	public void setPythonPath(String pythonPath) {
		this.pythonPath = pythonPath;
	}

	public void setYoutubeDLPath(String youtubeDLPath) {
		this.youtubeDLPath = youtubeDLPath;
	}

	public void download(URL url, File file) throws IOException {
		if (YoutubeUtils.isYoutubeVideoURL(url.toString())) {
			List<String> list = new ArrayList<String>();
			// The interpreter is prepended only when it is set and non-empty; otherwise youtube-dl
			// is run directly.
			if (pythonPath != null && pythonPath.length() > 0) {
				list.add(pythonPath);
			}
			list.add(youtubeDLPath);
			list.add("-o");
			list.add(file.getAbsolutePath());
			list.add(YoutubeUtils.toWWWUrl(url.toString()));
			String[] command = list.toArray(new String[list.size()]);
			log.info(jp.quadevex.akjrcp.ffmpeg.FFMpegUtils.toPrintCommand(command));
			process = Runtime.getRuntime().exec(command);
			new ProcessMonitor(process, null).startMonitor();
			try {
				int ret = process.waitFor();
				// A non-zero exit counts as a failure unless cancel was called, since cancel
				// destroys the process.
				if (ret != 0 && !cancel) {
					throw new IOException("youtube-dl faild:" + ret + "," + url);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		} else {
			input = url.openStream();
			try {
				// An existing file at the target is replaced.
				Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				input.close();
			}
		}
	}

	public void cancel() throws IOException {
		// The flag is set first so the exit code of the destroyed process is not reported as a
		// failure.
		cancel = true;
		if (process != null) {
			process.destroy();
		}
		if (input != null) {
			input.close();
		}
	}
}
