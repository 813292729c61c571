/*
 * Wraps text into lines no wider than a pixel limit for a font. splitText cuts the input into
 * chunks ending at a break character, with an empty string for each newline, and wrapText greedily
 * joins chunks onto the open line, breaking an over-wide chunk character by character.
 */
package jp.quadevex.akjrcp.text_douga.item;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.text_douga.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextUtils {
    
    public static Log log = LogFactory.getLog(TextUtils.class);
    
    //入るサイズを調べるだけ
    private static BufferedImage bimage  = new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
    
    /**
     * A chunk ends after any of these; the character stays at the end of its chunk, except
     * newline, which becomes a separate empty chunk.
     */
    private static char[] splitchars = {'\n', ' ', ':', ';', '.', ',', Messages.getString("textdouga.splitcharacter1").charAt(0), Messages.getString("textdouga.splitcharacter2").charAt(0)};
    
/**
 * maxwidthに収まるように行を折り返す。
 */
public static String[] wrapText(String line, Font font, int maxwidth) {
    // Carriage returns become newlines first, since newline is the only line break splitText
    // recognises.
    line = line.replaceAll("\r\n", "\n");
	line = line.replaceAll("\r", "\n");
	
    List<String> textList = new ArrayList<String>();

    Graphics g = bimage.getGraphics();
    g.setFont(font);
    FontMetrics fm = g.getFontMetrics();

    String tmpText[] = splitText(line);

    log.warn("separeted:" + tmpText.length);
    for (int i = 0; i < tmpText.length; i++) {
        log.warn("(" + tmpText[i] + ")");
    }

    String str = null;
    String str2 = null;
    for (int i = 0; i < tmpText.length; i++) {
    	// An empty chunk is a newline: it closes the open line, or adds a blank line when none is
    	// open, so ab, newline, newline, cd gives ab, an empty line and cd.
    	if( tmpText[i].equals("") ) {
    		if( str != null ) {
				textList.add(str);
				str = null;
    		} else {
    			textList.add("");
    		}
    		continue;
    	}
        boolean done = false;
    	//だめなばあいは全体をたす
    	
        if (str != null) {
            str2 = str + tmpText[i];
            // If each character measures 10 px and maxwidth is 50, an open line of abc plus a
            // space joined with chunk defg measures 80, so the open line is emitted and defg is
            // laid out alone.
            if (stringWidth(fm, str2) > maxwidth) {
				textList.add(str);
            } else {
                str = str + tmpText[i];
                done = true;
            }
        }
        if (!done) {
        	//１文字ずつたす
        	String text = tmpText[i];
        	// Chunks reaching here are non-empty; their first character is kept even when it alone
        	// exceeds maxwidth.
        	String add = ""+text.charAt(0);
        	//１文字目は必ず入る
        	int j = 1;
        	for(j=1;j<text.length();j++) {
        		if(stringWidth(fm, add + text.charAt(j)) > maxwidth) {
        			textList.add(add);

                	add = ""+text.charAt(j);
        		} else {
                	add +=text.charAt(j);
        		}
        	}
        	// The remainder stays open so following chunks can still join it.
        	if( add.length() > 0) {
        		str = add;
        	}
        }
        
    }
    if (str != null) {
        textList.add(str);
    }

    g.dispose();
    return textList.toArray(new String[textList.size()]);
}

private static int stringWidth(FontMetrics fm, String str)
{
    int i = fm.stringWidth(str);
    log.trace("" + i +"px:" + str);
    return i;
}
private static String[] splitText(String line) {

    List<String> list = new ArrayList<String>();

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < line.length(); i++) {
        char c = line.charAt(i);
        
        boolean issplit = false;
        for(int j=0;j<splitchars.length;j++) {
        	if( c==splitchars[j] ) {
        		issplit = true;
        		break;
        	}
        }
        if (issplit) {
            if (c == '\n') {
                if (sb.length() > 0) {
                	list.add(sb.toString());
                }
                list.add("");
            } else {
            	//区切りを再度付け加える
                list.add(sb.toString() + c);
            }
            sb = new StringBuffer();
        } else {
            sb.append(c);
        }
    }
    if (sb.length() > 0) {
        list.add(sb.toString());
    }
    System.out.println("ss" + list.size());
    return list.toArray(new String[list.size()]);
}

}
