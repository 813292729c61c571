/*
 * Static, stateless helpers around an external ffmpeg executable. They check that the executable
 * exists and decide whether a file should be fed through an AviSynth script. They also probe
 * AviSynth support by running ffmpeg on a generated script and read progress figures from ffmpeg's
 * output lines.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

public final class FFMpegUtils {
	/**
	 * True only for a non-empty path that ends exactly in ffmpeg.exe (case-sensitive) and exists
	 * on disk.
	 */
	public static boolean isFFMpegAvailable(String ffmpegPath) {
		if (ffmpegPath != null && !ffmpegPath.equals("")
				&& ffmpegPath.endsWith("ffmpeg.exe") && (new File(ffmpegPath)).exists()) {
			return true;
		}
		return false;
	}

	public static String toAVSScript(String path){
		return "DirectShowSource(\"" + path + "\")";
	}

	/**
	 * False for names ending in .flv, .mpg or .mp3 (case-sensitive), true for every other name.
	 */
	public static boolean shouldUseAvisynth(File file){
		String[] notsupport = {"flv","mpg","mp3"};
		for ( int i = 0 ; i < notsupport.length ; i ++){
			if ( file.getName().endsWith("." + notsupport[i]) ){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Writes a one-line BlankClip() script to a temp .avs file, runs ffmpeg -i on it and waits for
	 * it to finish. Support is assumed only when the log gathered through the monitor contains
	 * "Video: rawvideo". The temp file is deleted on the normal path and on the IOException path.
	 */
	public static boolean isAvisynthAvailable(File ffmpeg) {
		//BlankClip()
		File tmp = null;
		try {
			tmp = File.createTempFile("avisynth",".avs");
			FileWriter writer = new FileWriter(tmp);
			writer.write("BlankClip()");
			writer.close();
			
			Runtime runtime = Runtime.getRuntime();
			Process p = runtime.exec(new String[]{ffmpeg.getAbsolutePath(),"-i",tmp.getAbsolutePath()});
			SimpleProcessPrinter ffmpegMonitor = new SimpleProcessPrinter();
			ProcessMonitor monitor = new ProcessMonitor(p, ffmpegMonitor);
			monitor.startMonitor();
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			tmp.delete();
			String log = ffmpegMonitor.getLog();
			if ( log.indexOf("Video: rawvideo") == -1 ){
				return false;
			}
			return true;
		} catch (IOException e) {
			// temp file creation or ffmpeg launch failed
			if ( tmp != null ){
				tmp.delete();
			}
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isProgressString(String line){
		if ( line.startsWith("size=") || line.startsWith("frame=")){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * Parses the text between "size=" and the next "k" with spaces removed, so "size=    2048kB"
	 * gives 2048. Returns 0 when either marker is missing.
	 */
	public static int getProgressSize(String line){
		int r = 0;
		int s = line.indexOf("size=");
		if ( s != -1 ){
			int end = line.indexOf("k",s+5);
			if ( end != -1 ){
				String tmp = line.substring(s+5,end);
				r = Integer.parseInt(tmp.replaceAll(" ",""));
			}
		}
		return r;
	}

}
