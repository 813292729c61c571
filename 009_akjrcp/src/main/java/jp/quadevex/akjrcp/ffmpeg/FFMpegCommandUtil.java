/*
 * Builds ffmpeg command lines as string arrays, with one static method per job. The jobs are
 * piping JPEG frames or raw PCM in through stdin, piping JPEG, PCM or WAV out through stdout,
 * writing JPEG files, copying or resampling audio, and muxing an image sequence or a video with
 * PCM. Each builder puts the ffmpeg path first, then the options and path of each input, then the
 * output options, and ends with the output path or "-" for stdout, because ffmpeg applies options
 * to the next input or output that follows them. Shorter overloads fill in empty option arrays or
 * default codecs and delegate to a fuller version.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.util.ArrayList;
import java.util.List;

/**
 * ffmpeg.exe を呼び出すコマンド列を作成するメソッドを格納したクラス。
 * 
 */
public class FFMpegCommandUtil {

	/**
	 * JPEG画像をパイプ経由入力するための引数列を作成します。その他の入力オプションを追加可能です。
	 * 
	 * @param ffmpeg
	 *            ffmpeg
	 * @param flv
	 *            上書き時true
	 * @param inputOptions
	 *            その他の入力オプション引数
	 * @param others
	 *            出力オプション引数
	 * @return される引数列
	 */
	public static String[] makeInputPipeCommand(final String ffmpeg,
			final boolean flv, final String[] inputOptions,
			final String[] others) {
		// Order matters here. "-f image2pipe -vcodec mjpeg" and inputOptions come before "-i -",
		// so they describe the stdin input, while others follows it and applies to the output.
		// Neither array may be null, because both are iterated directly. With flv true and empty
		// arrays the result is [ffmpeg, -y, -f, image2pipe, -vcodec, mjpeg, -i, -], so the output
		// target must arrive through others.
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		if (flv) {
			list.add("-y");
		}
		list.add("-f");
		list.add("image2pipe");
		list.add("-vcodec");
		list.add("mjpeg");
		for (int i = 0; i < inputOptions.length; i++) {
			list.add(inputOptions[i]);
		}
		list.add("-i");
		list.add("-");
		for (int i = 0; i < others.length; i++) {
			list.add(others[i]);
		}
		return list.toArray(new String[0]);
	}

	/**
	 * JPEG画像をパイプ経由入力するための引数列を作成します。
	 * 
	 * @param ffmpeg
	 *            ffmpeg
	 * @param flv
	 *            上書き時true
	 * @return される引数列
	 */
	public static String[] makeInputPipeCommand(final String ffmpeg,
			final boolean flv) {
		return makeInputPipeCommand(ffmpeg, flv, new String[0], new String[0]);
	}

	/**
	 * PCMデータをパイプ経由出力するための引数列を作成します。
	 * 
	 * @param ffmpeg
	 *            ffmpeg
	 * @param input
	 *            入力ファイル
	 * @param rate
	 *            周波数
	 * @param channel
	 *            オーディオチャネル数
	 * @return される引数列
	 */
	public static String[] makePCMOutputPipeCommand(final String ffmpeg,
			final String input, final int rate, final int channel) {
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		list.add("-i");
		list.add(input);
		list.add("-f");
		list.add("s16le");
		list.add("-ar");
		// The output is headerless s16le sent to stdout. Rate and channel are output options, so
		// rate 44100 and channel 2 give "-ar 44100 -ac 2" and ffmpeg converts the input to match.
		// The consumer must already know these values to read the samples.
		list.add(new StringBuilder().append(rate).toString());
		list.add("-ac");
		list.add(new StringBuilder().append(channel).toString());
		list.add("-");
		return list.toArray(new String[0]);

	}

	/**
	 * The quality scale is pinned to 1, with min and max also 1. The NOAUDIO variant adds "-an".
	 */
	public static final String[] MJPEG_HIGHQUALITY_EXPORT = new String[] { "-vcodec", "mjpeg", "-qscale", "1", "-qmin", "1",
			"-qmax", "1" };

	public static final String[] MJPEG_HIGHQUALITY_EXPORT_NOAUDIO = new String[] { "-vcodec", "mjpeg", "-qscale", "1", "-qmin", "1",
		"-qmax", "1", "-an" };

	/**
	 * JPEG画像をパイプ経由出力するための引数列を作成します。 ただし、最高品質のJpegをmjpegコーデックで出力するため引数を出力オプションに付加します。
	 * 入力元ファイルはビデオと音声ストリームをもっている必要はありません。
	 * 
	 * @param ffmpeg
	 *            ffmpeg
	 * @param input
	 *            入力ファイル
	 * 
	 * @param options
	 *            出力オプション
	 * @return される引数列
	 */
	public static String[] makeJpegOutputPipeCommand(final String ffmpeg,
			final String input, String [] options) {
		// The same quality flags and "-an" are written inline rather than taken from
		// MJPEG_HIGHQUALITY_EXPORT_NOAUDIO, so editing one does not change the other. Caller
		// options go after these flags and before the final "-". Unlike makeJpegOutputFileCommand,
		// options must not be null here.
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		list.add("-i");
		list.add(input);
		list.add("-f");
		list.add("image2pipe");
		list.add("-vcodec");
		list.add("mjpeg");
		list.add("-qscale");
		list.add("1");
		list.add("-qmin");
		list.add("1");
		list.add("-qmax");
		list.add("1");
		list.add("-an");
		for(int i=0;i<options.length;i++){
			list.add(options[i]);
		}
		list.add("-");
		return list.toArray(new String[0]);

	}

	/**
	 * JPEG画像をファイル出力するための引数列を作成します。 ただし、最高品質のJpegをmjpegコーデックで出力するため引数を出力オプションに付加します。
	 * 入力元ファイルはビデオと音声ストリームをもっている必要はありません。
	 * 
	 * @param ffmpeg
	 *            ffmpeg
	 * @param input
	 *            入力ファイル
	 * 
	 * @param options
	 *            出力オプション
	 * @return される引数列
	 */
	public static String[] makeJpegOutputFileCommand(final String ffmpeg,final String input,  final String output, String [] options) {
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		list.add("-i");
		list.add(input);
		list.add("-f");
		// With the image2 muxer, output is a file name that may hold a printf-style number such as
		// "img%05d.jpg", giving one file per frame. A null options array is skipped.
		list.add("image2");
		list.add("-vcodec");
		list.add("mjpeg");
		list.add("-qscale");
		list.add("1");
		list.add("-qmin");
		list.add("1");
		list.add("-qmax");
		list.add("1");
		list.add("-an");
		if(options!=null){
			for(int i=0;i<options.length;i++){
				list.add(options[i]);
			}
		}
		list.add(output);
		return list.toArray(new String[0]);

	}
	/**
	 * JPEG画像をパイプ経由出力するための引数列を作成します。 ただし、最高品質のJpegをmjpegコーデックで出力するため引数を出力オプションに付加します。
	 * 入力元ファイルはビデオと音声ストリームをもっている必要はありません。
	 * 
	 * @param ffmpeg
	 *            ffmpeg
	 * @param input
	 *            入力ファイル
	 * @return される引数列
	 */
	public static String[] makeJpegOutputPipeCommand(final String ffmpeg,
			final String input) {
		return makeJpegOutputPipeCommand(ffmpeg, input,new String [0]);

	}



	/**
	 * <p>
	 * 入力された音声ファイルをWAVEファイルに変換するコマンドです。
	 * </p>
	 * <p>
	 * 入力パラメータは自動認識、変換出力後のフォーマットはWAVE、ファイル出力はパイプ経由です。
	 * </p>
	 * 
	 * @param ffmpeg
	 *            ffmpeg.exeのパス
	 * @param input
	 *            入力ファイル
	 * @return コマンドライン引数
	 */
	public static String[] makeWaveOutputPipeCommand(final String ffmpeg,
			final String input) {
		// The WAV container is sent to stdout, so unlike s16le the stream carries its own header
		// giving the rate and channel count.
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		list.add("-i");
		list.add(input);
		list.add("-f");
		list.add("wav");
		list.add("-");
		return list.toArray(new String[0]);

	}

	/**
	 * <p>
	 * 入力された音声ファイルのサンプリング周波数を変更して出力します。
	 * </p>
	 * <p>
	 * 音声コーデックは自動選択、変換前後のサンプリング周波数は自動認識です。
	 * </p>
	 * 
	 * @param ffmpeg
	 *            ffmpeg.exeのパス
	 * @param input
	 *            入力ファイル
	 * @param output
	 *            出力ファイル
	 * @param sampleRate
	 *            変更後のサンプリング周波数
	 * @return コマンドライン引数
	 */
	public static String[] makeWaveSampleRateChangeCommand(
			final String ffmpeg, final String input, final String output,
			final int sampleRate) {
		// Only "-ar" is set, so the codec and channel count are left to ffmpeg's choice for the
		// output file.
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		list.add("-i");
		list.add(input);
		list.add("-ar");
		list.add(new StringBuilder().append(sampleRate).toString());
		list.add(output);
		return list.toArray(new String[0]);

	}

	public static String[] copyAudioCommand(final String ffmpeg,
			final String input, final String output) {
		// "-vn" drops video and "-acodec copy" avoids re-encoding, so the output container has to
		// accept the source's audio codec. FFMpegFLVFileEffector uses this to hold the source
		// audio in a temporary .mp3.
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		list.add("-y"); // the output may be an empty temp file; else ffmpeg waits on a prompt
		list.add("-i");
		list.add(input);
		list.add("-vn");
		list.add("-acodec");
		list.add("copy");
		list.add(output);
		return list.toArray(new String[0]);
	}

	public static String[] copyInputsCommand(final String ffmpeg,
			final String[] inputs, final String format, final String output) {
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		// Each path gets its own "-fflags +genpts", because input options only affect the "-i"
		// right after them. For example, [a.m2v, b.mp2] with format "mpeg" gives "-fflags +genpts
		// -i a.m2v -fflags +genpts -i b.mp2 -vcodec copy -acodec copy -f mpeg out".
		for (int i = 0; i < inputs.length; i++) {
			// raw .m2v has no timestamps: today's ffmpeg refuses to mux it without genpts
			list.add("-fflags");
			list.add("+genpts");
			list.add("-i");
			list.add(inputs[i]);
		}
		list.add("-vcodec");
		list.add("copy");
		list.add("-acodec");
		list.add("copy");
		list.add("-f");
		list.add(format);
		list.add(output);
		return list.toArray(new String[0]);
	}

	/**
	 * 数字を指定して桁数分固定値で文字列に出力します。<br>
	 * 例：(3,3)->"003"
	 * 
	 * @param x
	 *            変換する数字
	 * @param digit
	 *            桁数
	 * @return 変換された文字列
	 */
	public static String toDigits(int x, int digit) {
		// One "0" is prepended per pass until the length reaches digit, so (42, 5) takes three
		// passes to give "00042". A longer number is returned as is, for example (12345, 3) gives
		// "12345".
		String p = new StringBuilder().append(x).toString();
		while (p.length() < digit) {
			p = new StringBuilder().append("0").append(p).toString();
		}

		return p;
	}

	public static String[] makeJpegInputCommand(String ffmpeg, String inputDir,
			String head, int digit, String foot, String fps, String audioInput,
			String output) {
		// This resolves to the ten-argument overload, so "copy" becomes the video codec and any
		// audio is encoded as pcm_s16le.
		return makeJpegInputCommand(ffmpeg, inputDir, head, digit, foot, fps, audioInput, "copy", new String[0], output);
	}

	public static String[] makePCMInputCommand(String ffmpeg, String audioInput,
			String audioCodec, String[] options, String output) {
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		// Returns null when audioInput is null, so callers must check. The raw input is declared
		// as s16le, 48000 Hz and 2 channels before its "-i", so the PCM supplied must have that
		// layout.
		list.add("-y");
		if (audioInput == null) {
			return null;
		} else {

			list.add("-f");
			list.add("s16le");
			list.add("-ar");
			list.add("48000");
			list.add("-ac");
			list.add("2");
			list.add("-i");
			list.add(audioInput);
		}
		list.add("-acodec");
		list.add(audioCodec);
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				list.add(options[i]);
			}
		}
		list.add(output);
		return list.toArray(new String[list.size()]);

	}
	/**
	 * Like makePCMInputCommand, but the input's format, rate and channels come from inputData, and
	 * the output gets its own "-ar" and "-ac" for conversion. For example, inputData ("s16le",
	 * 48000, 2) with frameRate 44100 and channel 1 becomes mono at 44100 Hz. inputData is read
	 * only when audioInput is non-null, and a null acodec falls back to pcm_s16le.
	 */
	public static String[] makePCMToWaveCommand(String ffmpeg, String audioInput,PCMData inputData,
			String[] options, String output,String acodec, int frameRate, int channel) {
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		list.add("-y");
		if (audioInput == null) {
			return null;
		} else {

			list.add("-f");
			list.add(inputData.getFormat());
			list.add("-ar");
			list.add(new StringBuilder().append(inputData.getFrameRate()).toString());
			list.add("-ac");
			list.add(new StringBuilder().append(inputData.getChannel()).toString());
			list.add("-i");
			list.add(audioInput);
		}
		list.add("-acodec");
		if(acodec==null){
			list.add("pcm_s16le");
		}else{
		list.add(acodec);
		}
		list.add("-ar");
		list.add(new StringBuilder().append(frameRate).toString());
		list.add("-ac");
		list.add(new StringBuilder().append(channel).toString());
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				list.add(options[i]);
			}
		}
		list.add(output);
		return list.toArray(new String[list.size()]);

	}
	/**
	 * format is the ffmpeg "-f" name, frameRate the value given to "-ar", and channel the value
	 * given to "-ac".
	 */
	public static class PCMData{
		private int frameRate;
		private int channel;
		private String format;
		public PCMData(String format,int frameRate,int channel){
			this.format=format;
			this.frameRate=frameRate;
			this.channel=channel;
		}
		public int getFrameRate() {
			return frameRate;
		}
		public void setFrameRate(int frameRate) {
			this.frameRate = frameRate;
		}
		public int getChannel() {
			return channel;
		}
		public void setChannel(int channel) {
			this.channel = channel;
		}
		public String getFormat() {
			return format;
		}
		public void setFormat(String format) {
			this.format = format;
		}

	}

	public static String[] makeJpegInputCommand(String ffmpeg, String inputDir,
			String head, int digit, String foot, String fps, String audioInput,
			String videoCodec, String audioCodec, String[] options, String output) {
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);

		list.add("-y");
		String input;
		// When audio is given, the PCM becomes input 0 at a fixed s16le, 48000 Hz and 2 channels,
		// and the images become input 1. "-r fps" sits before the image "-i", so it sets the frame
		// rate at which the image sequence is read.
		if (audioInput == null) {
		} else {
			list.add("-f");
			list.add("s16le");
			list.add("-ar");
			list.add("48000");
			list.add("-ac");
			list.add("2");
			list.add("-i");
			list.add(audioInput);
		}
		list.add("-r");
		list.add(fps);
		list.add("-i");
		// Builds a numbered pattern. For example, ("/tmp", "img", 5, ".jpg") gives
		// "/tmp/img%05d.jpg", which matches img00001.jpg and so on.
		input = new StringBuilder(String.valueOf(inputDir)).append(java.io.File.separator)
				.append(head).append("%0").append(digit).append("d")
				.append(foot).toString();
		list.add(input);
		// audioCodec is used only when there is PCM input; otherwise "-an" is written and the
		// codec is ignored.
		if (audioInput == null) {
			list.add("-an");
		} else {
			list.add("-acodec");
			list.add(audioCodec);
		}
		list.add("-vcodec");
		list.add(videoCodec);
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				list.add(options[i]);
			}
		}
		list.add(output);
		return list.toArray(new String[0]);

	}
	/**
	 * Same layout as makeJpegInputCommand, but with a media file in place of the image pattern and
	 * no "-r".
	 */
	public static String[] makeMuxPCMAndVideoCommand(String ffmpeg,String input,  String audioInput,
			String videoCodec, String audioCodec, String[] options, String output) {
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		list.add("-y");
		if (audioInput == null) {
		} else {
			list.add("-f");
			list.add("s16le");
			list.add("-ar");
			list.add("48000");
			list.add("-ac");
			list.add("2");
			list.add("-i");
			list.add(audioInput);
		}
		list.add("-i");
		list.add(input);
		if (audioInput == null) {
			list.add("-an");
		} else {
			list.add("-acodec");
			list.add(audioCodec);
		}
		list.add("-vcodec");
		list.add(videoCodec);
		
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				list.add(options[i]);
			}
		}
		list.add(output);
		return list.toArray(new String[0]);

	}
	
	public static String[] makeJpegInputCommand(String ffmpeg, String inputDir,
			String head, int digit, String foot, String fps, String audioInput,
			String videoCodec, String[] options, String output) {
		return makeJpegInputCommand(ffmpeg, inputDir, head, digit, foot, fps, audioInput, videoCodec, "pcm_s16le", options, output);
	}
	public static String[] makeCopyAudioCommand(String ffmpeg, String input,String output){
		// Same stream copy as copyAudioCommand, but without "-y".
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		list.add("-i");
		list.add(input);
		list.add("-acodec");
		list.add("copy");
		list.add("-vn");
		list.add(output);
		return list.toArray(new String[0]);		
	}
	
	public static String[] makeCopyVideoCommand(String ffmpeg, String input,String output){
		// The video stream is copied unchanged and audio is dropped with "-an".
		java.util.List<String> list = new ArrayList<String>();
		list.add(ffmpeg);
		list.add("-i");
		list.add(input);
		list.add("-vcodec");
		list.add("copy");
		list.add("-an");
		list.add(output);
		return list.toArray(new String[0]);		
	}


	
}
