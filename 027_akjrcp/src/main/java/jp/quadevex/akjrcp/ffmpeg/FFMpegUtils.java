package jp.quadevex.akjrcp.ffmpeg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

public final class FFMpegUtils {

	/**
	 * Only a path ending in "ffmpeg.exe" that exists on disk counts; null or empty returns false,
	 * and a name with another case or suffix is rejected.
	 */
	public static boolean isFFMpegAvailable(String path) {
		if (path != null && !path.equals("") && path.endsWith("ffmpeg.exe") && new File(path).exists()) {
			return true;
		}
		return false;
	}

	// ffmpeg.exeの世代を取得する。
	// -formatsの結果からlibfaacやlibmp3lameが組み込まれているかを取得している
	public static int getFFMpegGeneration(String path) {
		// Generation 1 is the default and is also returned when the process cannot be started or
		// the output has none of the checked names.
		int ret=1;
	    Runtime runtime = Runtime.getRuntime();
	    String[] command = new String[]{path,"-formats"};
	    try {
			Process process = runtime.exec(command);
		    SimpleProcessPrinter printer = new SimpleProcessPrinter();
		    ProcessMonitor monitor = new ProcessMonitor(process,printer);
		    monitor.startMonitor();
		    try {
				// The whole output must be captured before it is scanned, so this waits for the
				// process to exit.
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
					// A line only needs to end with one of these library names; the first match
					// returns 2 at once.
					if (lines[j].endsWith(checks[i])) {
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
			// Matching is on the name suffix and is case sensitive, so ".FLV" still returns true.
			if (file.getName().endsWith("." + notsupport[i])) { //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	public static boolean isAvisynthAvailable(File ffmpeg) {
		File tmp = null;
		try {
			// A one-line script with BlankClip() is written to a temporary file so ffmpeg has
			// something to read through avisynth.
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

			// The temporary file is deleted before the log is checked; the result comes only from
			// the captured output.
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
		// A line counts as progress only when it starts with "size=" or "frame=".
		if (line.startsWith("size=") || line.startsWith("frame=")) {
			return true;
		} else {
			return false;
		}
	}

	public static int getProgressFrame(String line) {
		int r = 0;
		int s = line.indexOf("frame=");
		if (s != -1) {
			// The number is read from just after the label up to the next "k", with spaces
			// removed. Example: "size=   1024kB" gives 1024. If no "k" follows, 0 is returned.
			int end = line.indexOf("k", s + 5);
			if (end != -1) {
				String tmp = line.substring(s + 5, end);
				r = Integer.parseInt(tmp.replaceAll(" ", ""));
			}
		}
		return r;
	}

	public static int getProgressSize(String line) {
		int r = 0;
		int s = line.indexOf("size=");
		if (s != -1) {
			int end = line.indexOf("k", s + 5);
			if (end != -1) {
				String tmp = line.substring(s + 5, end);
				r = Integer.parseInt(tmp.replaceAll(" ", ""));
			}
		}
		return r;
	}
}
