/*
 * Static helpers around an external ffmpeg executable: checking that it exists, probing what a
 * build supports, writing AviSynth script text, reading progress lines from ffmpeg output, and
 * turning commands, times and byte counts into display strings. The two probes share one pattern.
 * They start ffmpeg with Runtime.exec, attach a ProcessMonitor that feeds a SimpleProcessPrinter,
 * wait for the process to exit, and then search the printer's collected log for a marker string.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

public final class FFMpegUtils {

	/**
	 * Any existing file counts; null or empty returns false.
	 */
	public static boolean isFFMpegAvailable(String path) {
		if (path != null && !path.equals("") && new File(path).isFile()) {
			return true;
		}
		return false;
	}

	// ffmpeg.exeの世代を取得する。
	// -formatsの結果からlibfaacやlibmp3lameが組み込まれているかを取得している
	public static int getFFMpegGeneration(String path) {
		// Starts at 1 and becomes 2 as soon as any output line contains any of the four library
		// names. An exception from starting the process leaves 1.
		int ret=1;
	    Runtime runtime = Runtime.getRuntime();
	    String[] command = new String[]{path,"-formats"};
	    try {
			Process process = runtime.exec(command);
		    SimpleProcessPrinter printer = new SimpleProcessPrinter();
		    ProcessMonitor monitor = new ProcessMonitor(process,printer);
		    monitor.startMonitor();
		    try {
				// The log is read only after ffmpeg has exited, so it holds the whole run's
				// output.
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String formats = printer.getLog();
			String[] lines = formats.split("\n");
			
			String[] checks = new String[] {
				"libfaac"
				,"libmp3lame"
				,"libxvid"
				,"libx264"
			};
			for (int j = 0; j < lines.length;j++) {
				for (int i =0 ; i < checks.length;i++) {
					// the banner lists them as --enable-libmp3lame etc.
					if (lines[j].indexOf(checks[i]) != -1) {
						ret = 2;
						return ret;
					}
				}
			}
			
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return ret;
	}

	/**
	 * ファイル名からavs形式のvideo sourceを作る 下記のように動作
	 * DirectShowSource(file)
	 */
	public static String toAVSScript(String path) {
		// The path goes in verbatim between the quotes, so C:\a.flv gives
		// DirectShowSource("C:\a.flv").
		return new StringBuilder()
				.append("DirectShowSource(\"").append(path).append("\")")
				.toString();
	}

	/**
	 * avisynth経由で扱うべきファイルかどうか。flv, mpg, mp3の場合はfalseを返す
	 */
	public static boolean shouldUseAvisynth(File file) {
		// avisynth経由では扱わない形式
		String[] notsupport = new String[] {
		"flv"// $NON-NLS-1$
				, "mpg"// $NON-NLS-1$
				, "mp3"// $NON-NLS-1$
		};
		for (int i = 0; i < notsupport.length; i++) {
			// The suffix match is case-sensitive, so "clip.FLV" still returns true.
			if (file.getName().endsWith("." + notsupport[i])) { //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes a one-line BlankClip() script to a temporary .avs file and runs ffmpeg -i on it.
	 * Returns true only if the output names a raw video stream. An IOException gives false.
	 */
	public static boolean isAvisynthAvailable(File ffmpeg) {
		File tmp = null;
		try {
			tmp = File.createTempFile("avisynth", ".avs"); //$NON-NLS-1$ //$NON-NLS-2$
			FileWriter writer = new FileWriter(tmp);
			writer.write("BlankClip()"); //$NON-NLS-1$
			writer.close();

			// avsファイルを読込して詳細情報を取得しようとする
			Runtime runtime = Runtime.getRuntime();

			Process p = runtime.exec(new String[] {
					ffmpeg.getAbsolutePath()
					, "-i" //$NON-NLS-1$
							, tmp.getAbsolutePath()
			});

			SimpleProcessPrinter ffmpegMonitor = new SimpleProcessPrinter();
			ProcessMonitor monitor = new ProcessMonitor(p, ffmpegMonitor);
			monitor.startMonitor();
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The temporary script is deleted once ffmpeg has exited and before the log is
			// examined.
			tmp.delete();
			String log = ffmpegMonitor.getLog();
			// ログにVideo: rawvideoがある場合はavisynth使えるっぽい
			if (log.indexOf("Video: rawvideo") == -1) { //$NON-NLS-1$
				return false;
			} else {
				return true;
			}
		} catch (IOException e) {
			tmp.delete();
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean isProgressString(String line) {
		// Only a prefix test, so a line with leading whitespace does not count as progress.
		if (line.startsWith("size=") || line.startsWith("frame=")) {
			return true;
		} else {
			return false;
		}
	}

	public static int getProgressFrame(String line) {
		int r = 0;
		int s = line.indexOf("frame=");
		// The regex then needs digits after optional whitespace, so "frame=N/A" gives 0.
		if (s != -1) {
			// "frame=  120 fps=..." gives 120
			Matcher m = Pattern.compile("frame=\\s*(\\d+)").matcher(line);
			if (m.find()) {
				r = Integer.parseInt(m.group(1));
			}
		}
		return r;
	}

	/**
	 * "size=     256kB time=..." gives 256; "size=N/A ..." gives 0
	 */
	public static int getProgressSize(String line) {
		Matcher m = Pattern.compile("size=\\s*(\\d+)k").matcher(line);
		// The k must follow the digits directly, so "size= 12MB" gives 0.
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	/**
	 * {"ffmpeg","-i","a b.avi"} gives "ffmpeg -i \"a b.avi\""
	 */
	public static String toPrintCommand(String[] command) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < command.length; i++) {
			if (i > 0) {
				b.append(' ');
			}
			// Only arguments containing a space, or empty arguments, are wrapped in quotes. The
			// result is meant for display.
			b.append(command[i].indexOf(' ') != -1 || command[i].equals("") ? "\"" + command[i] + "\"" : command[i]);
		}
		return b.toString();
	}

	/**
	 * "320x240" gives {320,240}; null if it is not WxH
	 */
	public static int[] sizeToWidthHeight(String size) {
		// Null is treated as an empty string and gives null. Surrounding whitespace is allowed.
		// Digit runs too large for an int make parseInt throw.
		Matcher m = Pattern.compile("^\\s*(\\d+)x(\\d+)\\s*$").matcher(size == null ? "" : size);
		if (!m.matches()) {
			return null;
		}
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
	}

	/**
	 * "00:01:02.50" gives 62.5
	 */
	public static double timeToDouble(String time) {
		String[] hms = time.trim().split(":");
		double r = 0;
		for (int i = 0; i < hms.length; i++) {
			// Each field multiplies the running total by 60. For "00:01:02.50": 0, then 0*60+1=1,
			// then 1*60+2.5=62.5. "1:00" gives 60.
			r = r * 60 + Double.parseDouble(hms[i]);
		}
		return r;
	}

	/**
	 * 3723000 ms gives "01:02:03"
	 */
	public static String toTimeLabel(long millisecond) {
		long s = millisecond / 1000;
		// Hours do not wrap at 24, so 90000000 ms gives "25:00:00".
		return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	/**
	 * 3723004 ms gives "01:02:03,0004"
	 */
	public static String toMillisecondLabel(long millisecond) {
		return toTimeLabel(millisecond) + String.format(",%04d", millisecond % 1000);
	}

	/**
	 * 1536 gives "1.5KB"
	 */
	public static String toLabeledByte(long size) {
		String[] units = { "B", "KB", "MB", "GB" };
		double v = size;
		int u = 0;
		// Divides until the value is below 1024 or the unit is GB. 1536 gives 1.5 KB, while 512
		// prints as "512B". %.1f uses the default locale's decimal separator.
		while (v >= 1024 && u < units.length - 1) {
			v /= 1024;
			u++;
		}
		return u == 0 ? size + units[0] : String.format("%.1f%s", v, units[u]);
	}

	/**
	 * the file extension a raw stream of the codec is written to, or null if unknown
	 */
	public static String audioCodecToExtension(String codec) {
		String[][] map = { { "mp3", "mp3" }, { "libmp3lame", "mp3" }, { "pcm_s16le", "wav" },
				{ "aac", "aac" }, { "libfaac", "aac" }, { "ac3", "ac3" }, { "mp2", "mp2" } };
		for (int i = 0; i < map.length; i++) {
			// The match is exact and case-sensitive. A null codec finds no entry and returns null.
			if (map[i][0].equals(codec)) {
				return map[i][1];
			}
		}
		return null;
	}
}
