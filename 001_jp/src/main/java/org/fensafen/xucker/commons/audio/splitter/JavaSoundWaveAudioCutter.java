/*
 * Cuts a time range out of an audio file that Java Sound can read, and writes it either as bare
 * sample bytes or as a new WAVE file. The cut methods choose a path by useBuffer. The range's
 * bytes are first gathered in a heap byte array or in a temporary file. They are then wrapped
 * again in an AudioInputStream with the source file's format and written out as WAVE. Every path
 * goes through insplit, which turns the millisecond bounds into byte offsets, skips to the start
 * and copies up to the end. An AudioStopper, when set, is polled before each read and before each
 * segment, which ends the work early.
 */
package org.fensafen.xucker.commons.audio.splitter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import jp.quadevex.akjrcp.audio.AudioCutter;
import jp.quadevex.akjrcp.audio.AudioStopper;

import org.fensafen.xucker.commons.audio.WaveUtils;

/**
 * Java Sound APIを使用して音声切り分けを行う。
 * バッファを使用するとヒープメモリにRAW WAVE分のメモリを確保する。
 * 使用しない場合は一時ファイルを経由する。
 *
 */
public class JavaSoundWaveAudioCutter implements AudioCutter {

	public static Log log = LogFactory.getLog(JavaSoundWaveAudioCutter.class);
	
	/**
	 * Chooses the path of both cut methods: true keeps the clip in a heap byte array, false (the
	 * default) goes through a temporary file.
	 */
	private boolean useBuffer;
	
	/**
	 * Polled while copying and between segments; null means cutting cannot be stopped.
	 */
	AudioStopper stopper;
	
	public boolean isUseBuffer() {
		return useBuffer;
	}
	public void setUseBuffer(boolean useBuffer) {
		this.useBuffer = useBuffer;
	}
	/**
	 * 生データとしてスプリットする。
	 * 
	 * 
	 * @param startmillisecond
	 * @param endmillisecond
	 * @param inputFile
	 * @param outputFile
	 * @throws IOException
	 */
	public void cutRaw(long startmillisecond,long endmillisecond,File inputFile, File outputFile) throws IOException{
		// Writes the sample bytes with no WAVE header; an UnsupportedAudioFileException from the
		// input is rethrown as an IOException carrying only its message.
		FileOutputStream fout = new FileOutputStream(outputFile);
		try {
			insplit(startmillisecond, endmillisecond, inputFile, fout);
		} catch (UnsupportedAudioFileException e) {
			throw new IOException(e.getMessage());
		}
		fout.close();
	}
	
	/**
	 * 指定範囲のRAWデータを出力に書き出す。
	 */
	private void insplit(long startmillisecond,long endmillisecond,File inputFile, OutputStream output) throws UnsupportedAudioFileException, IOException{
		AudioInputStream audioInputStream = null;
		

		log.trace("inputFile:" + inputFile);
		
		audioInputStream = AudioSystem.getAudioInputStream(inputFile);
		AudioFormat format = audioInputStream.getFormat();
		
		log.trace("format:" + format);
		// Both bounds are byte offsets into the sample data for this format, so their difference
		// is the number of bytes to copy.
		long startByte = WaveUtils.countByteAt(format, startmillisecond);
		long endByte = WaveUtils.countByteAt(format, endmillisecond);
	
		
		long playByte = endByte - startByte;
		
		if (log.isTraceEnabled()){
			log.trace("start:" + startByte);
			log.trace("end:" + endByte);
			log.trace("play:" + playByte);
			// Bytes per second, e.g. 2 channels × 2 bytes × 44100 = 176400.
			log.trace("bit:" + format.getChannels() * (format.getSampleSizeInBits()/8) * format.getFrameRate());
		}
		
		// 読み跳び。
		audioInputStream.skip(startByte);
		
		int readBytes = 0;
		byte[] bytedata = new byte[1028];
		long readedByte = 0;
		
		// At end of stream read returns -1; the continue then jumps to this test and ends the
		// loop, so an input shorter than the range yields a shorter clip.
		while(readBytes != -1){
			
			// A stop closes the input and returns normally, so callers go on with only the bytes
			// already written.
			if(stopper != null && stopper.isStopped()){
				audioInputStream.close();
				return;
			}
			
			readBytes = audioInputStream.read(bytedata,0,bytedata.length);
			
			// With playByte 3000 and the 1028-byte buffer, two full reads give 2056, the third
			// reaches 3084, so only 944 of its bytes are written and the copy stops at exactly
			// 3000.
			if(readBytes < 0){
				continue;
			}else if ( readedByte + readBytes >= playByte){
				
				// 書き出し(残りのバイト数に絞り込み)
				output.write(bytedata, 0, Math.min( (int)(playByte - readedByte) , readBytes ));
				break;
			}else{
				// 書き出し
				output.write(bytedata, 0, readBytes);
				
				readedByte += readBytes;
			}
		}
		audioInputStream.close();
	}
	/**
	 * 指定範囲のRAWデータを出力に書き出す。
	 */
	private void insplit(long startmillisecond,long endmillisecond,InputStream input, OutputStream output) throws UnsupportedAudioFileException, IOException{
		AudioInputStream audioInputStream = null;
		
		
		// Same copy as the File overload but reading from a stream; its trace logs bits rather
		// than bytes per second.
		audioInputStream = AudioSystem.getAudioInputStream(input);
		AudioFormat format = audioInputStream.getFormat();
		
		
		long startByte = WaveUtils.countByteAt(format, startmillisecond);
		long endByte = WaveUtils.countByteAt(format, endmillisecond);
		
		
		
		long playByte = endByte - startByte;
		
		if (log.isTraceEnabled()){
			log.trace("start:" + startByte);
			log.trace("end:" + endByte);
			log.trace("play:" + playByte);
			log.trace("bit:" + format.getChannels() * format.getSampleSizeInBits() * format.getFrameRate());
		}
		
		// 読み跳び。
		audioInputStream.skip(startByte);
		
		int readBytes = 0;
		byte[] bytedata = new byte[1028];
		long readedByte = 0;
		
		while(readBytes != -1){
			
			if(stopper != null && stopper.isStopped()){
				audioInputStream.close();
				return;
			}
			
			readBytes = audioInputStream.read(bytedata,0,bytedata.length);
			
			if(readBytes < 0){
				continue;
			}else if ( readedByte + readBytes >= playByte){
				
				// 書き出し(残りのバイト数に絞り込み)
				output.write(bytedata, 0, Math.min( (int)(playByte - readedByte) , readBytes ));
				break;
			}else{
				// 書き出し
				output.write(bytedata, 0, readBytes);
				
				readedByte += readBytes;
			}
		}
		audioInputStream.close();
	}
	/**
	 * 
	 * 一旦byteのままメモリに切り出してからもう一度Bufferを生成し、ファイルに書き込む。
	 * @param startmillisecond
	 * @param endmillisecond
	 * @param inputFile
	 * @param outputFile
	 * @throws IOException
	 */
	private void splitFileBuffer(long startmillisecond,long endmillisecond,File inputFile,File outputFile) throws IOException{
		
		// The whole clip is held in memory so its size can give the frame count for the WAVE
		// writer.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			insplit(startmillisecond, endmillisecond, inputFile, bout);
			bout.close();
			
			// The input is opened again only to read its format, which the copied bytes share.
			AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(inputFile);
			
			AudioFormat audioFormat = audioInputStream.getFormat();
			
			audioInputStream.close();
			// Frame count is bytes divided by frame size, e.g. 3000 bytes of 16-bit stereo (4-byte
			// frames) give 750 frames.
			AudioInputStream clipInput = new AudioInputStream(
					new ByteArrayInputStream(bout.toByteArray()), 
					audioFormat,
					bout.size()/audioFormat.getFrameSize());
			
			FileOutputStream output = new FileOutputStream(outputFile);
			
			int writtenBytes = -1;
			
			// AudioSystem.write adds the WAVE header and returns the number of bytes written.
			writtenBytes = (AudioSystem.write(clipInput, AudioFileFormat.Type.WAVE, output));
			
			log.trace("write:" + writtenBytes);
			
			clipInput.close();
			output.close();
		} catch (UnsupportedAudioFileException e) {
			log.fatal("", e);
			throw new IOException(e.getMessage());
		}
	}
	/* (非 Javadoc)
	 * @see org.fensafen.xucker.commons.audio.splitter.AudioCutter#cut(java.io.File, long, long, java.io.File)
	 */
	@Override
	public void cut(File inputFile,long startmillisecond, long endmillisecond,File outputFile) throws IOException {
		if (log.isTraceEnabled()){
			log.trace("cut:" + startmillisecond + "," + endmillisecond + "," + inputFile.getAbsolutePath() + "," + outputFile.getAbsolutePath());
		}
		// A single cut picks the in-memory or temporary-file path by useBuffer.
		if ( useBuffer ){
			splitFileBuffer(startmillisecond,endmillisecond, inputFile, outputFile);
		}else{
			splitFileTmpFile(startmillisecond,endmillisecond, inputFile, outputFile);
		}
	}
	/* (非 Javadoc)
	 * @see org.fensafen.xucker.commons.audio.splitter.AudioCutter#cut(java.io.File, long[], long[], java.io.File[])
	 */
	@Override
	public void cut(File inputFile,long[] startmillisecond, long[] endmillisecond,File[] outputFile) throws IOException{
		// The loop runs over startmillisecond.length, so endmillisecond and outputFile need at
		// least as many entries; the stopper is checked before each segment.
		for (int i = 0 ; i < startmillisecond.length;i++){
			
			if(stopper != null && stopper.isStopped()){
				return;
			}
			
			if (log.isTraceEnabled()){
				log.trace(startmillisecond[i] + "," + endmillisecond[i] + "," + inputFile.getAbsolutePath() + "," + outputFile[i].getAbsolutePath());
			}
			if ( useBuffer ){
				splitFileBuffer(startmillisecond[i],endmillisecond[i], inputFile, outputFile[i]);
			}else{
				splitFileTmpFile(startmillisecond[i],endmillisecond[i], inputFile, outputFile[i]);
			}
			
		}
	}
	/**
	 * 一旦LocalにTMPとして書き込んでから書き込む。
	 * 
	 * ファイルI/Oが増える。
	 * @param startmillisecond
	 * @param endmillisecond
	 * @param inputFile
	 * @param outputFile
	 * @throws IOException
	 */
	private void splitFileTmpFile(long startmillisecond,long endmillisecond,File inputFile,File outputFile) throws IOException{
		// The raw clip goes to a temporary file, whose length rather than a heap buffer gives the
		// frame count.
		File tmpFile = File.createTempFile("wavsplitter", ".wav");
		try {
			
			log.trace("create tmp:" + tmpFile.getAbsolutePath());
			// ファイルに出力
			FileOutputStream fout = new FileOutputStream(tmpFile);
			
			insplit(startmillisecond, endmillisecond, inputFile, fout);
			
			fout.close();
			
			
			
			
			AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(inputFile);
			AudioFormat audioFormat = audioInputStream.getFormat();
			audioInputStream.close();
			// Frame count is the temporary file's length divided by frame size, as in the buffered
			// path.
			AudioInputStream clipInput = new AudioInputStream(
					new FileInputStream(tmpFile),
					audioFormat,
					tmpFile.length() / audioFormat.getFrameSize());
			
			FileOutputStream output = new FileOutputStream(outputFile);
			
			int writtenBytes = -1;
			
			writtenBytes = (AudioSystem.write(clipInput, AudioFileFormat.Type.WAVE, output));
			log.trace("write:" + writtenBytes);
			clipInput.close();
			output.close();
			// The temporary file is deleted only after the clip stream and output are closed; the
			// result is just logged.
			boolean result = tmpFile.delete();
			log.trace("delte tmp:" + result);
		} catch (UnsupportedAudioFileException e) {
			log.fatal("", e);
			// On an unsupported input the temporary file is removed before the error is rethrown
			// as IOException.
			tmpFile.delete();
			throw new IOException(e.getMessage());
		}
	}
	/* (非 Javadoc)
	 * @see org.fensafen.xucker.commons.audio.splitter.AudioCutter#setStopper(org.fensafen.xucker.commons.audio.splitter.StopperOfAudioCutter)
	 */
	@Override
	public void setStopper(AudioStopper stopper) {
		// Shared by single and array cuts; null turns stop checks off.
		this.stopper = stopper;
	}
}
