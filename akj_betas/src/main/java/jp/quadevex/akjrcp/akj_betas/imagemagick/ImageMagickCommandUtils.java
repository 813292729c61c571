package jp.quadevex.akjrcp.akj_betas.imagemagick;

import java.util.ArrayList;
import java.util.List;

/**
 * Command lines of ImageMagick's montage and convert.
 */
public class ImageMagickCommandUtils {

	/**
	 * Tiles the inputs cols x rows per page; more inputs than fit make out-0, out-1, ...
	 */
	public static String[] makeMontageCommand(String montage, String[] inputs, String output,
			int width, int height, int cols, int rows) {
		List<String> list = new ArrayList<String>();
		list.add(montage);
		list.add("-geometry");
		// "+0+0" puts no spacing between the tiles, which are each width x height.
		list.add(width + "x" + height + "+0+0");
		list.add("-tile");
		list.add(cols + "x" + rows);
		for (int i = 0; i < inputs.length; i++) {
			list.add(inputs[i]);
		}
		// The output path goes last, after every input.
		list.add(output);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * @param wait milliseconds between frames (-delay counts in 1/100 s)
	 * @param loop 0 loops for ever
	 */
	public static String[] makeGifAnimeCommand(String convert, String[] inputs, String output,
			int width, int height, int wait, int loop) {
		List<String> list = new ArrayList<String>();
		list.add(convert);
		list.add("-delay");
		// Integer division, so 100 ms gives a delay of 10 and any wait under 10 ms gives 0.
		list.add(String.valueOf(wait / 10));
		list.add("-loop");
		list.add(String.valueOf(loop));
		for (int i = 0; i < inputs.length; i++) {
			list.add(inputs[i]);
		}
		// -resize comes after the inputs, so it applies to every frame read before it.
		list.add("-resize");
		list.add(width + "x" + height);
		list.add(output);
		return list.toArray(new String[list.size()]);
	}
}
