/*
 * Runs ffmpeg on its own thread to write one scaled JPEG per second of the preference's video.
 * Afterwards it tells the attached image checker that no more files will come. setImageChecker has
 * to be called before the thread starts for the checker to be told.
 */
package jp.quadevex.akjrcp.videotools.subtitlemaker;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.ffmpeg.FFMpegCommandUtil;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.SimpleCommandExecuter;

/**
 * Writes one thumbnail a second of the video with ffmpeg.
 */
public class VideoThumbsCreater extends Thread {
	private ThumbnailPreference preference;
	private SimpleImageChecker imageChecker;
	private SimpleCommandExecuter executer;

	public VideoThumbsCreater(ThumbnailPreference preference) {
		this.preference = preference;
	}

	public static String[] toCommand(String ffmpeg, ThumbnailPreference preference) {
		// ffmpeg replaces %5d with each output image's number.
		String output = new File(preference.getBaseDir(), preference.getBaseName() + "%5d."
				+ preference.getExtension()).getAbsolutePath();
		// today's "-r 1" picks the frame of a second about a second early; fps=1:round=up the frame at it
		return FFMpegCommandUtil.makeJpegOutputFileCommand(ffmpeg, preference.getVideoPath(), output,
				new String[] { "-vf", "fps=1:round=up", "-s", preference.getWidth() + "x" + preference.getHeight() });
	}

	public void run() {
		String ffmpeg = FFMpegUI.getFFmpegOrPureFFMpeg();
		// Without an ffmpeg path nothing is written, but the checker below is still told, so it
		// stops waiting.
		if (ffmpeg != null) {
			executer = new SimpleCommandExecuter(toCommand(ffmpeg, preference));
			executer.setPrinter(Akj_betasPlugin.getDefault().getProcessPrinter());
			executer.execute();
		}
		// Set whether or not ffmpeg succeeded; otherwise the checker would keep polling for files
		// that never arrive.
		if (imageChecker != null) {
			imageChecker.setDone(true);
		}
	}

	public SimpleCommandExecuter getExecuter() {
		return executer;
	}

	public void setImageChecker(SimpleImageChecker imageChecker) {
		this.imageChecker = imageChecker;
	}
}
