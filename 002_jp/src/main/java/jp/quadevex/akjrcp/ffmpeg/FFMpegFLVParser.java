/*
 * Probes a media file by running ffmpeg with only "-i" and scraping its text report. parseFile
 * starts the process, waits for it and for its output to drain, then walks the captured log line
 * by line. Along the way it fills an FLVInfomation with duration, frame rate, video codec, size,
 * aspect and bitrate, plus per-stream audio codec, rate, channels and bitrate. audioIndex and
 * logText are instance state that each parseFile call resets or overwrites, so one instance should
 * not parse two files at once.
 */
package jp.quadevex.akjrcp.ffmpeg;

import com.galtazo.lib.standards.process.ProcessMonitor;
import com.galtazo.lib.standards.process.SimpleProcessPrinter;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FFMpegFLVParser {
	private String ffmpegPath;
	public static Log log = LogFactory.getLog(FLVInfomation.class);
	public FFMpegFLVParser(String ffmpeg) {
		this.ffmpegPath=ffmpeg;
	}

	/**
	 * Slot for the next audio stream found in the current parse; reset to 0 when parseFile starts.
	 */
	private int audioIndex;

	private long maxoverwait=3000;


	private String logText;
	/**
	 * Returns the info even if ffmpeg cannot be started, in which case it holds no values. A
	 * stream line whose numbers fail to parse is logged and left partly filled.
	 */
	public FLVInfomation parseFile(File input){
		audioIndex=0;
		FLVInfomation info=new FLVInfomation();

		Runtime runtime=Runtime.getRuntime();

		String[] command=new String[]{ffmpegPath,"-i",input.getAbsolutePath()};
		try {
			Process process=runtime.exec(command);
			SimpleProcessPrinter printer=new SimpleProcessPrinter();
			ProcessMonitor monitor=new ProcessMonitor(process,printer);
			monitor.startMonitor();

			//wait for reading input stream
			try {
				process.waitFor();

				long c=System.currentTimeMillis();
				// The process can exit before the monitor has read all its output. So this polls
				// every 100 ms until both stdout and stderr are closed or maxoverwait ms pass,
				// then parses whatever was captured.
				while(System.currentTimeMillis()<c+maxoverwait){
					if(monitor.isErrorClosed() && monitor.isInputClosed()){
						//ok now its done
						break;
					}
					log.trace("wait:input reading");
						Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				log.warn("wait:input reading");
				e.printStackTrace();
			}


			Pattern match_video_rate=Pattern.compile("Seems that stream.*-> (.*) \\(.*");
			Pattern match_video_rate_for_new_version=Pattern.compile("Seems stream .* codec frame rate differs from container frame rate:.*-> (.*) \\(.*");
			Pattern match_video=Pattern.compile(".*Stream #.* Video:(.*)$");
			Pattern match_audio=Pattern.compile(".*Stream #.* Audio:(.*)$");

			logText=printer.getLog();
			info.setText(StringUtils.replace(logText,"\n","\r\n"));
			String lines[]=printer.getLog().split("\n");
			for(int i=0;i<lines.length;i++){
				Matcher match=match_video_rate.matcher(lines[i]);
				Matcher match_rate=match_video_rate_for_new_version.matcher(lines[i]);
				int d_s=lines[i].indexOf("Duration:");
				if(match.matches()){
					info.setVideoRate(Double.parseDouble(match.group(1)));
				}else if(match_rate.matches()){
					info.setVideoRate(Double.parseDouble(match_rate.group(1)));

				}else if(d_s!=-1){
					// For "  Duration: 00:01:23.45, start: 0.000000, bitrate: 300 kb/s" the first
					// comma piece is "  Duration: 00:01:23.45". Cutting at d_s plus 10 characters
					// leaves "00:01:23.45". The index from the full line is valid here because the
					// piece is its prefix.
					String []d_s_b=lines[i].split(",");
					String duration=d_s_b[0].substring(d_s+"Duration: ".length());
					if(duration.equals("N/A")){
						duration="00:00:00.0";
					}
					info.setDuration(duration);
				}else{
					match=match_video.matcher(lines[i]);
					if(match.matches()){
						try{
							log.trace(lines[i]);
						info.setHaveVideo(true);
						// e.g. " h264 (High) (avc1 / 0x31637661), yuv420p(tv, bt709), 320x240 [SAR 1:1 DAR 4:3], 47 kb/s, 25 fps, 25 tbr"
						String v=match.group(1);
						parseVideoCodec(info, v.trim().split("[ ,]")[0]);
						// For the example, the codec is "h264". This pattern finds " 320x240 [SAR
						// 1:1 DAR 4:3]", and "320x240[SAR1:1DAR4:3]" is passed on. Requiring two
						// digits before x keeps " 0x31637661" from matching.
						Matcher m=Pattern.compile(" (\\d{2,}x\\d+)( \\[[^\\]]*\\])?").matcher(v);
						if(m.find()){
							parseVideoSize(info, m.group(0).replaceAll(" ", ""));
						}
						// Finds " 25 fps", giving 25; this overrides any rate set from an earlier
						// "Seems" line. " 47 kb/s" is not taken, because a space must follow the
						// optional k.
						m=Pattern.compile(" ([\\d.]+)k? (fps|tbr|tb\\(r\\))").matcher(v);
						if(m.find()){
							info.setVideoRate(Double.parseDouble(m.group(1)));
						}
						m=Pattern.compile(" (\\d+) kb/s").matcher(v);
						if(m.find()){
							info.setVideoBitrate(Integer.parseInt(m.group(1)));
						}
						}catch (Exception e) {
							e.printStackTrace();
							log.warn(e.getMessage());
						}
					}else{

						match=match_audio.matcher(lines[i]);
						if(match.matches()){
							try{
								log.trace(lines[i]);
							info.setHaveAudio(true);
							// " libfaac, 44100 Hz, stereo, s16, 48 kb/s" becomes [libfaac,
							// 44100Hz, stereo, s16, 48kb/s]. In the codec field, text from the
							// first "(" on is dropped.
							String [] as=match.group(1).replaceAll(" ", "").split(",");
							info.setAudioCodec(as[0].replaceAll("\\(.*", ""),audioIndex);
							if(as.length>1){

								int audioRate;
								// Tested before the plain hz case because "kbhz" also ends in "hz"
								// but needs four characters cut, not two.
								if(as[1].toLowerCase().endsWith("kbhz")){//incorrect by ffmpeg illegal
									audioRate=Integer.parseInt(as[1].substring(0, as[1].length()-4));

								}else if(as[1].toLowerCase().endsWith("hz")){
									// "44100Hz" gives 44100
									audioRate=Integer.parseInt(as[1].substring(0, as[1].length()-2));
								}else if(as[1].toLowerCase().endsWith("kb/s")){//wave have this some times
									// Here the second field holds a bitrate, e.g. "1411kb/s"
									// stores 1411 as the audio rate.
									audioRate=Integer.parseInt(as[1].substring(0, as[1].length()-4));

								}else{
									audioRate=0;
								}
								info.setAudioRate(audioRate,audioIndex);

								if(as.length>2){
									int audioChannel=0;
									if(as[2].equals("stereo")){
										audioChannel=2;
									}else if(as[2].equals("mono")){
										audioChannel=1;
									}else{
										log.warn("unknown channel:"+as[2]);//5.1ch?
									}
									info.setAudioChannel(audioChannel,audioIndex);

									if(as.length>3){
										// e.g. "48 kb/s" gives 48

										Matcher bm=Pattern.compile("(\\d+)kb/s").matcher(match.group(1).replaceAll(" ", ""));
										if(bm.find()){
										info.setAudioBitrate(Integer.parseInt(bm.group(1)),audioIndex);
										}
									}
								}
							}
							// Skipped if parsing threw, so the next audio stream then reuses this
							// slot.
							audioIndex++;
							}catch (Exception e) {
								e.printStackTrace();
								log.warn(e.getMessage());
							}
						}
					}
					//Stream #0.0: Audio: libmp3lame, 44100 Hz, stereo, 64 kb/s
					//Stream #0.1(jpn): Audio: libfaac, 44100 Hz, stereo, s16, 48 kb/s

				}
			}

		} catch (IOException e1) {

			e1.printStackTrace();
		}


		return info;
	}

	//like 30fps(r)
	private void parseVideoRate(FLVInfomation info,String string) {
			String value=StringUtils.replace(string,"fps(r)","");
			try{
			info.setVideoRate(Double.parseDouble(value));
			}catch (Exception e) {
				log.warn(e.getMessage());
			}
	}

	private void parseVideoRateForNewVersion(FLVInfomation info, String string) {
		String value=StringUtils.replace(string,"tb(r)","");
		try{
		info.setVideoRate(Double.parseDouble(value));
		}catch (Exception e) {
			log.warn(e.getMessage());
		}

	}

	private void parseVideoSize(FLVInfomation info,String string){
		// "320x240[SAR1:1DAR4:3]" splits into 320 and "240[SAR1:1DAR4:3]", giving height 240 and
		// aspect 4:3. Only 16:9 and 4:3 are recognized, and text holding more than one x sets
		// nothing.
		String [] wh=string.split("x");
		if(wh.length==2){
			info.setVideoWidth(Integer.parseInt(wh[0]));
			if(wh[1].indexOf("[")!=-1){
			String []h_info=wh[1].split("\\[");
				info.setVideoHeight(Integer.parseInt(h_info[0]));

				if(string.indexOf("DAR16:9")!=-1){
					info.setAspectRatio("16:9");
				}else if(string.indexOf("DAR4:3")!=-1){
					info.setAspectRatio("4:3");
				}


			}else{
				info.setVideoHeight(Integer.parseInt(wh[1]));
			}
		}
	}

	private void parseVideoCodec(FLVInfomation info,String codec){
		if(codec.equals("flv")){
			info.setVideoCodec("flv");
		}else if(codec.equals("vp6f")){
			info.setVideoCodec("vp6f");
		}else{
			info.setVideoCodec(codec);
		}
	}

	public String getLogText() {
		return logText;
	}

	public long getMaxoverwait() {
		return maxoverwait;
	}
	/**
	* gather log is fast, default is 3s
	*/
	public void setMaxoverwait(long maxoverwait) {
		this.maxoverwait = maxoverwait;
	}
}
