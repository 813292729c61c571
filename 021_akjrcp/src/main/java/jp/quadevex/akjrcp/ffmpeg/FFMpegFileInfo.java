/*
 * Reads a file's audio stream details by running "ffmpeg -i" in the constructor. Each output line,
 * from stdout and stderr alike, goes to the inner InfoParseProcessPrinter, which writes the four
 * audio fields of the enclosing instance. The getters are meant for after construction, once the
 * process has been waited on. If the process cannot be started, the fields keep their defaults.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.ProcessPrinter;

/**
 * ファイルの情報を取得します
 *
 */
public class FFMpegFileInfo {

	/**
	 * オーディオのコーデック
	 */
	private String audioCodec;
	
	/**
	 * オーディオのサンプリングレート
	 */
	private int audioRate;
	
	/**
	 * オーディオのチャンネル数
	 */
	private int audioChannel;
	
	/**
	 * オーディオのbitrate
	 */
	private int audioBitrate;
	
	
	/**
	 * @return audioBitrate ビットレート
	 */
	public int getAudioBitrate() {
		return audioBitrate;
	}

	/**
	 * @param audioBitrate bitrate ビットレート
	 */
	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	/**
	 * @return チャンネル数
	 */
	public int getAudioChannel() {
		return audioChannel;
	}

	/**
	 * @param audioChannel チャンネル数
	 */
	public void setAudioChannel(int audioChannel) {
		this.audioChannel = audioChannel;
	}

	/**
	 * @return オーディオコーデック
	 */
	public String getAudioCodec() {
		return audioCodec;
	}

	/**
	 * @param audioCodec オーディオコーデック
	 */
	public void setAudioCodec(String audioCodec) {
		this.audioCodec = audioCodec;
	}

	/**
	 * @return audioRate
	 */
	public int getAudioRate() {
		return audioRate;
	}

	/**
	 * @param audioRate audioRate
	 */
	public void setAudioRate(int audioRate) {
		this.audioRate = audioRate;
	}

	/**
	 * @param ffmpegPath path to ffmpeg.exe
	 * @param file target file
	 */
	public FFMpegFileInfo(String ffmpegPath,File file){
		
		// No output file is given, so ffmpeg only reports the input's streams.
		String[] commands = new String[]{ffmpegPath,"-i",file.getAbsolutePath()};
		
		Runtime runtime = Runtime.getRuntime();
		// An inner-class instance, so its parsing writes straight into this object's fields.
		ProcessPrinter printer = new InfoParseProcessPrinter();
		Process process = null;
		try {
			process = runtime.exec(commands);
			ProcessMonitor monitor = new ProcessMonitor(process,printer);
			monitor.startMonitor();
			
			try {
				// The constructor returns only after ffmpeg exits.
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		
		
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		// Gives, for example, "audio:mp3 44100 2 64".
		final StringBuffer sb = new StringBuffer();
		sb.append("audio:");
		sb.append(audioCodec);
		sb.append(" ");
		sb.append(audioRate);
		sb.append(" ");
		sb.append(audioChannel);
		sb.append(" ");
		sb.append(audioBitrate);
		return sb.toString();
	}
	
	
	/**
	 * ParseProcessPrinter
	 *
	 */
	public class InfoParseProcessPrinter implements ProcessPrinter{

		public void printOutput(String output) throws IOException {
			print(output);
		}

		public void printError(String error) throws IOException {
			print(error);
		}
		
		/**
		 * Both streams end up here; lines without "Stream #" are ignored.
		 */
		private void print(String line)throws IOException{
			
			// stream のところを探す
			if(line.indexOf("Stream #") != -1){
				
				// 半角スペースを消す
				String v = line.replaceAll(" ", "");
				// 改行を消す
				v = v.replaceAll("\n", "");
				
				// Audioを探す
				int m = v.indexOf("Audio:");
				if (m!=-1){
					
					// Skips the six characters of "Audio:" to keep only the field list, such as
					// "mp3,44100Hz,stereo,64kb/s".
					v = v.substring(m+6);
					
					System.out.println(v);
					// , で分割
					String[] vs = v.split(",");
					
					// Each matching line overwrites the fields, so a file with several audio
					// streams keeps the values of the last one.
					audioCodec = vs[0];
					
					if(vs.length >1){
						// Hz を除去
						audioRate = Integer.parseInt(vs[1].substring(0, vs[1].length() -2));
						if(vs.length>2){
							// Unlike FFMpegFLVParser, any other value leaves audioChannel
							// unchanged instead of setting 0.
							if(vs[2].equals("stereo")){
								audioChannel = 2;
							}else if(vs[2].equals("mono")){
								audioChannel = 1;
							}
							
							if(vs.length>3){
								// "64kb/s" minus its last four characters gives 64.
								audioBitrate = Integer.parseInt(vs[3].substring(0, vs[3].length() -4));
							}
						}
					}
					
				}
				
			}
			
			
			
		}
		
	}
	
}
