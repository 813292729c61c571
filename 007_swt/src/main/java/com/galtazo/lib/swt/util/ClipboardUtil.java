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
	}
public static String getCurrentText(Display display){
	String result=null;
	 Clipboard cp = new Clipboard(display);

        //get
 TextTransfer transfer = TextTransfer.getInstance();
 String[] typeNames = cp.getAvailableTypeNames();
 for (String tn : typeNames)
 {
     // Only the "CF_TEXT" type name is read; when it is not offered, null is returned.
     if (tn.equals("CF_TEXT"))
     {
         result = (String)cp.getContents(transfer);
     }
 }
 
 typeNames=null;
 transfer=null;
 // The clipboard opened in this method is disposed before returning.
 cp.dispose();
 return result;
}
}
