/*
 * Plays sampled audio through a Java Sound SourceDataLine: a whole stream, a millisecond range of
 * a file or stream (the file form can repeat), or a frame range of an already open
 * AudioInputStream. Each play method opens its own line in the stream's format and copies decoded
 * bytes into it in fixed-size chunks. Between chunks it polls the shared stopper, so playback can
 * be ended while it runs. The optional audioListener hears startPlaying on the first written chunk
 * and stopPlaying or finishPlaying at the end. Each call blocks until playback ends.
 */
package org.fensafen.xucker.commons.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import jp.quadevex.akjrcp.audio.AudioStopper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JavaSoundAudioPlayer implements FileAudioPlayer,InputStreamAudioPlayer{
	public static Log log = LogFactory.getLog(JavaSoundAudioPlayer.class);

	//停止オブジェクト
	protected AudioStopper stopper = new NullStopper();
	
	//audio listener
	protected AudioListener audioListener;
	
	
	
	public AudioStopper getStopper() {
		return stopper;
	}

	public void setStopper(AudioStopper stopper) {
		this.stopper = stopper;
	}



	
	protected int buffer =1024;
	
	public int getBuffer() {
		return buffer;
	}

	public void setBuffer(int buffer) {
		this.buffer = buffer;
	}

	
	/**
	 * Opens the file and delegates to play(InputStream); any failure, including a missing file, is
	 * printed and swallowed rather than thrown.
	 */
	public void play(File file) {
		try {
			log.trace("play-file:" + file.getAbsolutePath() );
			log.trace("file-lehgth:" + file.length());
			
			play(new FileInputStream(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A stopper that always answers false from isStopped; setStopped only logs at trace level and
	 * changes nothing.
	 */
	public class NullStopper implements AudioStopper{

		public boolean isStopped() {
			log.isTraceEnabled();
			return false;
		}

		public void setStopped(boolean bool) {
			if (log.isTraceEnabled()) {
				log.trace("stopped:" + bool);
			}
		}
		
	}
	
	
	/**
	 * Gets a line matching the format and opens it without starting it, so the caller must call
	 * start and later close; throws LineUnavailableException if no such line exists.
	 */
	public static SourceDataLine toSourceDataLine(AudioFormat format) throws LineUnavailableException{

		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
		SourceDataLine line = (SourceDataLine) AudioSystem
				.getLine(info);

		line.open(format);
		
		return line;
	}

	/**
	 * Every failure inside, including an unrecognised stream format, is caught and printed, so
	 * none of the declared exceptions reach the caller from this body.
	 */
	public void play(InputStream stream) throws UnsupportedAudioFileException, IOException, LineUnavailableException{
		
		try {

			AudioInputStream inputStream = AudioSystem
					.getAudioInputStream(stream);
			
			// オーディオストリームの詳細情報を取得
			AudioFormat format = inputStream.getFormat();

			// 出力 SourceDataLine を準備
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			SourceDataLine line = (SourceDataLine) AudioSystem
					.getLine(info);

			line.open(format);
			
			// 再生開始
			line.start();

			int readBytes = 0;
			byte[] bytedata = new byte[1024];
			boolean isStart = false;
			
			// Stops at end of stream or when the stopper reports stopped; a null stopper counts as
			// never stopped here.
			while (readBytes != -1 && (stopper==null ||  !stopper.isStopped()) ) {

				readBytes = inputStream.read(bytedata, 0, bytedata.length);

				// startPlaying fires once, on the first successful read, so an empty stream gives
				// stopPlaying without startPlaying.
				if (readBytes>=0) {
					if(!isStart){
						if(audioListener!=null) audioListener.startPlaying();
						isStart =true;
					}
					line.write(bytedata, 0, readBytes);
				}

				
			}
			
			// drain blocks until queued audio has played, so the sound is not cut off when the
			// line is closed, even after a stop request.
			line.drain();
			line.close();
			if(audioListener!=null) audioListener.stopPlaying();
			inputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	


	
	
	
	/**
	 * For 44100 frames per second and 1500 ms: 44100/1000*1500 = 66150 frames (fractions are
	 * dropped by the int cast); at 16 bits and 2 channels that is 66150*16/8*2 = 264600 bytes.
	 */
	public static long countByteAt(AudioFormat format, long millisecond){
		if(millisecond==0){
			return 0L;
		}
		long rateIndex = (int)(format
				.getFrameRate() / 1000 * millisecond);

		return rateIndex * format.getSampleSizeInBits()/8*format.getChannels();
		
	}
	
	public void play(File file,long startmillisecond,long endmillisecond) throws UnsupportedAudioFileException, IOException, LineUnavailableException{
		
		play(new FileInputStream(file),startmillisecond,endmillisecond);
	}
	
	/**
	 * A loop value of 0 repeats the range until the stopper reports stopped.
	 */
	public void playLoop(File file,long startmillisecond,long endmillisecond) throws UnsupportedAudioFileException, IOException, LineUnavailableException{
		
		// 0 の場合無限ループ
		play(file,startmillisecond,endmillisecond,0);
	}
	
	//loop: 0=infinity , minus=play once ,plus= loop num
	public void play(File file,long startmillisecond,long endmillisecond,int loop) throws UnsupportedAudioFileException, IOException, LineUnavailableException{
		// The file is opened once only to learn its format and is then closed; each pass below
		// reopens it, so every skip starts from the beginning of the audio data.
		log.trace(file.getAbsolutePath() +"," + startmillisecond +"," + endmillisecond + ",loop=" + loop);
		
		
		// オーディオストリームに接続
		AudioInputStream audioInputStream = null;
		
			
			audioInputStream = AudioSystem
					.getAudioInputStream(file);

			// オーディオストリームの詳細情報を取得
			AudioFormat format = audioInputStream.getFormat();

			audioInputStream.close();
			
			
			// 再生開始開始オフセットを得る
			long startByte = countByteAt(format,startmillisecond);
			// 再生終了オフセットを得る
			long endByte = countByteAt(format,endmillisecond);
			// The number of bytes to play in each pass, measured from startByte.
			long playByte = endByte - startByte;
			
			// 出力 SourceDataLine を準備
			DataLine.Info info = new DataLine.Info(SourceDataLine.class,	format);
			SourceDataLine line = (SourceDataLine) AudioSystem
					.getLine(info);

			line.open(format);

			
		// 再生開始
			line.start();
			
			
			//ループカウント
			int playcount=0;
			
			// Unlike play(InputStream), this loop needs a non-null stopper, so with a null stopper
			// nothing plays.
			while(stopper!=null && !stopper.isStopped()){
				
				// オーディオストリームに接続
				audioInputStream = AudioSystem
						.getAudioInputStream(file);
				
				//指定バイトまでスキップ
				audioInputStream.skip(startByte);
			
				int readBytes = 0;
				int buffersize=1024;
				byte[] bytedata = new byte[buffersize];
				// バッファの情報をすべて読み込むまで繰り返す
				long readedByte = 0;
				boolean isStart = false;
				while (readBytes != -1) {

					// A stop request closes the line without draining it, so playback ends at
					// once, and it returns without finishing the pass.
					if(stopper!=null && stopper.isStopped()){
						line.stop();
						if(audioListener!=null) audioListener.stopPlaying();
						line.close();
						line=null;
						audioInputStream.close();
						audioInputStream =null;
						info=null;
						return;
					}

				
					readBytes = audioInputStream.read(bytedata, 0,bytedata.length);
					log.trace("readbytes:" +readBytes);
					// A negative read means end of data; continue goes back to the while test,
					// which then exits.
					if(readBytes<0 ){
						continue;
					}
					
					if (!isStart) {
						if(audioListener!=null) audioListener.startPlaying();
						isStart =true;							
					}

					// When this chunk reaches the range end, only the remainder is written. For
					// example, with playByte 5000, 4096 bytes already written and 1024 read, 904
					// bytes are written.
					if (readedByte + readBytes >= playByte) {
						line.write(bytedata, 0, Math.min(((int)(playByte - readedByte)),readBytes));
						break;
					} else {
						
						line.write(bytedata, 0, readBytes);					
						readedByte += readBytes;
					}
					
					
					
				}

				//close elemets
				audioInputStream.close();
				
				//count up
				playcount++;
				
				//指定回数再生したら終了
				if(loop==0 || playcount <loop){

				}else{
					//ループを終えたときブレイク
					break;
				}
				
			}
			
			line.drain();
			if(audioListener!=null) audioListener.stopPlaying();
			
	        byte[] tmpbyte= new byte[256]; 
	        line.write(tmpbyte,0,tmpbyte.length); 
	        line.stop();
			line.close();
			line=null;
			audioInputStream=null;
			info=null;

		
		
	}
	
	/**
	 * Same range logic as the file version, but a single pass: the given stream is consumed and
	 * cannot be rewound for a second one.
	 */
	public void play(InputStream stream,long startmillisecond,long endmillisecond) throws UnsupportedAudioFileException, IOException, LineUnavailableException{
		
		// オーディオストリームに接続
		AudioInputStream audioInputStream = null;
		
			
			audioInputStream = AudioSystem
					.getAudioInputStream(stream);

			// get audio stream info
			AudioFormat format = audioInputStream.getFormat();

			// 再生開始開始オフセットを得る
			long startByte = countByteAt(format,startmillisecond);
			// 再生終了オフセットを得る
			long endByte = countByteAt(format,endmillisecond);
			long playByte = endByte - startByte;
			
						
			
			// 出力 SourceDataLine を準備
			DataLine.Info info = new DataLine.Info(SourceDataLine.class,	format);
			SourceDataLine line = (SourceDataLine) AudioSystem
					.getLine(info);

			line.open(format);

			// 再生開始
			line.start();

			audioInputStream.skip(startByte);
			
			int readBytes = 0;
			int buffersize=1024;
			byte[] bytedata = new byte[buffersize];
			// バッファの情報をすべて読み込むまで繰り返す
			long readedByte = 0;
			boolean isStart = false;
			while (readBytes != -1) {

				if(stopper!=null && stopper.isStopped()){
					line.stop();
					if(audioListener!=null) audioListener.stopPlaying();
					line.close();
					line=null;
					audioInputStream.close();
					audioInputStream =null;
					info=null;
					return;
				}

			
				readBytes = audioInputStream.read(bytedata, 0,bytedata.length);
				if(readBytes<0 ){
					continue;
				}
				
				if (!isStart) {
					if(audioListener!=null) audioListener.startPlaying();
					isStart = true;
				}
				



				if (readedByte + readBytes >= playByte) {
					line.write(bytedata, 0, Math.min(((int)(playByte - readedByte)),readBytes));
					break;
				} else {
					
					line.write(bytedata, 0, readBytes);					
					readedByte += readBytes;
				}
				
				
				
			}

	
			line.drain();
			if(audioListener!=null) audioListener.stopPlaying();
			
	        byte[] tmpbyte= new byte[256]; 
	        line.write(tmpbyte,0,tmpbyte.length); 
	        line.stop();
			line.close();
			line=null;
			audioInputStream.close();
			audioInputStream=null;
			info=null;

		
	}
	
// execute all finish steps
	public void execClose(SourceDataLine line,   AudioInputStream audioInputStream ) throws IOException{
		// flush after stop discards queued audio, so the following drain returns at once; the
		// stream is closed as well.
		line.stop();
		line.flush();
		line.drain();
		line.close();
		line = null;
		audioInputStream .close();
		audioInputStream =null;
		
	}
	
	/**
	 * A null stopper counts as not stopped.
	 */
	public boolean isStopped(){
		if(stopper!=null && stopper.isStopped()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * These helpers forward to the listener only when one is set.
	 */
	public void execStop(){
		if(audioListener!=null) audioListener.stopPlaying();		
	}
	
	public void execStart(){
		if(audioListener!=null) audioListener.startPlaying();
		
	}
		
	public void execFinish(){
		if(audioListener!=null) audioListener.finishPlaying();
	}

	
	
	/**
	 * startSample and endSample count frames. With 2 channels at 16 bits, 1000 to 3000 means
	 * 2000*2*2 = 8000 bytes to play after skipping 4000. An endSample of 0 plays to the end of the
	 * stream.
	 */
	public void playByte(AudioInputStream audioInputStream	, long startSample, long endSample ) throws UnsupportedAudioFileException, IOException, LineUnavailableException{
		
		log.trace("startSample="+ startSample +",endSample=" +  endSample);
					
			// get audio stream info
			AudioFormat format = audioInputStream.getFormat();

			//再生バイト数を求める
			long playByte = (endSample-startSample) * format.getChannels() * (format.getSampleSizeInBits()/8);
			
			
						
			
			// 出力 SourceDataLine を準備
			DataLine.Info info = new DataLine.Info(SourceDataLine.class,	format);
			SourceDataLine line = (SourceDataLine) AudioSystem
					.getLine(info);

			line.open(format);

			// 再生開始
			line.start();

			audioInputStream.skip(startSample * format.getChannels()* (format.getSampleSizeInBits()/8));
			
			int readBytes = 0;
			int buffersize=2048;
			// 最低書き込み単位バイト数を指定する
			int bbyte=64;
			byte[] bytedata = new byte[buffersize];
			// バッファの情報をすべて読み込むまで繰り返す
			long readedByte = 0;
			boolean isStart = false;
			long playStart=0;
			while (readBytes != -1) {

				if(isStopped()){
					execClose(line, audioInputStream);
					execStop();
					return;
				}

			
				readBytes = audioInputStream.read(bytedata, 0,bytedata.length);
				// A zero-byte read loops again without writing anything.
				if(readBytes<=0 ){
					continue;
				}
				
				if (!isStart) {
					execStart();
					isStart = true;
					playStart = System.currentTimeMillis();
				}
				

				// Checked again after the read, so a stop request made while the read was blocked
				// takes effect before the next write.
				if(isStopped()){
					execClose(line, audioInputStream);
					execStop();
					return;
				}
				
				
				// The last write is rounded up to a multiple of bbyte. For example, 904 bytes
				// gives 14 full units plus a remainder, so 15*64 = 960 bytes are written.
				// readedByte adds the whole chunk read, so the play time below is based on bytes
				// read.
				if (readedByte + readBytes >= playByte && endSample != 0) {
					// 書き込みバイト数を bbyte 単位に切り上げる
					int writebyte = Math.min(((int)(playByte - readedByte)),readBytes);
					int p = writebyte/bbyte;
					if(writebyte % bbyte !=0){
						p++;
					}
					
					int shoudread = p * bbyte;
					log.trace("writing:" + shoudread);
					int writed = line.write(bytedata, 0, shoudread );					
					log.trace("writed:" + writed );					
					readedByte += readBytes;
					
					break;
				} else {	
					readedByte += readBytes;
					line.write(bytedata, 0, readBytes);					

				}
				
				
				
			}

			log.trace("readedByte:" + readedByte);
			// Turns bytes into frames (8000 bytes, 2 channels, 16 bits gives 2000), which
			// WaveUtils then converts to milliseconds using the frame rate.
			long playsample = readedByte / format.getChannels() / ( format.getSampleSizeInBits() /8);	
			log.trace("playsample:" +playsample);
			long playtime = WaveUtils.sampleToMillisecond( playsample, format.getFrameRate());
			log.trace("playtime:" +playtime);
			// 再生時間が経過するまで待つ
			while(System.currentTimeMillis() < playStart + playtime){
				if(isStopped()){
					execClose(line, audioInputStream);
					execStop();
					return;
				}
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			
			execFinish();
			execClose(line, audioInputStream);
		
	}

	public AudioListener getAudioListener() {
		return audioListener;
	}

	public void setAudioListener(AudioListener audioListener) {
		this.audioListener = audioListener;
	}
	
}
