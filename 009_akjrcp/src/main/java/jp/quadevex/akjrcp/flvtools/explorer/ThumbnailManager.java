/*
 * Keeps JPEG thumbnails of video files in a "thumbs" folder under the working directory and loads
 * them as SWT images. A thumbnail's name is built from the file's length, its modification time
 * and an MD5Util digest, so a changed file gets a new name. The old thumbnail stays until one of
 * the clearThumbnails methods deletes it. A missing thumbnail is made by running ffmpeg and
 * waiting for one 160x120 frame. loadThumbnail uses Display.getCurrent, so it runs on an SWT
 * display thread.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.util.DoNothingProcessPrinter;
import jp.quadevex.akjrcp.util.MD5Util;
import jp.quadevex.akjrcp.util.ProcessMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ThumbnailManager {
	/**
	 * Messages are logged under the ExplorerView category, not this class.
	 */
	public static Log log = LogFactory.getLog(ExplorerView.class);
	/**
	 * Resolved once, at class load, from the user.dir property.
	 */
	public static File baseDirectory = new File(System.getProperty("user.dir"), "thumbs");
	/**
	 * 1000*60*60*24*30*3 = 7,776,000,000 ms, about 90 days; the L keeps the product in long, since
	 * it is more than the int maximum of about 2.1 billion.
	 */
	public static long expiretime = 1000L * 60 * 60 * 24 * 30 * 3;//3month
	
	public static Image loadThumbnail(File file) {
		return loadThumbnail(file, null);
	}
	public static Image loadThumbnail(File file,Image noimg) {
		if(!file.exists()){
			return noimg;
		}
		if(!isExistThumbnail(file)){
			// Empty files never reach ffmpeg, so they end with noimg.
			if(file.length() > 0)
				makeThumbnail(file);
		}
		File thumbFile = toThumbnailPath(file);
		if(!thumbFile.exists()){
			return noimg;
		}
		// The caller owns the returned Image and must dispose it.
		return new Image(Display.getCurrent(), thumbFile.getAbsolutePath());
	}
	/**
	 * expiretime expire所定時間
	 * expire まで一秒の場合 1000
	 */
	public static void clearThumbnails() {
		String[] thumbs = getThumbs();
		if(thumbs == null){
			log.warn("file not found " + baseDirectory);
		}
		log.info("expire:"+expiretime);
		for (int i = 0; i < thumbs.length; i++) {
			File file = new File(thumbs[i]);
			// A thumbnail last written 100 days ago passes its 90-day limit and is deleted; one
			// from 80 days ago stays.
			if(file.lastModified() + expiretime < System.currentTimeMillis()){
				log.info("delete:"+file.getAbsolutePath() + new Date(file.lastModified() + expiretime) + " last=" + new Date(System.currentTimeMillis()));
				file.delete();
			}
		}
	}
	/**
	 * Deletes every thumbnail except those of keepFiles; paths are matched as absolute-path
	 * strings, and keep files that no longer exist are skipped because their path is null.
	 */
	public static void clearThumbnails(String [] keepFiles) {

		ArrayList array = new ArrayList();
		
		String[] thumbs = getThumbs();
		
		if(thumbs == null){
			log.warn("file not found " + baseDirectory);
		}
		for (int i = 0; i < thumbs.length; i++) {
			array.add(thumbs[i]);
		}
		for (int i = 0; i < keepFiles.length; i++) {
			File thumbFile = toThumbnailPath(new File(keepFiles[i]));
			if(thumbFile == null){
				continue;
			}
			String thumb = thumbFile.getAbsolutePath();
			array.remove(thumb);
		}
		log.info("array-length:"+array.size());
		
		String[] files = (String[]) array.toArray(new String [0]);
		
		for (int i = 0; i < files.length; i++) {
			boolean b = new File(files[i]).delete();
			if(b){
				log.info("delete file:" + files[i] );
			}else{
				log.warn("delete faild:" + files[i]);
			}
			
		}
		
	}
	/**
	 * Only regular files ending in ".jpg" count; it returns an empty array when the folder does
	 * not exist.
	 */
	public static String [] getThumbs(){
		ArrayList array = new ArrayList();
		if(!baseDirectory.exists()){
			return new String[0];
		}
		String[] list = baseDirectory.list();
		for (int i = 0; i < list.length; i++) {
			File file = new File(baseDirectory,list[i]);
			if(file.isFile() && file.getName().endsWith(".jpg")){
				array.add(file.getAbsolutePath());
			}	
		}
		return (String [])array.toArray(new String[0]);
	}
	public static void debugArray(String [] array){
		String v = "";
		for (int i = 0; i < array.length; i++) {
			v = v + "\"" +array[i] + "\"" + " ";
		}
		// The quoted arguments are written to the plugin's shared process printer.
		Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(v + "\n");
	}

	
	/**
	 * Blocks until ffmpeg exits. -ss is placed after -i, so ffmpeg decodes up to that time before
	 * grabbing one 160x120 frame. It returns silently if no ffmpeg is set (FFMpegUI, as the
	 * explorer view).
	 */
	public static void makeThumbnail(File file,int second,File output){
		ProcessMonitor monitor = null;
		Runtime runtime = Runtime.getRuntime();
		//ffmpeg -i "filename.wmv" -f image2 -ss 00:02:35 -vframes 1 -s 160x120 "filename.jpg"
		ArrayList param = new ArrayList();
		String ffmpegPath = FFMpegUI.getFFmpegOrPureFFMpeg();
		if(ffmpegPath == null){
			log.warn("ffmpeg not found");
			return;
		}
		// Creates the thumbs folder so ffmpeg can write the image there.
		output.getParentFile().mkdirs();
		param.add(ffmpegPath);
		// -y lets ffmpeg overwrite an existing image without asking.
		param.add("-y");

		param.add("-i");
		param.add(file.getAbsolutePath());

		param.add("-f");
		param.add("image2");
		
  		param.add("-ss");
 		String time = toTimeString(second);
 		param.add(time);
 		
		param.add("-vframes");
		param.add("1");
		
		param.add("-s");
		param.add("160x120");
		
		param.add(output.getAbsolutePath());

		try {
			String[] arg = (String[]) param.toArray(new String[0]);
			debugArray(arg);
			Process p = runtime.exec(arg);
			monitor = new ProcessMonitor(p, new DoNothingProcessPrinter());
			monitor.startMonitor();
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 3725 splits into 1 h, 125 s, then 2 min, 5 s, giving "01:02:05"; 100 hours or more gives a
	 * three-digit hour field.
	 */
	public static String toTimeString(int second) {
		int hour = (int)(second / 3600);
		second = second % 3600;
		int min = (int)(second / 60);
		second = second % 60;
		String str = "";
		if(hour < 10)
			str += "0" + hour;
		else
			str += hour;
		str += ":";
		if(min < 10)
			str += "0" + min;
		else
			str += min;
		str += ":";
		if(second < 10)
			str += "0" + second;
		else
			str += second;
		
		return str;
	}
	public static void makeThumbnail(File file){
		int second = 5;
		// Files under 204,800 bytes take their frame at 0 seconds; larger ones take it at 5
		// seconds.
		if(file.length() < 1024 * 200){
			second = 0;
		}
		File output = toThumbnailPath(file);
		makeThumbnail(file, second, output);
	}

	/*
	 * thumbnail name: size_lastModified_md5.jpg
	 */

	public static boolean isExistThumbnail(File file) {
		return toThumbnailPath(file).exists();
	}
	public static File toThumbnailPath(File file) {
		if(file.exists()){
			// Example name: "1048576_<lastModified>_<md5>.jpg"; touching or editing the file
			// changes the name.
			return new File(baseDirectory,file.length() + "_" + file.lastModified() + "_" + MD5Util.getMD5(file, 256) +".jpg");
		}else{
			return null;// no thumbnail for a missing file
		}
	}
}
