/*
 * Applies a per-frame image effect to a video and re-encodes the result as FLV, using two ffmpeg
 * processes joined by this class. start parses the input with FFMpegFLVParser, copies any audio to
 * a temporary MP3, then launches three threads: a reader process that decodes frames into a pipe,
 * a writer process that encodes frames from a pipe, and ReadyGo, which waits until both pipes
 * exist. ReadyGo then runs fileConvert, which passes each frame through a temporary file to the
 * subclass's effect and sends the result to the writer. The image types must be set before start,
 * because fileConvert picks its temp files and decoding path from them.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class FFMpegFLVFileEffector {
	
	// fields
	private String ffmpegPath;
	
	private File inputFile;
		
	private File outputFile;
	
	/**
	 * Passed to the writer as "-b 2000k"; there is no setter, so every instance uses 2000.
	 */
	private int bitrate = 2000;
	
	private FFMpegJpegPipeReader fFMpegJpegPipeReader;
	
	private FFMpegJpegPipeWriter fFMpegJpegPipeWriter;
	
	/**
	 * Set from the reader's thread by IProcesListener.started and polled by ReadyGo; conversion
	 * cannot begin until both flags are true.
	 */
	private boolean readyRead;
	
	private boolean readyWrite;
	
	private File tmpMP3;
	
	/**
	 * Defaults to 0, which is IMAGE_JPEG; any value other than the two constants leaves
	 * fileConvert without a temp input file.
	 */
	private int inputImageType;
	
	private int outputImageType;

	/**
	 * JPEG
	 */
	public static final int IMAGE_JPEG = 0;
	/**
	 * BMP
	 */
	public static final int IMAGE_BMP = 1;
	
	/**
	 * Set by the listeners when each ffmpeg process exits; readable through isDoneRead and
	 * isDoneWrite.
	 */
	private boolean doneRead;
	
	private boolean doneWrite;
	
	public static Log log = LogFactory.getLog(FFMpegFLVFileEffector.class);
	
	/**
	 * Static, so it is shared by every instance; fileConvert resets it to 0 and counts frames
	 * written.
	 */
	public static long doneFrames = 0;
	
	/**
	 * constructor
	 * @param ffmpegPath ffmpeg path
	 * @param input input file
	 * @param output output file
	 */
	public FFMpegFLVFileEffector(String ffmpegPath,File input,File output){
		super();
		// init
		this.ffmpegPath = ffmpegPath;
		this.inputFile = input;
		this.outputFile = output;
				
	}
	
	/**
	 * effect
	 * @param input input file
	 * @param output output file
	 */
	public abstract  void effect(File input, File output);
	
	/**
	 * start
	 */
	public void start(){
		
		// parse infomation
		FLVInfomation info;
		// The parse gives the audio flag, which decides whether an MP3 is extracted, and the frame
		// rate, which becomes the writer's "-r" input option.
		info = new FFMpegFLVParser(ffmpegPath).parseFile(new File(inputFile.getAbsolutePath()));
		
		log.info(info.toString()); // print parsed info
		
		// extract mp3
		if(info.isHaveAudio()){
			try {
				// The temp MP3 is removed when the JVM exits; the writer command reads it later as
				// a second input.
				tmpMP3 = File.createTempFile("temp",".mp3");
				tmpMP3.deleteOnExit();
				String[] mp3copy = FFMpegCommandUtil.copyAudioCommand(ffmpegPath, 
						inputFile.getAbsolutePath(), tmpMP3.getAbsolutePath());
				SimpleCommandExecuter executer = new SimpleCommandExecuter(mp3copy);
				executer.execute();
			} catch (IOException e) {
				e.printStackTrace();
			}						
		}
		
		// make JPEG reader
		fFMpegJpegPipeReader = new FFMpegJpegPipeReader(ffmpegPath,inputFile.getAbsolutePath(),new String[0] );
		// The listener flips readyRead when the reader's pipe exists and, on exit, schedules the
		// writer's shutdown.
		fFMpegJpegPipeReader.setProcessListener(new IProcesListener());
		// start process
		Thread t = new Thread(fFMpegJpegPipeReader );
		t.start();
		
		// make JPEG Writer
		if (info.isHaveAudio()){		
		// The "-r" rate goes before the pipe input, so a parsed 29.97 gives "-r 29.97"; the MP3 is
		// added as a second input and its audio is copied without re-encoding.
		fFMpegJpegPipeWriter = new FFMpegJpegPipeWriter(ffmpegPath,true
					,new String[]{"-r",""+info.getVideoRate()},
				  new String[]{"-i",tmpMP3.getAbsolutePath(),"-b",bitrate+"k","-vcodec","flv","-acodec","copy"}, 
				  outputFile.getAbsolutePath() );
		} else {
			// Without audio, "-an" drops any audio track from the output.
			fFMpegJpegPipeWriter = new FFMpegJpegPipeWriter(ffmpegPath,true
					,new String[]{"-r",""+info.getVideoRate()},
				  new String[]{"-b",bitrate+"k","-vcodec","flv","-an"}, 
				  outputFile.getAbsolutePath() );
		}
		
	    System.out.println(ArrayUtils.toString(fFMpegJpegPipeWriter.getCommand()));
		
		fFMpegJpegPipeWriter.setProcessListener(new IProcesListener2());
		// start process
		Thread t2 = new Thread( fFMpegJpegPipeWriter);
		t2.start();
		
		// The pipe streams are created inside each run(), so ReadyGo must wait for both started
		// callbacks before calling the getters.
		Thread ready = new Thread(new ReadyGo());
		ready.start();
	}
	
	/**
	 * cancel conversion
	 */
	public void cancel(){
		// Both fields are assigned in start, so this must be called after start.
		fFMpegJpegPipeReader.cancel();
		fFMpegJpegPipeWriter.cancel();
	}
	
	/**
	 * Read Listener
	 *
	 */
	public class IProcesListener implements ProcessListener{


		/* (non-Javadoc)
		 * @see jp.quadevex.akjrcp.ffmpeg.ProcessListener#finished()
		 */
		public void finished() {
			// After the reader process exits, the writer gets 15 seconds before being destroyed,
			// whatever the conversion loop has done by then.
			doneRead = true;
			try {
				Thread.sleep(15*1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			fFMpegJpegPipeWriter.cancel();
	
		}

		/* (non-Javadoc)
		 * @see jp.quadevex.akjrcp.ffmpeg.ProcessListener#started()
		 */
		public void started() {
			// readyイベント(Read)
			readyRead = true;
		}
		
	}
	
	/**
	 * Write Listener
	 *
	 */
	public  class IProcesListener2 implements ProcessListener{


		/* (non-Javadoc)
		 * @see jp.quadevex.akjrcp.ffmpeg.ProcessListener#finished()
		 */
		public void finished() {
			doneWrite = true;
		}

		/* (non-Javadoc)
		 * @see jp.quadevex.akjrcp.ffmpeg.ProcessListener#started()
		 */
		public void started() {
			// readyイベント(Write)
			readyWrite = true;
			
		}
		
	}
	
	/**
	 * Start conversion
	 *
	 */
	public class ReadyGo implements Runnable{

		public void run() {
			// readyを待つ
			while((!readyRead)||(!readyWrite)){
				try {
					Thread.sleep(1*10L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			
			// Go!
			try {
				// The whole frame loop runs on this ReadyGo thread.
				fileConvert(fFMpegJpegPipeReader.getJpegPipeReader(),
						fFMpegJpegPipeWriter.getJpegPipeWriter());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * convert
	 * @param reader input
	 * @param writer output
	 * @throws IOException 
	 */
	private void fileConvert(JpegPipeReader reader,
			JpegPipeWriter writer) throws IOException {
		byte[] imgbyte = null;
		
		// Only the extension differs; the same two temp files are overwritten on every frame.
		if(inputImageType == IMAGE_JPEG){
			tmpInputImage = File.createTempFile("effect",".jpg");
		}else if(inputImageType == IMAGE_BMP){
			tmpInputImage = File.createTempFile("effect",".bmp");
		}
		tmpInputImage.deleteOnExit();
		
		if(outputImageType == IMAGE_JPEG){
			tmpOutputImage = File.createTempFile("effect",".jpg");
		}else if(outputImageType == IMAGE_BMP){
			tmpOutputImage = File.createTempFile("effect",".bmp");
		}
		tmpOutputImage.deleteOnExit();
		doneFrames = 0;
		// A null from nextImage ends the loop, which is the normal stop once the reader's pipe is
		// exhausted.
		while((imgbyte = reader.nextImage()) != null){
			System.out.println("readed:"+
					(doneFrames+1)
					+","+imgbyte.length + "bytes");
			try {
				BufferedImage bimage ;
				
				
				if( inputImageType == IMAGE_JPEG ){
					// JPEG frames are written byte for byte; BMP frames are decoded with ImageIO
					// and saved as BMP, and a frame that fails to decode stops the loop.
					FileUtils.writeByteArrayToFile(tmpInputImage, imgbyte);
				}else if(inputImageType == IMAGE_BMP){
					bimage= ImageIO.read(new ByteArrayInputStream( imgbyte));
					System.out.println("read image:"+(doneFrames+1));
					if(bimage== null){
						System.out.println("img:null");
						break;
					}
					ImageIO.write(bimage, "BMP", tmpInputImage);
				}
					
				System.out.println("pre effect:" +
						(doneFrames+1));
				// The subclass reads tmpInputImage and must leave its result in tmpOutputImage
				// before returning.
				this.effect(tmpInputImage,tmpOutputImage);
				System.out.println("effected:" +
						(doneFrames+1));

				if(outputImageType == IMAGE_JPEG){
					
					// For JPEG the file bytes are streamed as-is; for BMP the file is decoded and
					// the BufferedImage overload of writeJpeg is used.
					writer.writeJpeg( new FileInputStream(tmpOutputImage) );
				}else if(outputImageType == IMAGE_BMP){
					bimage = ImageIO.read( tmpOutputImage );
					writer.writeJpeg(bimage);
				}
				
				System.out.println("writed:" +
						(doneFrames+1));
				
				doneFrames++;
				
				// 100フレームで GC
				if(doneFrames % 100 == 0){
					System.gc();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException on one frame ends the loop, but the reader and writer are still
				// closed below.
				break;
			}
		}
		// Closing the writer ends the encoder's pipe input.
		reader.close();
		writer.close();
			
	}
	
	
	private File tmpInputImage;
	
	private File tmpOutputImage;

	
	/* -getter/setter ------------------------------------ */
	/**
	 * @return
	 */
	public int getInputImageType() {
		return inputImageType;
	}

	/**
	 * @param inputImageType
	 */
	public void setInputImageType(int inputImageType) {
		this.inputImageType = inputImageType;
	}

	/**
	 * @return
	 */
	public int getOutputImageType() {
		return outputImageType;
	}

	/**
	 * @param outputImageType
	 */
	public void setOutputImageType(int outputImageType) {
		this.outputImageType = outputImageType;
	}

	/**
	 * @return
	 */
	public boolean isDoneRead() {
		return doneRead;
	}

	/**
	 * @param doneRead
	 */
	public void setDoneRead(boolean doneRead) {
		this.doneRead = doneRead;
	}

	/**
	 * @return
	 */
	public boolean isDoneWrite() {
		return doneWrite;
	}

	/**
	 * @param doneWrite
	 */
	public void setDoneWrite(boolean doneWrite) {
		this.doneWrite = doneWrite;
	}

	/**
	 * @return
	 */
	public FFMpegJpegPipeReader getFFMpegJpegPipeReader() {
		return fFMpegJpegPipeReader;
	}

	/**
	 * @param mpegJpegPipeReader
	 */
	public void setFFMpegJpegPipeReader(FFMpegJpegPipeReader mpegJpegPipeReader) {
		fFMpegJpegPipeReader = mpegJpegPipeReader;
	}

	/**
	 * @return
	 */
	public FFMpegJpegPipeWriter getFFMpegJpegPipeWriter() {
		return fFMpegJpegPipeWriter;
	}

	/**
	 * @param mpegJpegPipeWriter the mpegJpegPipeWriter to set
	 */
	public void setFFMpegJpegPipeWriter(FFMpegJpegPipeWriter mpegJpegPipeWriter) {
		fFMpegJpegPipeWriter = mpegJpegPipeWriter;
	}
}
