/*
 * Turns the text of a script into typed lines and holds helpers for classifying files and values.
 * parseDataLines normalises line endings, splits the text into lines and tags each one as a
 * comment, property, colour, empty, file, URL or plain text line. It uses isColorText, toColor and
 * putMap for lines starting with '#', and isURLLine plus the file system for the rest. getFileType
 * and isImageFile classify paths by extension against the static lists.
 */
package jp.quadevex.akjrcp.text_douga.parser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quadevex.akjrcp.util.PathnameUtils;
import jp.quadevex.akjrcp.util.YoutubeUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParserUtils {

	public static Log log = LogFactory.getLog(ParserUtils.class);
	public static final int FILE_UNKNOWN = 0;
	public static final int FILE_VIDEO = 1;
	public static final int FILE_AUDIO = 2;
	public static final int FILE_DIRECTORY = 3;
	public static final int FILE_VIDEO_AUDIO = 4;
	public static final int FILE_IMAGE = 5;
	public static final int FILE_SUBTTILE = 6;
	public static final String[] imgs = { "png", "gif", "jpg", "jpeg", "bmp",  };
	public static final String[] videos = { "avi", "flv", "mpg", "vob", "wmv", "mp4", "ts", "ogm", "mkv", "m2v", "m1v", };
	public static final String[] audios = { "mp3", "wav", "aac", "wma", "mp2", "ogg", "au", "ac3", "m2a", };
	public static final String[] subtitle = { "srt",};

	/**
	 * Joins the extensions into a single pattern, e.g. {"png","gif"} gives {"*.png;*.gif"}. The
	 * last ';' is cut off; with an empty array the string is empty and substring(0,-1) throws.
	 */
	public static String[] toMixFilterExtensions(String[] types) {
		String ret = "";
		for( int i=0;i<types.length;i++ ) {
			ret += "*."+types[i];
			ret += ";";
		}
		return new String[] { ret.substring(0, ret.length()-1) };
	}

	/**
	 * Accepts hex with or without a leading '#': "#ff8000" gives 0xff8000 (16744448). Non-hex text
	 * throws NumberFormatException.
	 */
	public static int toColor(String hex) {
		String h = hex;
		if( h.startsWith("#") )
			h = hex.substring(1);
		return Integer.parseInt(h, 16);
	}

	public static String toFilePath(File baseDir, String path) {
		return PathnameUtils.createPath(baseDir.getAbsolutePath()+ "/", path);
	}

	public static DataLine[] parseDataLines(File baseDir, String text) {
		List<DataLine> dataLines = new ArrayList<DataLine>();
		// Converts CRLF first, then lone CR, so every line break becomes a single '\n' before
		// splitting. Trailing empty lines are dropped by split.
		text = StringUtils.replace(text, "\r\n", "\n");
		text = StringUtils.replace(text, "\r", "\n");
		String[] lines = text.split("\n");
		for( int i=0;i<lines.length;i++ ) {
			if( lines[i].startsWith(";") ) {
				// comment line
				dataLines.add(new CommentLine(lines[i]));
			}  else if( lines[i].startsWith("#") ) {
				// '#' plus exactly six hex digits is a colour, so a line such as "#ff0000" never
				// becomes a property line.
				if( !isColorText(lines[i].substring(1)) ) {
					// property line
					String[] k_v = lines[i].substring(1).split(",");
					Map<String, String> map = new HashMap<String, String>();
					for( int j=0;j<k_v.length;j++ ) {
						// "a=" splits to ["a"] and is stored as a flag with value "1". A part with
						// more than one '=' is logged and skipped.
						String[] kv = k_v[j].split("=");
						if( kv.length==2 ) {
							putMap(map, kv[0], kv[1]);
						} else if( kv.length==1 ) {
							// Flag keys bypass putMap, so they keep their original case.
							map.put(kv[0], "1");
						} else {
							log.warn("invalid params:" + lines[i]);
						}
					}
					dataLines.add(new PropertyLine(lines[i], map));
				} else {
					// color line
					int color = toColor(lines[i]);
					dataLines.add(new ColorLine(lines[i], color));
				}
			} else {
				// Lines are tested in order: empty, Windows root path, URL, then a path relative
				// to baseDir. A path that does not exist falls back to a TextLine.
				boolean wpath = PathnameUtils.isWindowsRootPath(lines[i]);

				if( lines[i].equals("") ) {
					dataLines.add ( new EmptyLine() );
				} else if( wpath ) {
					File tmp = new File(lines[i]);
					if( tmp.exists() ) {
						dataLines.add ( new FileLine(lines[i], tmp.getAbsolutePath()) );
					} else {
						log.warn("not found:"+ lines[i]);
						dataLines.add ( new TextLine(lines[i]) );
					}
				} else if( isURLLine(lines[i]) ) {
					URLLine urlLine = new URLLine(lines[i]);
					dataLines.add( urlLine);
				} else {
					String mixed = toFilePath(baseDir, lines[i]);
					log.info("mixed:"+mixed);
					File tmp = new File(mixed);
					if( tmp.exists() ) {
						dataLines.add ( new FileLine(lines[i], tmp.getAbsolutePath()) );
					} else {
						dataLines.add ( new TextLine(lines[i]) );
					}
				}
			}
		}
		return (DataLine[])dataLines.toArray(new DataLine[0]);
	}

	/**
	 * Keys are lowercased. For "loop" and "duration", the values "forever" or "foreever" in any
	 * case become "-1".
	 */
	public static void putMap(Map<String, String> map, String key, String value) {
		key = key.toLowerCase();
		if( key.equals("loop") ) {
			if( value.toLowerCase().equals("forever") ||
				value.toLowerCase().equals("foreever") ) {
				value = "-1";
			}
		} else if( key.equals("duration") ) {
			if( value.toLowerCase().equals("forever") ||
					value.toLowerCase().equals("foreever") ) {
				value = "-1";
			}
		}
		map.put(key, value);
	}


	private static boolean isURLLine(String line) {
		if( YoutubeUtils.isYoutubeVideoURL(line) )
			return true;
		if( line.startsWith("http://") ) {
			for( int i=0;i<supportedDownloads.length;i++ ) {
				if( line.toLowerCase().endsWith("."+supportedDownloads[i]) )
					return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Compares only the first comma-separated field, case-insensitively, after an optional '#':
	 * "#Draw,x=1" gives true.
	 */
	public static boolean isDrawText(String text) {
		if( text==null )
			return false;
		if( text.startsWith("#") )
			text = text.substring(1);
		String[] sp = text.split(",");
		return ( sp[0].toLowerCase().equals("draw") );
	}

	/**
	 * Extensions that isURLLine accepts at the end of an http URL.
	 */
	private static String[] supportedDownloads = {
		"mp3", "wav", "ogg",
		"jpg", "png", "gif",
		"flv", "avi", "wmv", "mpg",
	};

	/**
	 * "#FF00aa" and "ff00aa" pass; "ff00" or "ff00zz" fail. Each character is compared against the
	 * lowercase hex digits after lowercasing.
	 */
	public static boolean isColorText(String text) {
		if( text==null )
			return false;
		if( text.startsWith("#") )
			text = text.substring(1);
		if( text.length()!=6 )
			return false;
		char[] cchar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',  };
		String test = text.toLowerCase();
		for( int i=0;i<text.length();i++ ) {
			boolean much = false;
			for( int j=0;j<cchar.length;j++ ) {
				if( test.charAt(i)==cchar[j] )
					much = true;
			}
			if( !much )
				return false;
		}
		return true;
	}

	public static boolean isImageFile(String path) {
		for( int i=0;i<imgs.length;i++ ) {
			if( path.toLowerCase().endsWith("."+imgs[i]) )
				return true;
		}
		return false;
	}

	/**
	 * Extensions are checked in the order image, video, audio, subtitle, so the first list that
	 * matches wins; "clip.MP4" gives FILE_VIDEO. Only a path with no known extension is checked on
	 * disk for being a directory.
	 */
	public static final int getFileType(String path) {
		if( path==null )
			return FILE_UNKNOWN;
		int type = FILE_UNKNOWN;
		for( int i=0;i<imgs.length;i++ ) {
			if( path.toLowerCase().endsWith("."+imgs[i]) )
				return FILE_IMAGE;
		}
		for( int i=0;i<videos.length;i++ ) {
			if( path.toLowerCase().endsWith("."+videos[i]) )
				return FILE_VIDEO;
		}
		for( int i=0;i<audios.length;i++ ) {
			if( path.toLowerCase().endsWith("."+audios[i]) )
				return FILE_AUDIO;
		}
		for( int i=0;i<subtitle.length;i++ ) {
			if( path.toLowerCase().endsWith("."+subtitle[i]) )
				return FILE_SUBTTILE;
		}
		if( new File(path).isDirectory() )
			return FILE_DIRECTORY;
		return type;
	}
}
