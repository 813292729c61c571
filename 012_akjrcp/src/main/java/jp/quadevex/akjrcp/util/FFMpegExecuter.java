package jp.quadevex.akjrcp.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds and runs an ffmpeg command line. Zero numeric settings and a null videoSize are left out,
 * so ffmpeg uses its own defaults. input and output must be set before toCommands.
 */
public class FFMpegExecuter {
	private String ffmpegPath;

	private File input;

	private File output;

	private ProcessPrinter printer;

	private int videoBitrate;

	private int audioBitrate;

	private int audioSampleRate;

	private int audioChannel;

	private double videoRate;

	private String videoSize;

	/**
	 * Stored only; toCommands never reads it.
	 */
	private boolean useAvisynth;

	public boolean isUseAvisynth() {
		return useAvisynth;
	}

	public void setUseAvisynth(boolean useAvisynth) {
		this.useAvisynth = useAvisynth;
	}

	public FFMpegExecuter(String ffmpegPath, ProcessPrinter printer) {
		this.ffmpegPath = ffmpegPath;
		this.printer = printer;
	}

	/**
	 * @throws java.io.IOException
	 *  
	 */
	public void execute() throws IOException {
		Runtime runtime = Runtime.getRuntime();
		String[] commands = toCommands();
		printer.printOutput(toDebugArray(commands));
		// The String[] form of exec passes each path as one argument, so spaces need no shell
		// quoting.
		Process process = runtime.exec(commands);

		ProcessMonitor monitor = new ProcessMonitor(process, printer);
		monitor.startMonitor();
		try {
			// Blocks until ffmpeg exits. If interrupted, it returns while the process may still be
			// running.
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Quotes each element for logging only. {"ffmpeg","-i","a.avi"} becomes "ffmpeg" "-i" "a.avi"
	 * with a trailing space and a newline.
	 */
	public String toDebugArray(String[] array) {
		String v = "";
		for (int i = 0; i < array.length; i++) {
			v = new StringBuffer(String.valueOf(v)).append("\"").append(array[i]).append("\"").append(" ").toString();
		}
		return new StringBuffer(String.valueOf(v)).append("\n").toString();
	}

	public String[] toCommands() {
		ArrayList list = new ArrayList();
		list.add(ffmpegPath);
		// overwrite: else ffmpeg waits on stdin for an answer nobody gives
		list.add("-y");
		list.add("-i");
		list.add(input.getAbsolutePath());
		if (videoBitrate != 0) {
			list.add("-b");
			// Bitrates are given in kbit/s: 768 gives "-b 768k".
			list.add(new StringBuffer().append(videoBitrate).append("k").toString());
		}
		if (videoRate != 0) {
			list.add("-r");
			// The rate is appended as a double, so 29.97 gives "29.97" and 30 gives "30.0".
			list.add(new StringBuffer().append(videoRate).toString());
		}
		if (videoSize != null) {
			list.add("-s");
			list.add(videoSize);
		}
		if (audioSampleRate != 0) {
			list.add("-ar");
			// The sample rate takes no suffix: 44100 gives "-ar 44100".
			list.add(new StringBuffer().append(audioSampleRate).toString());
		}
		if (audioBitrate != 0) {
			list.add("-ab");
			list.add(new StringBuffer().append(audioBitrate).append("k").toString());
		}
		if (audioChannel != 0) {
			list.add("-ac");
			list.add(new StringBuffer().append(audioChannel).toString());
		}

		// The output path must come after all options.
		list.add(output.getAbsolutePath());
		return (String[]) list.toArray(new String[0]);
	}

	/**
	 * @return Returns the audioBitrate.
	 */
	public int getAudioBitrate() {
		return audioBitrate;
	}

	/**
	 * @param audioBitrate
	 *            The audioBitrate to set.
	 */
	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	/**
	 * @return Returns the audioChannel.
	 */
	public int getAudioChannel() {
		return audioChannel;
	}

	/**
	 * @param audioChannel
	 *            The audioChannel to set.
	 */
	public void setAudioChannel(int audioChannel) {
		this.audioChannel = audioChannel;
	}

	/**
	 * @return Returns the audioSampleRate.
	 */
	public int getAudioSampleRate() {
		return audioSampleRate;
	}

	/**
	 * @param audioSampleRate
	 *            The audioSampleRate to set.
	 */
	public void setAudioSampleRate(int audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}

	/**
	 * @return Returns the ffmpegPath.
	 */
	public String getFfmpegPath() {
		return ffmpegPath;
	}

	/**
	 * @param ffmpegPath
	 *            The ffmpegPath to set.
	 */
	public void setFfmpegPath(String ffmpegPath) {
		this.ffmpegPath = ffmpegPath;
	}

	/**
	 * @return Returns the input.
	 */
	public File getInput() {
		return input;
	}

	/**
	 * @param input
	 *            The input to set.
	 */
	public void setInput(File input) {
		this.input = input;
	}

	/**
	 * @return Returns the output.
	 */
	public File getOutput() {
		return output;
	}

	/**
	 * @param output
	 *            The output to set.
	 */
	public void setOutput(File output) {
		this.output = output;
	}

	/**
	 * @return Returns the videoBitrate.
	 */
	public int getVideoBitrate() {
		return videoBitrate;
	}

	/**
	 * @param videoBitrate
	 *            The videoBitrate to set.
	 */
	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	/**
	 * @return Returns the videoRate.
	 */
	public double getVideoRate() {
		return videoRate;
	}

	/**
	 * @param videoRate
	 *            The videoRate to set.
	 */
	public void setVideoRate(double videoRate) {
		this.videoRate = videoRate;
	}

	/**
	 * @return Returns the videoSize.
	 */
	public String getVideoSize() {
		return videoSize;
	}

	/**
	 * @param videoSize
	 *            The videoSize to set.
	 */
	public void setVideoSize(String videoSize) {
		this.videoSize = videoSize;
	}

	/**
	 * videoSize must be "WIDTHxHEIGHT" with a lowercase x, so "320x240" gives 320. With no x,
	 * indexOf returns -1 and substring throws.
	 */
	public int getVideoWidth() {
		if (videoSize != null) {
			int sepa = videoSize.indexOf("x");
			int w = Integer.parseInt(videoSize.substring(0, sepa));
			return w;
		}
		return 0;
	}

	public int getVideoHeight() {
		if (videoSize != null) {
			int sepa = videoSize.indexOf("x");

			// "320x240" gives 240.
			int h = Integer.parseInt(videoSize.substring(sepa + 1));
			return h;
		}
		return 0;
	}

}
