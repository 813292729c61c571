/*
 * Reads the default frame rate and frame size for text video output from the plugin preference
 * store. When a stored value cannot be used, it logs a warning and falls back to 30 fps or
 * 320x240.
 */
package jp.quadevex.akjrcp.text_douga.rcp;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;

import jp.quadevex.akjrcp.text_douga.DougaSystem;

public class TextDougaUtils {
/**
 * An empty value keeps 30 with no warning. The value "textdouga.video_fps.other" redirects to the
 * key of that name. A string that cannot be parsed, such as "abc", logs a warning and keeps 30.
 */
public static double getDefaultFPS(){
	String fpsv=Akj_betasPlugin.getDefault().getPreferenceStore().getString("textdouga.video_fps");
	double fps=30;
	if(!fpsv.equals("")){
		if(fpsv.equals("textdouga.video_fps.other")){
			fpsv=Akj_betasPlugin.getDefault().getPreferenceStore().getString( "textdouga.video_fps.other");
		}
		try{
		fps=Double.parseDouble(fpsv);
		}catch (Exception e) {
			DougaSystem.dougaLogger.warn(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga_wrong_fps"));
			fps=30;
		}
	}
	return fps;
	
}
public static int[] getDefaultSize(){
	String size=Akj_betasPlugin.getDefault().getPreferenceStore().getString("textdouga.video_size");
	if(size.equals("textdouga.video_size.other")){
		size=Akj_betasPlugin.getDefault().getPreferenceStore().getString("textdouga.video_size.other");
	}
	int[] widthHeight=null;
	// Any exception from sizeToWidthHeight is swallowed, so both an exception and a null result
	// reach the 320x240 fallback below.
	try{
		widthHeight= FFMpegUtils.sizeToWidthHeight(size);
	}catch (Exception e) {
	}
	if(widthHeight==null){
		DougaSystem.dougaLogger.warn(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga_wrong_size"));
		widthHeight=new int[]{320,240};
	}
	return widthHeight;
}
}
