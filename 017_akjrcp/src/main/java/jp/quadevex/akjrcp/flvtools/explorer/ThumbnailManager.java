/*
 * Caches small JPEG thumbnails of media files in a folder under the working directory, creating
 * each one by running the ffmpeg executable named by the plugin's preference store. loadThumbnail
 * maps a source file to a cache name through toThumbnailPath, calls makeThumbnail when that name
 * is absent, and wraps the result in an SWT Image. The two clearThumbnails methods list cached
 * .jpg files through getThumbs and delete either old entries or those no kept source maps to. All
 * state lives in static fields.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.util.DoNothingProcessPrinter;
import jp.quadevex.akjrcp.util.MD5Util;
import jp.quadevex.akjrcp.util.ProcessMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ThumbnailManager {

	public static Log log = LogFactory.getLog(ExplorerView.class);
	
	public static File baseDirectory = new File(System.getProperty("user.dir")+"\\"+"thumbs");
	/**
	 * The L suffix keeps the product in long arithmetic; 7,776,000,000 ms would overflow an int.
	 */
	public static long expiretime = 1000L*60*60*24*30*3;	// 90 days

	public static Image loadThumbnail(File file) {
		return loadThumbnail(file,null);
	}
	
	public static Image loadThumbnail(File file,Image noimg) {
		if(!file.exists())
			return noimg;
		// Empty files are never handed to ffmpeg, so they fall through to the noimg result.
		if(!isExistThumbnail(file) && file.length() > 0)
			makeThumbnail(file);
		File thumbFile = toThumbnailPath(file);
		// The second check catches a run where ffmpeg was missing or produced no output.
		if(!thumbFile.exists())
			return noimg;
		// Display.getCurrent is only non-null on the UI thread, and the caller owns the returned
		// Image and must dispose it.
		return new Image(Display.getCurrent(), thumbFile.getAbsolutePath());
	}

	public static void clearThumbnails() {
		String[] list = getThumbs();
		if(list == null) {
			log.warn("file not found " + baseDirectory);
		}
		log.info("expire:"+expiretime);
		for (int i = 0; i < list.length; i++) {
			File file = new File(list[i]);
			// Age is taken from the thumbnail's own modification time; one written 91 days ago is
			// deleted, one written 89 days ago is kept.
			if(file.lastModified() + expiretime < System.currentTimeMillis()) {
				log.info("delete:"+file.getAbsolutePath() +new Date((file.lastModified() + expiretime)) +" last=" +new Date(System.currentTimeMillis()));
				file.delete();
			}
		}
	}
	
	public static void clearThumbnails(String[] keepFiles) {
		ArrayList array = new ArrayList();
		String[] list = getThumbs();
		if(list == null) {
			log.warn("file not found " + baseDirectory);
		}
		for (int i = 0; i < list.length; i++) {
			array.add(list[i]);
		}
		for (int i = 0; i < keepFiles.length; i++) {
			// A kept file that no longer exists yields null and protects nothing.
			File thumbFile = toThumbnailPath(new File(keepFiles[i]));
			if(thumbFile == null)
				continue;
			String thumb = thumbFile.getAbsolutePath();
			// Matching is by absolute path string, so a kept source whose size, time or content
			// changed no longer protects its old thumbnail.
			array.remove(thumb);
		}
		log.info("array-length:"+array.size());
		String[] deleteFiles = (String[]) array.toArray(new String[]{});
		for (int i = 0; i < deleteFiles.length; i++) {
			boolean b = new File(deleteFiles[i]).delete();
			if(b)
				log.info("delete file:"+deleteFiles[i] );
			else
				log.warn("delete faild:"+deleteFiles[i] );
		}
	}

	public static String[] getThumbs() {
		ArrayList array = new ArrayList();
		if(baseDirectory.exists()) {
			String[] list = baseDirectory.list();
			// File.list returns null on an I/O error; an empty array keeps callers from looping
			// over null.
			if(list == null) {
				log.info("security problem:"+baseDirectory.getAbsolutePath());
				return new String[] {};
			}
			for (int i = 0; i < list.length; i++) {
				File tmp = new File(baseDirectory,list[i]);
				if(tmp.isFile() && tmp.getName().endsWith(".jpg"))
					array.add(tmp.getAbsolutePath());
			}
		}
		return (String[]) array.toArray(new String[] {});
	}

	public static void debugArray(String[] array) {
		String v = "";
		for (int i = 0; i < array.length; i++) {
			v +="\""+array[i]+"\"" +" ";
		}
		Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(v+"\n");
	}
	
	public static void makeThumbnail(File file, int second,File output) {
		ProcessMonitor monitor = null;
		Process p;
		Runtime runtime = Runtime.getRuntime();
		ArrayList param = new ArrayList();
		if(Akj_betasPlugin.getDefault() == null)
			return;
		IPreferenceStore store = Akj_betasPlugin.getDefault().getPreferenceStore();
		String ffmpegPath = store.getString("ffmpeg_path");
		File ffmpegFile = new File(ffmpegPath);
		if(!ffmpegFile.exists()) {
			log.warn("ffmpeg not found");
			return;
		}
		param.add(ffmpegPath);
		param.add("-i");
		param.add(file.getAbsolutePath());
		param.add("-f");
		param.add("image2");
		param.add("-ss");
		String timeLabel = toTimeString(second);
		param.add(timeLabel);
		param.add("-vframes");
		param.add("1");
		param.add("-s");
		param.add("160x120");
		param.add(output.getAbsolutePath());
		try {
			String[] arg = (String[]) param.toArray(new String[0]);
			p = runtime.exec(arg);
			monitor = new ProcessMonitor(p,new DoNothingProcessPrinter());
			monitor.startMonitor();
			try {
				// Blocking here lets loadThumbnail test for the output file right after this
				// returns.
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats a number of seconds as HH:MM:SS.
	 */
	public static String toTimeString(int second) {
		// For 3725 seconds: hour 1, remain 125, minute 2, second 5, giving "01:02:05".
		int hour = (second /3600);
		int remain = (second % 3600);
		int minute = remain / 60;
		second = second % 60;
		String ret = "";
		if(hour < 10)	ret += "0" +hour;
		else			ret += hour ;
		ret += ":";
		if(minute < 10)	ret += "0" + minute;
		else			ret += minute;
		ret += ":";
		if(second < 10)	ret += "0" + second;
		else			ret += second;
		return ret;
	}
	
	public static void makeThumbnail(File file) {
		int second = 5;
		// Files under 204,800 bytes take the first frame; larger ones take the frame at 00:00:05.
		if(file.length() < 1024*200)
			second = 0;
		File output = toThumbnailPath(file);
		makeThumbnail(file,second,output);
	}

	public static boolean isExistThumbnail(File file) {
		// Throws NullPointerException for a missing file, since toThumbnailPath then returns null;
		// loadThumbnail checks existence first.
		return toThumbnailPath(file).exists();
	}

	/**
	 * Returns the thumbnail file for the given file, or null if the file does not exist.
	 */
	public static File toThumbnailPath(File file) {
		if(file.exists())
			return new File(baseDirectory,file.length()+"_"+file.lastModified()+"_"+MD5Util.getMD5(file, 256)+".jpg");
		return null;
	}
	
}
