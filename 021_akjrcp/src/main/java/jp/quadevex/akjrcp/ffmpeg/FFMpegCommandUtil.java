/*
 * Builds ffmpeg argument arrays for Runtime.exec. The builders cover reading MJPEG frames from
 * standard input, writing MJPEG frames or WAV audio to standard output, and copying a file's audio
 * stream without its video. Each builder puts the executable path first and returns a new array.
 * toDigits zero-pads numbers.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.util.ArrayList;
import java.util.List;

public class FFMpegCommandUtil
{
	/**
	 * Options in beforeInput are placed ahead of "-i -", so they describe the piped input; options
	 * in afterInput follow it and apply to the output. Both arrays must be non-null. Example: y
	 * true with empty arrays gives [path, -y, -f, image2pipe, -vcodec, mjpeg, -i, -].
	 */
	public static String[] makeInputPipeCommand(String ffmpegPath, boolean y,String[] beforeInput, String[] afterInput)
	{
		List list = new ArrayList();
		list.add(ffmpegPath);
		if (y)
		{
			list.add("-y");
		}
		list.add("-f");
		list.add("image2pipe");
		list.add("-vcodec");
		list.add("mjpeg");
		
		for (int i=0;i<beforeInput.length;i++)
		{
			list.add(beforeInput[i]);
		}
		
		
		list.add("-i");
		list.add("-");
		
		for (int i=0;i<afterInput.length;i++)
		{
			list.add(afterInput[i]);
		}

		return (String[])list.toArray(new String[0]);
	}
	
	public static String[] makeInputPipeCommand(String ffmpegPath, boolean y)
	{
		return makeInputPipeCommand(ffmpegPath, y, new String[0], new String[0]);
	}
	
	/**
	 * The extra options in that are inserted after the fixed output options and just before the
	 * final "-", which makes standard output the destination.
	 */
	public static String[] makeJpegOutputPipeCommand(String ffmpegPath, String input, String[] that)
	{
		List list = new ArrayList();
		list.add(ffmpegPath);
		list.add("-i");
		list.add(input);
		list.add("-f");
		list.add("image2pipe");
		list.add("-vcodec");
		list.add("mjpeg");
		list.add("-sameq");
		list.add("-an");
		
		for (int i=0;i<that.length;i++)
		{
			list.add(that[i]);
		}
		list.add("-");
		return (String[])list.toArray(new String[0]);
	}
	
	public static String[] makeJpegOutputPipeCommand(String ffmpegPath, String input)
	{
		return makeJpegOutputPipeCommand(ffmpegPath, input, new String[0]);
	}
	
	/**
	 * WAV形式でPCMを出力します。
	 * 
	 * @param ffmpegPath ffmpeg実体ファイルのパス
	 * @param input 入力ファイルのフルパス
	 */
	public static String[] makeWaveOutputPipeCommand(String ffmpegPath, String input)
	{
		List list = new ArrayList();
		list.add(ffmpegPath);
		list.add("-i");
		list.add(input);
		list.add("-f");
		list.add("wav");
		list.add("-");
		return (String[])list.toArray(new String[0]);
	}
	
	/**
	 * 映像を除き、音声をそのままコピーするコマンドを作成します。
	 */
	public static String[] copyAudioCommand(String ffmpegPath, String input, String output)
	{
		List list = new ArrayList();
		list.add(ffmpegPath);
		list.add("-i");
		list.add(input);
		list.add("-vn");
		list.add("-acodec");
		list.add("copy");
		list.add(output);
		return (String[])list.toArray(new String[0]);
	}
	
	/**
	 * Prepends zeros one at a time until the length reaches digit. Example: toDigits(7, 3) gives
	 * "007", while 1234 with 3 comes back unchanged as "1234".
	 */
	public static String toDigits(int num, int digit)
	{
		String digits = new StringBuffer().append(num).toString();
		while (digits.length() < digit)
		{
			digits = new StringBuffer().append("0").append(digits).toString();
		}
		return digits;
	}
}
