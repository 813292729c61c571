/*
 * Runs "ffmpeg -i" on a file and extracts stream details from its log into an FLVInfomation.
 * parseFile waits for the process to exit and then matches each log line against frame-rate
 * patterns first and stream patterns second. Video lines give the codec and size through the two
 * private helpers; audio lines give the codec, sample rate, channels and bitrate. If the process
 * cannot be started, the FLVInfomation is returned with its defaults.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

/**
 * parse ffmpeg.exe outputs
 *
 */
public class FFMpegFLVParser {

	// -> 29.97 (30.00)
	// Seems that stream# -> 29.97 (30.00)

	/**
	 * ffmpeg path
	 */
	private String ffmpegPath;  
	
	/**
	 * コンストラクタ
	 * @param ffmpeg ffmpeg path
	 */
	public FFMpegFLVParser(String ffmpeg){
		ffmpegPath = ffmpeg ;
		
	}
	
	/**
	 * FLV を parse する
	 * @param file parse file
	 * @return parse result
	 */
	public FLVInfomation parseFile(File file){
		FLVInfomation info = new FLVInfomation();
		
		
		Runtime runtime = Runtime.getRuntime();
		
		String[] command;
		
		// With no output file, ffmpeg just prints the input's stream details, which is all this
		// parser needs.
		command = new String[]{ffmpegPath,"-i",file.getAbsolutePath()};
		
		try {
			Process process = runtime.exec(command);
			SimpleProcessPrinter printer = new SimpleProcessPrinter();
			ProcessMonitor monitor = new ProcessMonitor(process,printer);
			monitor.startMonitor();
			try {
				// Waiting for exit lets the printer's log hold the whole output before it is split
				// into lines.
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
			
			// パターン
			Pattern ratePattern = Pattern.compile("Seems that stream.*-> (.*) \\(.*");
			Pattern ratePattern2 = Pattern.compile("Seems stream .* codec frame rate differs from container frame rate:.*-> (.*) \\(.*");
			
			Pattern videoPattern = Pattern.compile(".*Stream #.* Video:(.*)$");
			Pattern audioPattern = Pattern.compile(".*Stream #.* Audio:(.*)$");
			
			
			// 出力をパース
			String[] lines = printer.getLog().split("\n");
			
			// 行ごとにパース
			for(int i=0 ; i<lines.length ; i++){
				// A line is checked against the stream patterns only if it matches neither rate
				// pattern.
				Matcher match = ratePattern.matcher(lines[i]);
				Matcher match2 = ratePattern2.matcher(lines[i]);
				// ratePattern にマッチ
				if(match.matches()){
					info.setVideoRate(Double.parseDouble(match.group(1)));
				}else if(match2.matches()){
					info.setVideoRate(Double.parseDouble(match2.group(1)));	
				}else {
					// match videoPattern or audioPattern
					match = videoPattern.matcher(lines[i]);
					if(match.matches()){
						// set Video flag true
						info.setHaveVideo(true);
						
						// With spaces removed, "flv, yuv420p, 320x240, 29.97 fps" becomes
						// ["flv","yuv420p","320x240","29.97fps"]; the codec is index 0 and the
						// size is index 2.
						String[] values = match.group(1).replaceAll(" ","").split(",");
						
						// With fewer than three fields, only the video flag is set.
						if(values.length>=3){
							parseVideoCodec(info,values[0]);
							parseVideoSize(info, values[2]);
						}						
						
					}else{
						match = audioPattern.matcher(lines[i]);
						if(match.matches()){
							// set Audio flag true
							info.setHaveAudio(true);
							
							String[] values = match.group(1).replaceAll(" ","").split(",");
							info.setAudioCodec(values[0]);
							if(values.length>1){
								
								// "44100Hz" loses its last two characters, giving 44100.
								int audioRate = Integer.parseInt(values[1].substring(0, values[1].length() - 2));
								info.setAudioRate(audioRate);
								if(values.length>2){
									int audioChannel = 0;
									// Any channel text other than "stereo" or "mono" records 0.
									if(values[2].equals("stereo")){
										audioChannel = 2;
									}else if(values[2].equals("mono")){
										audioChannel =1;
									}
									info.setAudioChannel(audioChannel);
									if(values.length>3){
										// "64kb/s" loses its last four characters, giving 64.
										int audioBitrate = Integer.parseInt(values[3].substring(0, values[3].length() - 4));
										info.setAudioBitrate(audioBitrate);
									}
								}
							}
							
						}
					}
				}
				
			}
			
			return info;
			
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		
		
		// Reached only after an IOException, so the result carries only default values.
		return info;
	}

	private void parseVideoSize(FLVInfomation info, String string) {
		// "320x240" gives 320 and 240; any other number of parts leaves the size unset.
		String[] wh = string.split("x");
		
		if(wh.length == 2){
			info.setVideoWidth(Integer.parseInt(wh[0]));
			info.setVideoHeight(Integer.parseInt(wh[1]));
		}
	}

	private void parseVideoCodec(FLVInfomation info, String string) {
		// コーデック時の解析
		if(string.equals("flv")){
			info.setVideoCodec("flv");
		}else if(string.equals("vp6f")){
			info.setVideoCodec("vp6f");
		}
		
	}

	
	
	
}
