/*
 * Turns the text of a script into typed DataLine objects, one per line, and provides the helpers
 * that classification uses: hex colour parsing, resolving names against the script directory, URL
 * detection and file typing by extension. parseDataLines checks each line in a fixed order, so a
 * leading semicolon or hash wins over any file or URL reading, and a plain line becomes a FileLine
 * only when a file of that name exists. Other lines fall back to TextLine.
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
    
    /**
     * Drops an optional leading hash and parses the rest as hexadecimal, so #ff8000 gives
     * 16744448; non-hex text makes Integer.parseInt throw NumberFormatException.
     */
    public static int toColor(String s) {
        String s1 = s;
        if (s.startsWith("#")) {
            s1 = s.substring(1);
        }
        return Integer.parseInt(s1, 16);
    }

    public static String toFilePath(File texjsDir, String s) {

        return PathnameUtils
        .createPath(texjsDir.getAbsolutePath() + "/", s);
    }
    
    /**
     * テキストを行ごとにコメント、色、変数設定、ファイル、URL、テキストに分ける。
     */
    public static DataLine[] parseDataLines
        (File texjsDir, String text) {
        List<DataLine> dataLines = new ArrayList<DataLine>();
        // Windows and old Mac line endings become newline before splitting; split drops trailing
        // empty strings, so blank lines at the very end produce no EmptyLine.
        text = StringUtils.replace(text, "\r\n", "\n");
        text = StringUtils.replace(text, "\r", "\n");
        String[] lines = text.split("\n");
        Map<String, String> map;
        for(int i=0;i<lines.length;i++) {
            
            if( lines[i].startsWith(";")){
                dataLines.add(new CommentLine(lines[i]));
            } else if( lines[i].startsWith("#")){
                
                //色か変数設定
                
                if( !isColorText(lines[i].substring(1))) {
                    // A hash line that is not six hex digits is a property list;
                    // #start=2,loop=forever,noaudio gives start=2, loop=-1 and noaudio=1.
                    String[] k_v = lines[i].substring(1).split(",");
                    map = new HashMap<String, String>();

                    for(int j=0;j<k_v.length;j++) {
                        String[] kv = k_v[j].split("=");
                        
                        // Because split drops trailing empty strings, x= also has one part and
                        // becomes the flag x=1; parts with two or more equals signs are logged and
                        // skipped. Flags are stored as written, while key=value keys are
                        // lowercased by putMap.
                        if(kv.length == 2) {
                            putMap(map, kv[0], kv[1]);
                        } else if(kv.length == 1) {
                            // １つの場合はtrueのフラグを立てる。
                            map.put(kv[0],"1");
                        } else {
                            log.warn("invalid params:"+lines[i]);
                        }
                    }
                    
                    dataLines.add(new PropertyLine(lines[i],map));
                } else {
                    int color = toColor(lines[i]);
                    dataLines.add(new ColorLine(lines[i],color));
                }
            } else {
                // An absolute Windows path counts as a file only if it exists; otherwise the line
                // is kept as text.
                boolean wpath = PathnameUtils.isWindowsRootPath(lines[i]);
                if( lines[i].equals("")){
                    dataLines.add(new EmptyLine());
                }
                else if(wpath){
                    File tmp = new File(lines[i]);
                    if(tmp.exists()){
                        dataLines.add(new FileLine(lines[i],tmp.getAbsolutePath()));
                    } else {
                        log.warn("not found:" + lines[i]);
                        dataLines.add(new TextLine(lines[i]));
                    }
                } else if( isURLLine(lines[i])){
                    URLLine urlLine= new URLLine(lines[i]);
                    
                    dataLines.add(urlLine);
                } else {
                    // Any other line is tried as a path relative to the script directory, so text
                    // that happens to name an existing file becomes a FileLine.
                    String mixed = toFilePath(texjsDir,lines[i]);
                    log.info("mixed:" + mixed);
                
                    File tmp = new File(mixed);
                    //相対パスのファイルが存在しなければテキストとして扱う
                    if(tmp.exists()){
                        dataLines.add(new FileLine(lines[i],tmp.getAbsolutePath()));
                    } else {
                        dataLines.add(new TextLine(lines[i]));
                    }
                }
            }
        }

        return (DataLine[]) dataLines.toArray(new DataLine[dataLines.size()]);
    }

    /**
     * 
     * loop,durationのforever(foreever)は-1に置き換える。
     */
    public static void putMap(Map<String, String> map, String key, String value) {
        // Lowercasing makes LOOP and loop both match the lowercase constants.
        key = key.toLowerCase();
        if( key.equals(PropertyUtils.LOOP)) {
            // The value is compared case-insensitively, so Forever also becomes -1; values of
            // other keys are stored unchanged.
            if( value.toLowerCase().equals(PropertyUtils.LOOP_FOREVER) || 
                    value.toLowerCase().equals("foreever")) {
                value = "-1";
            }
        } else if( key.equals(PropertyUtils.DURATION)) {
            if( value.toLowerCase().equals(PropertyUtils.LOOP_FOREVER) || 
                    value.toLowerCase().equals("foreever")) {
                value = "-1";
            }
        }
        map.put(key, value);
    }

    /**
     * 
     * youtubeの動画URL、またはhttp://で始まり対応フォーマットの拡張子ならurlline
     */
    private static boolean isURLLine(String s) {
        
        if( YoutubeUtils.isYoutubeVideoURL(s)) {
            return true;
        }
        if( s.startsWith("http://")) {
            for(int i=0;i<supportedDownloads.length;i++) {
                if(s.toLowerCase().endsWith("." + supportedDownloads[i])) {
                    return true;
                }
            }
           return false;
        }
        return false;
    }
    private static String[] supportedDownloads = {
        "mp3","wav","ogg",
        "jpg","png","gif",
        "flv","avi","wmv","mpg",
    };


    /**
     * True only for exactly six hex digits, in either case, after an optional hash: #FFA500 and
     * ffa500 pass, fff and #ff80001 fail.
     */
    public static boolean isColorText(String s) {
        if( s == null) {
            return false;
        }
       if( s.startsWith("#")) {
           s = s.substring(1);
       } 
       if (s.length() != 6 ) {
           return false;
       }
       
       char[] cchar = { '0','1','2','3','4','5','6','7','8','9','a',
       'b','c','d','e','f'};
       String test = s.toLowerCase();
       for (int i=0;i<s.length();i++ ) {
           boolean much = false;
           for(int j=0;j<cchar.length;j++) {
               if(test.charAt(i)==cchar[j]) {
                   much = true;
               }
           }
           if(! much ) {
               return false;
           }
       }
        return true;
    }
    
    /**
     * Tests extensions case-insensitively in the order image, video, audio, subtitle and returns
     * the first match, so clip.MP4 gives FILE_VIDEO; only a path with none of them is checked on
     * disk for being a directory.
     */
    public static final int getFileType(String path) {
    	if(path == null) return FILE_UNKNOWN;
        int type = FILE_UNKNOWN;
        
        String[] imgs = { "png","gif","jpg","jpeg","bmp" };
        String[] videos = { "avi","flv","mpg","vob","wmv","mp4" };
        String[] audios = { "mp3","wav","aac","wma","mp2","ogg" };
        String[] subtitle = { "srt" };

        for(int i=0;i<imgs.length;i++) {
            if(path.toLowerCase().endsWith("." + imgs[i])) {
                return FILE_IMAGE;
            }
        }
        for(int i=0;i<videos.length;i++) {
            if(path.toLowerCase().endsWith("." + videos[i])) {
                return FILE_VIDEO;
            }
        }
        for(int i=0;i<audios.length;i++) {
            if(path.toLowerCase().endsWith("." + audios[i])) {
                return FILE_AUDIO;
            }
        }
        for(int i=0;i<subtitle.length;i++) {
        	if( path.toLowerCase().endsWith("." + subtitle[i])) {
        		return FILE_SUBTTILE;
        	}
        }
        
        if( new File(path).isDirectory()) {
            return FILE_DIRECTORY;
        }
        return type;
    }
    
}
