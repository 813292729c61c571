/*
 * Turns a clip or a still image into numbered video frames, either as JPEG files in a directory or
 * as images handed to a VideoWriter. The clip methods start a VideoImageInput over a time range
 * and pull JPEG bytes from its JpegKeeper until it runs dry, the global DougaSystem.cancelling
 * flag is set, or a frame limit is hit; on reaching the limit or being finished by the writer they
 * ask the input to cancel. loopVideo decodes the clip once, then repeats those frames, with
 * optional solid-colour padding before each repeat, instead of decoding again. File names come
 * from toFileName, so each JPEG path depends on startIndex plus the running count.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.text_douga.DougaSystem;
import jp.quadevex.akjrcp.text_douga.VideoData;
import jp.quadevex.akjrcp.text_douga.VideoWriter;
import jp.quadevex.akjrcp.util.image.ImageUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextDougaVideoUtils {
	/**
	 * Public static logger used by every method here for cancellation, progress and loop messages.
	 */
	public static  Log log=LogFactory.getLog(TextDougaVideoUtils.class);
	
	/**
	 * Returns how many JPEGs were written, named from startIndex upward (startIndex 7 gives
	 * 00007.jpg first). A maxframe of 0 or below never equals the count after its increment, so it
	 * means no limit.
	 */
	public static int copyVideo(String ffmpegPath,String inputPath,double start,double duration,File exportDir,int startIndex,double fps,int width,int height,int maxframe) throws IOException{
		int writed=0;
		VideoImageInput videoInput=new VideoImageInput(ffmpegPath,inputPath,start,duration);
		videoInput.setFps(fps);
		videoInput.setWidth(width);
		videoInput.setHeight(height);
		
		JpegKeeper jpegKeeper=videoInput.getJpegKeeper();//1回だけ
		// The keeper is obtained before startInput, and the loop below treats a null from
		// nextImage as the end of the stream.
		videoInput.startInput();
		
		
		
		byte[] bytes;
		while((bytes=jpegKeeper.nextImage())!=null){
			if(DougaSystem.cancelling){
				log.info("dougasystem cancelled");
				break;
			}
			File jpegFile=new File(exportDir,toFileName("", startIndex+writed, 5, "jpg"));
			writed++;
			
			FileUtils.writeByteArrayToFile(jpegFile, bytes);
			log.trace("write:"+writed);
			// Reaching the limit also asks the input to stop, so the rest of the range is not
			// decoded.
			if(writed==maxframe){
				videoInput.setCanceling(true);
				break;
			}
		}
		
		
		
		
		return writed;
	}
	/**
	 * Returns the number of frames passed to writer.writeFrame, ending early as soon as writeFrame
	 * returns true.
	 */
	public static int copyVideo(VideoData videoData,VideoWriter writer,String ffmpegPath,String inputPath,double start,double duration,double fps,int width,int height) throws IOException{
		int writed=0;
		VideoImageInput videoInput=new VideoImageInput(ffmpegPath,inputPath,start,duration);
		videoInput.setFps(fps);
		videoInput.setWidth(width);
		videoInput.setHeight(height);
		
		JpegKeeper jpegKeeper=videoInput.getJpegKeeper();//1回だけ
		videoInput.startInput();
		
		
		
		byte[] bytes=null;
		BufferedImage img=null;
		boolean finished=false;
		while((bytes=jpegKeeper.nextImage())!=null){
			if(DougaSystem.cancelling){
				log.info("dougasystem cancelled");
				break;
			}
			
			// Frames are written one step behind decoding: the image decoded on the previous turn
			// is written first, so when the writer reports finished, the bytes just fetched are
			// dropped undecoded and the input is cancelled.
			if(img!=null){
				finished=writer.writeFrame(videoData,img);
				writed++;
				if(finished){
					videoInput.setCanceling(true);
					break;
				}
			}
			
			img=ImageIO.read(new ByteArrayInputStream(bytes));
			
			log.trace("write:"+writed);
			
		}
		// The last decoded image is still pending after the loop; it is written unless the writer
		// already finished, including after a cancel that broke out with an image pending.
		if(!finished &&img!=null){
			writer.writeFrame(videoData,img);
			writed++;
		}
		
		
		return writed;
	}
	
	
	
	/**
	 * Writes the same image frames times as maximum-quality JPEGs numbered from startIndex,
	 * stopping early on cancel; frames of 0 or less writes nothing.
	 */
	public static int copyImage(BufferedImage image,File exportDir,int startIndex,int frames) throws IOException{
		int writed=0;
		
		for(int i=0;i<frames;i++){
			if(DougaSystem.cancelling){
				log.info("dougasystem cancelled");
				break;
			}
			File jpegFile=new File(exportDir,toFileName("", startIndex+writed, 5, "jpg"));
			writed++;
			ImageUtils.writeJpegWithQuality(image, jpegFile, 1.0f);
		}
		
		
		return writed;
	}
	public static int copyImage(BufferedImage image,VideoData videoData,VideoWriter writer,int frames) throws IOException{
		int writed=0;
		
		for(int i=0;i<frames;i++){
			if(DougaSystem.cancelling){
				log.info("dougasystem cancelled");
				break;
			}
			writer.writeFrame(videoData,image);
			writed++;
			// Progress is logged once per 100 frames, e.g. at 100, 200 and 300.
			if(writed%100==0){
				log.info("copyImage writed:"+writed);
			}
		}
		
		return writed;
	}
	
	/**
	 * Returns the total frames written in exportDir. looptime is the number of passes (1 is a
	 * plain copy, -1 repeats until maxframe); padtime seconds of padcolor frames go before each
	 * repeat, never before the first pass.
	 */
	public static int loopVideo(String ffmpegPath,String input,double start,double duration,int looptime,double padtime,int padcolor,boolean cutInLoop,File exportDir,int startIndex,double fps,int width,int height,int maxframe) throws IOException{
		if(looptime==0){
			log.warn("loop is 0");
			return 0;
		}
		// An unlimited loop with no frame limit could never end, so nothing is written.
		if(looptime==-1 && maxframe==0){
			log.warn("it's never stop");
			return 0;
		}
		log.info("cutInLoop:"+cutInLoop);
		
		// Only this first pass decodes the source; later passes copy its files, so they must stay
		// in exportDir under startIndex to startIndex+firstWrite-1.
		int firstWrite=copyVideo(ffmpegPath,input, start, duration, exportDir, startIndex, fps,width,height,maxframe);//require videoPath
		
		if(looptime==1){
			return firstWrite;
		}
		log.info("first write:"+firstWrite);
		int writed=firstWrite;
		// The first pass already reached the limit, so there is nothing to repeat.
		if(writed>=maxframe && maxframe>0){
			return writed;
		}
		
		
		int looped=1;
		boolean loop=true;
		
		while(loop==true){
			if(loop && padtime>0){
				// Truncated to whole frames: fps 29.97 and padtime 1.5 give 44 padding frames.
				int colorframe=(int) (fps*padtime);
				for(int i=0;i<colorframe;i++){
					if(DougaSystem.cancelling){
						log.info("dougasystem cancelled");
						return writed;
					}
					String colorPath=new File(exportDir,toFileName("", startIndex+writed, 5, "jpg")).getAbsolutePath();
					writeColorImage(width, height, colorPath, padcolor);
					writed++;
					// Reaching the limit inside padding returns at once, whatever cutInLoop says.
					if(writed==maxframe){
						return writed;
					}
				}
				log.info("pad:"+colorframe+" color"+padcolor);
			}
			
			
			for(int i=0;i<firstWrite;i++){
				String srcPath=new File(exportDir,toFileName("", startIndex+i, 5, "jpg")).getAbsolutePath();
				String destPath=new File(exportDir,toFileName("", startIndex+writed, 5, "jpg")).getAbsolutePath();
				FileUtils.copyFile(new File(srcPath),new File(destPath));
				writed++;
				
				// With cutInLoop the output stops exactly at maxframe; otherwise the current pass
				// is finished, so the total can exceed maxframe, and no further pass starts. The
				// test is equality, so once writed is past maxframe it no longer fires.
				if(writed==maxframe){
					if(cutInLoop){
						return writed;
					}else{
						loop=false;
					}
					
				}
			}
			
			
			
			// looped starts at 1 for the first pass, so with looptime 3 the test lets one repeat
			// through (2 != 3) and stops after the second (3 == 3), giving three passes. looptime
			// -1 never matches, leaving maxframe or a cancel seen during padding to end the loop.
			loop&=(looped+1)!=looptime;
			
			
			
			
			looped++;
			log.info("loop:"+looped+" write"+writed);
			
		}
		return writed;
	}
	/**
	 * Decodes the clip into the writer's working directory, then hands every frame, padding
	 * included, to writer.writeFrame.
	 */
	public static int loopVideo(VideoData videoData,VideoWriter writer,String ffmpegPath,String input,double start,double duration,int looptime,double padtime,int padcolor,boolean cutInLoop,double fps,int width,int height) throws IOException{
		if(looptime==0){
			log.warn("loop is 0");
			return 0;
		}
		if(looptime==-1 && writer.getMaxFrame()==0){
			log.warn("it's never stop");
			return 0;
		}
		log.info("cutInLoop:"+cutInLoop);
		
		// Frames are numbered after what the writer already holds and the limit becomes its
		// remaining budget: max 300 with 120 written gives startIndex 121 and maxframe 180. A
		// writer already at or past its max gives 0, which copyVideo treats as no limit.
		int startIndex=writer.getWrited()+1;
		int maxframe=Math.max(0,writer.getMaxFrame()-writer.getWrited());
		
		int firstWrite=copyVideo(ffmpegPath,input, start, duration, writer.getWorkingDir(), startIndex, fps,width,height,maxframe);//require videoPath
		
		// Each decoded frame is read back from the working file at the same index it was named
		// with, so the first pass reaches the writer only after decoding ends.
		for(int i=0;i<firstWrite;i++){
			
			File frame=writer.getWorkingFrameFile(i+startIndex);
			
			BufferedImage image=ImageIO.read(frame);
			
			writer.writeFrame(videoData, image);
		}
		
		
		
		if(looptime==1){
			return firstWrite;
		}
		log.info("first write:"+firstWrite);
		int writed=firstWrite;
		if(writed>=maxframe && maxframe>0){
			return writed;
		}
		
		
		int looped=1;
		boolean loop=true;
		
		while(loop==true){
			if(loop && padtime>0){
				int colorframe=(int) (fps*padtime);
				for(int i=0;i<colorframe;i++){
					if(DougaSystem.cancelling){
						log.info("dougasystem cancelled");
						return writed;
					}
					// A fresh solid image is built for every padding frame.
					BufferedImage colorImage=makeColorImage(width, height, padcolor);
					writer.writeFrame(videoData, colorImage);
					writed++;
					if(writed==maxframe){
						return writed;
					}
				}
				log.info("pad:"+colorframe+" color"+padcolor);
			}
			
			
			for(int i=0;i<firstWrite;i++){
				File frame=writer.getWorkingFrameFile(i+startIndex);
				BufferedImage image=ImageIO.read(frame);
				writer.writeFrame(videoData, image);
				writed++;
				
				// Like the padding check, this compares against the remaining maxframe.
				if(writed==maxframe){
					if(cutInLoop){
						return writed;
					}else{
						loop=false;
					}
					
				}
			}
			
			
			
			loop&=(looped+1)!=looptime;
			
			
			
			
			looped++;
			log.info("loop:"+looped+" write"+writed);
			
		}
		return writed;
	}
	
	
	/**
	 * Writes a solid frame with ImageIO's default JPEG settings, unlike copyImage's explicit
	 * quality 1.0.
	 */
	public static void writeColorImage(int width,int height,String path,int color) throws IOException{
		ImageIO.write(makeColorImage(width, height, color), "jpeg", new File(path));
		
		
	}
	
	public static BufferedImage makeColorImage(int width,int height,int color){
		BufferedImage bimage=new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = bimage.getGraphics();
		// Color(int) takes the low 24 bits as RGB with full opacity, so 0x0000FF is blue and
		// higher bits are ignored.
		g.setColor(new Color(color));
		g.fillRect(0, 0, width, height);
		return bimage;
	}
	
	//for image convert
	public static String toFileName(String header,int index,int digits,String extension){
		String value=header;
		String c=index+"" ;
		// Left-pads the index with zeros to at least digits characters but never truncates: ("",
		// 42, 5, "jpg") gives 00042.jpg and 123456 stays 123456.jpg.
		while(c.length()<digits){
			c="0"+c;
		}
		value+=c;
		value+="."+extension;
		return value;
	}
	
	
}
