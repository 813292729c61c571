/*
 * Writes plain text to the system clipboard and reads plain text from it. Each call opens a new
 * Clipboard on the given display and disposes of it before returning.
 */
package com.galtazo.lib.swt.util;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public class ClipboardUtil {
	public static void setClipboard(Display display,String text){
		Clipboard cp = new Clipboard(display);
		
		 //set
        cp.setContents(new Object[]{text},
                new Transfer[]{TextTransfer.getInstance()});
        cp.dispose();
	}
public static String getCurrentText(Display display){
	String result=null;
	 Clipboard cp = new Clipboard(display);

        //get
 TextTransfer transfer = TextTransfer.getInstance();
 // The result is null when the clipboard holds no text.
 result = (String)cp.getContents(transfer);
 
 transfer=null;
 cp.dispose();
 return result;
}
}
