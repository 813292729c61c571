/*
 * Static helpers for preparing ffmpeg runs. They check that an ffmpeg executable path looks usable
 * and build a one-line AviSynth script that wraps a file in DirectShowSource. They decide from the
 * file extension whether a file should go through AviSynth, and test AviSynth support by running
 * ffmpeg on a temporary script and scanning its output. They also recognise the progress lines in
 * ffmpeg output.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

public final class FFMpegUtils {

	/**
	 * Passes only a non-empty path ending exactly in ffmpeg.exe (case-sensitive) that exists on
	 * disk.
	 */
	public static boolean isFFMpegAvailable(String ffmpegPath) {
		if (ffmpegPath == null || ffmpegPath.equals("")) {
			return false;
		}
		if (!ffmpegPath.endsWith("ffmpeg.exe")) {
			return false;
		}
		if (!(new File(ffmpegPath)).exists()) {
			return false;
		}
		return true;
	}

	public static String toAVSScript(String fullpath) {
		StringBuffer sb = new StringBuffer();
		sb.append("DirectShowSource(\"");
		sb.append(fullpath);
		sb.append("\")");
		return sb.toString();
	}

	/**
	 * Suffix match is case-sensitive, so "clip.mpg" returns false but "clip.MPG" returns true.
	 */
	public static boolean shouldUseAvisynth(File file) {
		String[] notsupport = new String[] { "flv", "mpg", "mp3" };
		for (int i = 0; i < notsupport.length; i++) {
			if (file.getName().endsWith("." + notsupport[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * check avisyth filters and ffmpeg
	 * 
	 * @param ffmpeg
	 * @return
	 */
	public static boolean isAvisynthAvailable(File ffmpeg) {
		File f = null;
		try {
			// Writes a BlankClip script and runs ffmpeg -i on it; support is assumed only if the
			// captured output mentions "Video: rawvideo".
			f = File.createTempFile("avisynth", ".avs");
			FileWriter fw = new FileWriter(f);
			fw.write("BlankClip()");
			fw.close();

			Runtime r = Runtime.getRuntime();
			String[] command = new String[] { ffmpeg.getAbsolutePath(), "-i",
					f.getAbsolutePath() };
			Process p = r.exec(command);

			SimpleProcessPrinter printer = new SimpleProcessPrinter();
			ProcessMonitor monitor = new ProcessMonitor(p, printer);
			monitor.startMonitor();
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Deleted only after the process has exited.
			f.delete();
			String s = printer.getLog();
			if (s.indexOf("Video: rawvideo") == -1) {
				return false;
			}
			return true;
		} catch (IOException e) {
			if (f != null) {
				f.delete();
			}
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Progress lines begin with "size=" or "frame="; a null line throws NullPointerException.
	 */
	public static boolean isProgressString(String line) {
		if (line.startsWith("size=") || line.startsWith("frame=")) {
			return true;
		}
		return false;
	}

}
