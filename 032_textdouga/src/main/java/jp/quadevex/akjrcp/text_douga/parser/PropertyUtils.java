/*
 * Names the property keys a script's hash lines may set and converts their string values to typed
 * results. Each getter returns its default for a null value; a value that fails to parse also
 * yields the default (the numeric getters log it), except getBooleanValue, which maps unrecognised
 * text to false, and getTimingValue, which leaves unparseable parts at 0.0. isDefaultAction and
 * isRestoreDefaultAction look only at the first comma-separated item of a line.
 */
package jp.quadevex.akjrcp.text_douga.parser;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertyUtils {
	public static Log log = LogFactory.getLog(PropertyUtils.class);

	/**
	 * All key strings here are lowercase, matching the lowercased keys that ParserUtils.putMap
	 * stores.
	 */
	public static final String TRASNPARENT = "transparent";

	public static final String START = "start";

	public static final String DURATION = "duration";

	public static final String WAIT = "wait";

	public static final String FADEIN = "fadein";

	public static final String FADEOUT = "fadeout";

	public static final String LOOP = "loop";

	/**
	 * For loop or duration, ParserUtils.putMap replaces this value, or foreever, by -1.
	 */
	public static final String LOOP_FOREVER = "forever";

	public static final String SHORTEST = "shortest";

	public static final String NO_PROGRESS = "noprogress";

	public static final String PROGRESS = "progress";

	public static final String VIDEO = "video";

	public static final String AUDIO = "audio";

	public static final String SILENCE = "silence";

	public static final String NOVIDEO = "novideo";

	public static final String NOAUDIO = "noaudio";

	public static final String X = "x";

	public static final String Y = "y";

	public static final String Z = "z";

	public static final String WIDTH = "width";

	public static final String HEIGHT = "height";

	public static final String ALIGN = "align";

	public static final String VALIGN = "valign";

	public static final String ALIGN_LEFT = "left";

	public static final String ALIGN_CENTER = "center";

	public static final String ALIGN_RIGHT = "right";

	public static final String VALIGN_TOP = "top";

	public static final String VALIGN_MIDDLE = "middle";

	public static final String VALIGN_CENTER = "center";

	public static final String VALIGN_BOTTOM = "bottom";

	public static final String LINE_FPS = "line_fps";
	
	public static final String LINE_DURATION = "line_duration";

	public static final String DEFAULT_TEXT_FADEIN = "default_text_fadein";

	public static final String DEFAULT_TEXT_FADEOUT = "default_text_fadeout";

	public static final String DEFAULT_IMAGE_FADEIN = "default_image_fadein";

	public static final String DEFAULT_IMAGE_FADEOUT = "default_image_fadeout";

	public static final String DEFAULT_IMAGE_WIDTH = "default_image_width";

	public static final String DEFAULT_IMAGE_HEIGHT = "default_image_height";

	public static final String DEFAULT_COLOR_DURATION = "default_color_duration";

	public static final String DEFAULT_COLOR_TRANSPARENT = "default_color_transparent";
	
	public static final String KEEP_ASPECT = "keepaspect";
	
	public static final String EFFECT = "effect";
	
	public static final String START_EFFECT = "start_effect";

	public static final String END_EFFECT = "end_effect";
	
	public static final String EFFECT_FULL = "effect_full";
	
	public static final String EFFECT_BEFORE = "effect_before";
	
	public static final String EFFECT_AFTER = "effect_after";
	
	public static final String EFFECT_COLOR = "effect_color";
	
	
	public static final String EFFECT_IMAGE = "effect_image";
	
	public static final String FONT_NAME = "font_name";

	public static final String FONT_STYLE = "font_style";

	public static final String FONT_SIZE = "font_size";
	
	public static final String TEXT_ANTIALIASE = "text_antialiase";

	public static final String TEXT_LINE_COLOR = "text_line_color";

	public static final String TEXT_BORDER_COLOR = "text_border_color";

	public static final String TEXT_SHADOW_COLOR = "text_shadow_color";

	public static final String TEXT_BORDER_SIZE = "text_border_size";
	
	public static final String TEXT_SHADOW_X = "text_shadow_x";
	
	public static final String TEXT_SHADOW_Y = "text_shadow_y";
	
	public static final String FONT_STYLE_PLAIN = "plain";

	public static final String FONT_STYLE_BOLD = "bold";

	public static final String FONT_STYLE_ITALIC = "italic";

	public static final String FONT_STYLE_BOLD_ITALIC = "bold_italic";
	
	public static final String TEXT_DRAW_LINE = "text_draw_line";

	public static final String TEXT_DRAW_SHADOW = "text_draw_shadow";

	public static final String TEXT_DRAW_BORDER = "text_draw_border";
	
	public static final String TYPE = "type";

	public static final String TEXT_SELECT_COLOR = "text_select_color";
	
	public static final String TEXT_TIMING = "timing";

	
	public static final String TEXT_TYPE_NORMAL = "normal";
	public static final String TEXT_TYPE_KARAOKE = "karaoke";

	/**
	 * #export_size,#export_fps
	 */
	public static final String EXPORT_SIZE = "export_size";
	public static final String EXPORT_FPS = "export_fps";
	
	/** "#default,k=v,..": the keys become the defaults of later lines. */
	public static boolean isDefaultAction(String line) {
		return "default".equals(firstItem(line));
	}

	/** "#default-,...": back to the built-in defaults. */
	public static boolean isRestoreDefaultAction(String line) {
		return "default-".equals(firstItem(line));
	}

	/**
	 * Strips one leading hash, keeps the text before the first comma, trims and lowercases it, so
	 * #Default , font_size=20 gives default. A null line gives null, which neither action matches.
	 */
	private static String firstItem(String line) {
		if (line == null) {
			return null;
		}
		if (line.startsWith("#")) {
			line = line.substring(1);
		}
		return line.split(",")[0].trim().toLowerCase();
	}

	public static boolean getBooleanValue(String text) {
		return getBooleanValue(text,false);
	}

	/**
	 * Only null returns defaultValue; true in any case or 1 give true, while any other text, such
	 * as yes or 0, gives false even when defaultValue is true.
	 */
	public static boolean getBooleanValue(String text,
			boolean defaultValue) {
		if (text == null)
			return defaultValue;
		if (text.toLowerCase().equals("true")||text.equals("1")) {
			return true;
		}
		return false;
	}

	/**
	 * Uses ParserUtils.isColorText, so a value must be six hex digits with an optional hash;
	 * anything else falls back to the default instead of throwing.
	 */
	public static int getColorValue(String text, int defaultValue) {
		if (text == null)
			return defaultValue;
		if (ParserUtils.isColorText(text))
			return ParserUtils
			.toColor(text);
		return defaultValue;
	}

	/**
	 * Resolves text against baseDir through ParserUtils.toFilePath; no existence check is made, so
	 * a missing file still yields a File.
	 */
	public static File getFileValue(String text, File baseDir,
			File defaultFile) {
		if (text == null)
			return defaultFile;
		return new File(ParserUtils.toFilePath(
				baseDir, text));
	}

	public static String getStringValue(String text,
			String defaultValue) {
		if (text == null)
			return defaultValue;
		return text;
	}

	/**
	 * Integer.parseInt accepts only whole numbers without spaces, so 12.5 or a padded value is
	 * logged and gives the default.
	 */
	public static int getIntValue(String text, int defaultValue) {
		if (text == null)
			return defaultValue;
		try {
			int v = Integer.parseInt(text);
			return v;
		} catch (Exception e1) {
			log.warn(e1);
		}
		return defaultValue;
	}
	
	/**
	 * text / 100
	 * 
	 */
	public static double getPersentDoubleValue(String text, double defaultValue) {
		// Reads a whole-number percent: 50 gives 0.5 and 150 gives 1.5, while 50% or 12.5 fail
		// Integer.parseInt, are logged and give the default.
		if (text == null)
			return defaultValue;
		try {
			int v = Integer.parseInt(text);
			return v/100.0;
		} catch (Exception e1) {
			log.warn(e1);
		}
		return defaultValue;
	}

	
	/**
	 * Float counterpart of getPersentDoubleValue with the same rules: 25 gives 0.25f.
	 */
	public static float getPersentFloatValue(String text, float defaultValue) {
		if (text == null)
			return defaultValue;
		try {
			int v = Integer.parseInt(text);
			return v/100f;
		} catch (Exception e1) {
			log.warn(e1);
		}
		return defaultValue;
	}

	/**
	 * Any form Double.parseDouble accepts, including exponents such as 1e3, is allowed; failures
	 * are logged and give the default.
	 */
	public static double getDoubleValue(String text, double defaultValue) {
		if (text == null)
			return defaultValue;
		try {
			double v = Double.parseDouble(text);
			return v;
		} catch (Exception e1) {
			log.warn(e1);
		}
		return defaultValue;
	}

	/**
	 * Same rules as getDoubleValue, parsed with Float.parseFloat.
	 */
	public static float getFloatValue(String text, float defaultValue) {
		if (text == null)
			return defaultValue;
		try {
			float v = Float.parseFloat(text);
			return v;
		} catch (Exception e1) {
			log.warn(e1);
		}
		return defaultValue;
	}

	/**
	 * Splits on colons and parses each part: 0.5:1:1.5 gives {0.5, 1.0, 1.5}. A part that fails to
	 * parse is logged and stays 0.0, and the default is returned only for a null string.
	 */
	public static final double[] getTimingValue(String timing, double[] defaultValue) {
		if( timing == null) return defaultValue;
		String[] values = timing.split(":");
		double[] ds = new double[values.length];
		for(int i=0;i<ds.length;i++) {
			try {
				ds[i] = Double.parseDouble(values[i]);
			} catch (Exception e1) {
				log.warn(e1);
			}
		}
		return ds;
	}
}
