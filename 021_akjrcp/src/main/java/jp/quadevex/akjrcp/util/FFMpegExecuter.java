/*
 * Builds and runs one ffmpeg conversion. Setters fill in the input, the output and optional
 * encoding values, and toCommands turns them into an argument array. execute echoes that array to
 * the ProcessPrinter, launches it, starts a ProcessMonitor on the process and blocks until the
 * process exits. input and output must be set before toCommands or execute, because both are
 * dereferenced without a check.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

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
	 * Blocks the calling thread until the process ends. If the wait is interrupted, the trace is
	 * only printed and execute returns early.
	 */
	public void execute() throws IOException
	{
		Runtime runtime = Runtime.getRuntime();
		String[] commands = toCommands();
		printer.printOutput(toDebugArray(commands));
		Process process  = runtime.exec(commands);
		ProcessMonitor monitor = new ProcessMonitor(process, printer);
		monitor.startMonitor();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Display form only: each element is wrapped in double quotes and followed by a space, and the
	 * string ends with a newline. For example, {"a","b c"} gives "a" "b c" plus a newline. The
	 * array passed to exec is not quoted.
	 */
	public String toDebugArray(String[] array)
	{
		String v = "";
		for (int i = 0; i < array.length; i++) {
			v = v + "\"" +array[i] + "\"" +" ";
		}
		return v + "\n";
	}
	
	/**
	 * The input comes first and the output last. An option whose value is 0 (or null for
	 * videoSize) is left out. For example, videoBitrate 500 and audioChannel 2 give [path, -i, in,
	 * -b, 500, -ac, 2, out].
	 */
	public String[] toCommands()
	{
		ArrayList list = new ArrayList();
		list.add(ffmpegPath);
		list.add("-i");
		list.add(input.getAbsolutePath());
		if(videoBitrate != 0){
			list.add("-b");
			list.add(videoBitrate + "");
		}
		if(videoRate != 0){
			list.add("-r");
			// videoRate is a double, so 30 is written as "30.0" and 29.97 as "29.97".
			list.add(videoRate + "");
		}
		if(videoSize != null){
			list.add("-s");
			list.add(videoSize);
		}
		if(audioSampleRate != 0){
			list.add("-ar");
			list.add(audioSampleRate + "");
		}
		if(audioBitrate != 0){
			list.add("-ab");
			list.add(audioBitrate + "");
		}
		if(audioChannel != 0){
			list.add("-ac");
			list.add(audioChannel + "");
		}
		list.add(output.getAbsolutePath());
		return (String[])list.toArray(new String[0]);
	}
	
	public int getAudioBitrate() {
		return audioBitrate;
	}
	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}
	public int getAudioChannel() {
		return audioChannel;
	}
	public void setAudioChannel(int audioChannel) {
		this.audioChannel = audioChannel;
	}
	public int getAudioSampleRate() {
		return audioSampleRate;
	}
	public void setAudioSampleRate(int audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}
	public String getFfmpegPath() {
		return ffmpegPath;
	}
	public void setFfmpegPath(String ffmpegPath) {
		this.ffmpegPath = ffmpegPath;
	}
	public File getInput() {
		return input;
	}
	public void setInput(File input) {
		this.input = input;
	}
	public File getOutput() {
		return output;
	}
	public void setOutput(File output) {
		this.output = output;
	}
	public int getVideoBitrate() {
		return videoBitrate;
	}
	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}
	public double getVideoRate() {
		return videoRate;
	}
	public void setVideoRate(double videoRate) {
		this.videoRate = videoRate;
	}
	public String getVideoSize() {
		return videoSize;
	}
	public void setVideoSize(String videoSize) {
		this.videoSize = videoSize;
	}

	/**
	 * videoSize must have the form "WxH". For example, "320x240" gives 320, and a null size gives
	 * 0.
	 */
	public int getVideoWidth() {
		if(videoSize != null){
			int sepa = videoSize.indexOf("x");
			int w = Integer.parseInt(videoSize.substring(0,sepa));
			return w;
		}
		return 0;
	}
	/**
	 * Takes the part after the 'x', so "320x240" gives 240.
	 */
	public int getVideoHeight() {
		if(videoSize != null){
			int sepa = videoSize.indexOf("x");
			int h = Integer.parseInt(videoSize.substring(sepa+1));
			return h;
		}
		return 0;
	}
}
