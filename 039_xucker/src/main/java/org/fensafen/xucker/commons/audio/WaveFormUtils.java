/*
 * Reduces audio files to coarse waveform bytes for drawing. Each pick takes byte 1 of one frame,
 * and picks are spaced a fixed number of frames apart. The File list variant opens the stream and
 * hands it to the stream variant, which groups picks into arrays of at most maxByte.
 * toWavEmptyValue builds zero-filled arrays of the same shape from a duration alone. A Canceller,
 * polled before each read, ends a parse early with an empty result, and errors are printed and
 * give null.
 */
package org.fensafen.xucker.commons.audio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WaveFormUtils {
	public static Log log = LogFactory.getLog(WaveFormUtils.class);

	/**
	 * wavファイルへの読み込みは以降のメソッドを使う。
	 * ここでは長さに応じた空の配列のリストを生成する。
	 * @param splitframe 秒
	 * @param duration 長さ(ミリ秒)
	 * @param maxByte 1配列あたりの最大件数
	 * @return 空の配列のリスト
	 */
	public static List toWavEmptyValue(double splitframe,long duration,int maxByte){
		List list = new ArrayList();
		// Example: duration 2500 ms with splitframe 0.01 gives 250 values, so maxByte 100 yields
		// arrays of 100, 100 and 50.
		int size = (int)(duration /(1000.0*splitframe));
		int arraySize = (int)(size/maxByte);
		int byteSize = size%maxByte;
		for(int i=0;i<arraySize;i++){
			byte[] tmpb = new byte[maxByte];
			list.add(tmpb);
		}
		if(byteSize>0){
			byte tmpb[] = new byte[byteSize];
			list.add(tmpb);
		}
		return list;
	}

	//固定長の配列のリストを返す。
	public static List toWavValue(double splitframe,File file,int maxByte,Canceller canceller){
		log.trace("toWavValue:"+splitframe +"," +file.getAbsolutePath()+","+maxByte);
		try {
			InputStream is = new FileInputStream(file);
			AudioInputStream s = null;
			// Both extensions take the same call, matched without regard to case.
			if(file.getName().toLowerCase().endsWith(".wav")){
				 s = AudioSystem.getAudioInputStream(is);
			}else if(file.getName().toLowerCase().endsWith(".mp3")){
				 s = AudioSystem.getAudioInputStream(is);
			}

			return	toWavValue(splitframe,s,maxByte,canceller);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedAudioFileException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static class Canceller{
		private boolean canceld;

		public boolean isCanceld() {
			return canceld;
		}

		public void setCanceld(boolean canceld) {
			this.canceld = canceld;
		}
	};
	/**
	 * The stream is closed through the buffered wrapper once it is drained.
	 */
	public static List toWavValue(double splitframe,AudioInputStream s,int maxByte,Canceller canceller){
		List ret = new ArrayList<byte[]>();
		List<Byte> v = new ArrayList();
		try {
			AudioFormat format = s.getFormat();
			// For example, 44100 Hz with splitframe 0.01 gives 441 frames per segment.
			double persample = format.getFrameRate() * splitframe; //1区間あたりのフレーム数
			log.trace("framerate="+format.getFrameRate()+" minPixelRate="+ splitframe);
			log.trace("persample:"+ persample);
			log.trace("channel:"+ format.getChannels());
			int byteBit = format.getSampleSizeInBits()/8;
			log.debug("byteBit:"+ byteBit);
			int per =format.getChannels()*byteBit; //１フレーム長
			long index =0;
			long start = System.currentTimeMillis();
			long readed = 0;
			long countWrited = 0;
			// tmp is sized to one frame, for example 4 bytes for 16-bit stereo, so each read
			// advances index by one.
			byte tmp[] = new byte[per];
			int bt =0;
			BufferedInputStream binput = new BufferedInputStream(s, 1024*100);
			while(( bt = binput.read(tmp))!=-1){
				if(canceller != null ){
					if( canceller.isCanceld()){
						log.info("cancelld");
						return new ArrayList();
					}
				}
				// Requiring at least two bytes ensures tmp[1] was filled by this read.
				if(bt>1){
					// A frame is picked when index reaches floor(countWrited*persample); with 441
					// this picks frames 0, 441, 882 and so on.
					if(index == (long)((double)countWrited * persample)){
						countWrited ++;
						v.add(new Byte(tmp[1]));
					}
					// Each full chunk of maxByte values is moved into ret and a fresh list is
					// started.
					if(v.size() == maxByte){
						ret.add(ArrayUtils.toPrimitive(v.toArray(new Byte[v.size()])));
						v = new ArrayList<Byte>();
					}
				}
				index++;
				readed += bt;
			}
			log.debug("parsetime:"+(System.currentTimeMillis()-start)+"ms");
			binput.close();

			log.trace("total time="+(double)v.size() /persample);
			log.trace("size:"+ v.size());
			// The last, shorter chunk is added only if it holds values, so an empty stream returns
			// an empty list.
			if(v.size()>0){
				ret.add(ArrayUtils.toPrimitive(v.toArray(new Byte[v.size()])));
			}
			return ret;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds one flat array instead of chunks. Each read fetches up to one second of frames, and
	 * px = 1/perms picks are taken per second.
	 */
	public static byte []toWavValue(double perms,File file,Canceller canceller){
		List<Byte> v = new ArrayList();
		try {
			InputStream inputStream = new FileInputStream(file);
			AudioInputStream s = AudioSystem.getAudioInputStream(inputStream);
			// The format comes from WaveUtils for the file, not from the opened stream.
			AudioFormat format = WaveUtils.getAudioFormat(file);
			int readBytes = 0;
			int perpixel = (int)(format.getFrameRate() * perms); //1ピクセルのフレーム数
			log.trace("framerate="+format.getFrameRate()+" minPixelRate="+
					perms);
			log.debug("pixel:"+ perpixel);
			log.debug("channel:"+ format.getChannels());
			int byteBit = format.getSampleSizeInBits()/8;
			log.debug("byteBit:"+ byteBit);
			// The buffer holds one second of audio: channels times bytes per sample times the
			// frame rate.
			byte[] bytedata = new byte[(int) (format.getChannels() * byteBit*(int) format.getFrameRate())];
			float frequency = format.getFrameRate();
			int per =format.getChannels()*byteBit;
			long index =0;
			long start = System.currentTimeMillis();
			log.trace("bytedata:"+bytedata.length);
            readLoop: while (readBytes != -1) {
            	if(canceller != null ){
    				if( canceller.isCanceld()){
    					log.info("cancelld");
    					return new byte[0];
    				}
    			}
                readBytes = s.read(bytedata, 0, bytedata.length);
                if(readBytes<bytedata.length){
                	log.trace("min readbytes "+readBytes);
                }else{
                	log.trace("read:"+readBytes);
                }
                if (readBytes >= 0) {
                	int px =(int)( 1/perms);

                	for(int i=0;i<px;i++){
                		// For example, 44100 Hz with px 100 picks frames 0, 441, 882, and byte 1
                		// of each frame is read.
                		int at = (int) (frequency/px *i);
                		int bt = (at * per )+1;
                		// The first pick past the bytes actually read ends the whole loop, so a
                		// short final read stops parsing.
                		if(bt >= readBytes){
                			log.trace("end parse");
                			break readLoop;
                		}
						v.add(bytedata[bt]);
                	}
                }
                index++;
            }
			log.debug("parsetime:"+(System.currentTimeMillis()-start)+"ms");


			s.close();

			// Integer division, so the logged time is truncated.
			log.trace("total time="+v.size() /perpixel);
			log.trace("size:"+ v.size());
			return ArrayUtils.toPrimitive(v.toArray(new Byte[v.size()]));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;


	}

}
