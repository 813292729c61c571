/*
 * Holds ffmpeg encoding settings and turns them into an argument array for launching a process,
 * built by toCommand(FFMpegInput[], String). That method emits the executable, the addFirstOptions
 * hook, -y, per-input options, output format, an audio block or -an, a video block or -vn, tuning
 * options and maps, then the addLastOptions hook and the output path, which is always last. The
 * String overloads wrap paths into FFMpegInput, and the two-pass builders reuse that array minus
 * its final element before appending pass options. Static helpers rename codecs per ffmpeg
 * generation, estimate output size and split command strings.
 */
package com.galtazo.lib.standards.ffmpeg.executer.classic;

import jp.quadevex.akjrcp.ffmpeg.FFMpegInput;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FFMpegPreference{
	public static Log log = LogFactory.getLog(FFMpegPreference.class);
	
	/**
	 * Global -map values, emitted after all per-input options in insertion order; duplicates are
	 * kept.
	 */
	private List<String> mapList=new ArrayList<String>();
	
	/**
	 * A null map is not rejected and is later emitted as the text "null" through string
	 * concatenation.
	 */
	public void addMap(String map){
		mapList.add(map);
	}
	
	public int getThreads() {
		return threads;
	}
	public void setThreads(int threads) {
		this.threads = threads;
	}
	public boolean isShortest() {
		return shortest;
	}
	public void setShortest(boolean shortest) {
		this.shortest = shortest;
	}

	private String ffmpegPath;
	private String audioCodec;
	/**
	 * For the three audio numbers, zero leaves the option out, and any nonzero value, negative
	 * too, is emitted.
	 */
	private int audioBitrate;
	private int audioRate;
	private int audioChannel;
	
	
	private String videoCodec;
	private double videoRate;
	private int videoBitrate;
	private int videoMinBitrate;
	/**
	 * A nonzero videoMaxBitrate also emits -bufsize as that value plus 2, and this pair comes
	 * before the maxRate and bufSize pair, so setting both yields two -maxrate options.
	 */
	private int videoMaxBitrate;
	
	private String videoSize;
	private String videoAspect;
	
	private String target;
	private String format;
	
	private boolean enableVideo=true;
	private boolean enableAudio=true;
	

	private boolean samequality;


	private int level;
	private int coder;
	private String vtag;
	private String extension;


	/**
	 * Defaults to true, so toCommand adds -y unless it is switched off.
	 */
	private boolean forceOverwrite=true;
	private boolean twoPassEncode=false;
	/**
	 * Only stored and returned here; toCommand does not read it, nor highQuality below.
	 */
	private int guessSize=1024;
	private boolean highQuality;

	private int qmin;
	private int qmax;

	

	/**
	 * Joined by toOptionGroup into one -flags value.
	 */
	private String[] flags;
	private int mbd;//-mbd 2
	
	private int maxRate;
	private int bufSize;
	private int bt;

	private boolean loop;
	private boolean shortest;

	private int threads;
	private boolean deinterlace;
	
	public int getMbd() {
		return mbd;
	}

	public void setMbd(int mbd) {
		this.mbd = mbd;
	}

	

	public String[] getFlags() {
		return flags;
	}

	public void setFlags(String[] flags) {
		this.flags = flags;
	}

	public int getGuessSize() {
		return guessSize;
	}

	public void setGuessSize(int guessSize) {
		this.guessSize = guessSize;
	}

	
	

	public boolean isTwoPassEncode() {
		return twoPassEncode;
	}

	public void setTwoPassEncode(boolean twoPassEncode) {
		this.twoPassEncode = twoPassEncode;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	
	/**
	 * Case-sensitive: only the exact format "psp" keeps audio in pass one; null and all other
	 * formats return false.
	 */
	public static boolean isTwopassNeedAudio(String format){
		if(format==null){
			return false;
		}
		String[] needs={"psp"};
		for(int i=0;i<needs.length;i++){
			if(format.equals(needs[i])){
				return true;
			}
		}
		return false;
	}
	/**
	 * Relies on toCommand always putting output last: e.g. [ffmpeg, -y, -i, in.avi, out.mp4]
	 * becomes [ffmpeg, -y, -i, in.avi, -an, -pass, 1, -passlogfile, log, out.mp4]. The -an comes
	 * after any audio options, so audio is dropped for this pass unless isTwopassNeedAudio(format)
	 * is true.
	 */
	public String[] toCommandPass1(FFMpegInput[] inputs,String passlog,String output){
		String[] tmp=toCommand(inputs,output);
		List<String> commandList=new ArrayList<String>();
		for(int i=0;i<tmp.length-1;i++){
			commandList.add(tmp[i]);
		}
		if(!isTwopassNeedAudio(format)){
			commandList.add("-an");	
		}
		
		commandList.add("-pass");
		commandList.add("1");
		commandList.add("-passlogfile");
		commandList.add(passlog);
		commandList.add(output);
		return commandList.toArray(new String[]{});
	}
	
	/**
	 * Same rebuild as pass one but without -an, so the second pass encodes audio with the
	 * configured settings; passlog must match the one used in pass one.
	 */
	public String[] toCommandPass2(FFMpegInput[] inputs,String passlog,String output){
		String[] tmp=toCommand(inputs,output);
		List<String> commandList=new ArrayList<String>();
		for(int i=0;i<tmp.length-1;i++){
			commandList.add(tmp[i]);
		}
		
		commandList.add("-pass");
		commandList.add("2");
		commandList.add("-passlogfile");
		commandList.add(passlog);
		commandList.add(output);
		return commandList.toArray(new String[]{});
	}
	
	/**
	 * Returns null when input or output is null, even if avsPath is set; a non-null avsPath
	 * replaces input as the only source.
	 */
	public String[] toCommand(String input,String avsPath,String output){
		if(input==null || output==null){
			return null;
		}
		String[] inputs;
		if(avsPath==null){
			inputs=new String[]{input};
		}else{
			inputs=new String[]{avsPath};	
		}
		
		return toCommand(inputs,output);
	}
	
	
	/**
	 * Each path becomes its own FFMpegInput, in array order, so -i options follow the order of
	 * input.
	 */
	public String[] toCommand(String[] input,String output){
		FFMpegInput[] ffmpegInputs=new FFMpegInput[input.length];
		for(int i=0;i<ffmpegInputs.length;i++){
			ffmpegInputs[i]=new FFMpegInput(input[i]);
		}
		return toCommand(ffmpegInputs,output);
	}
	
	/**
	 * When g is GENERATION2, vcodec must be non-null because equals is called on it; other names
	 * and generations pass through unchanged.
	 */
	public static String toSuiteVideoCodec(String vcodec,int g){
		String codec=vcodec;
		if(g==GENERATION2){
			if(vcodec.equals("xvid")){
				codec="libxvid";
			}else if(vcodec.equals("h264")){
				codec="libx264";
			}
			
		}
	return codec;
	}
	
	public static String toSuiteAudioCodec(String acodec,int g){
		String codec=acodec;
		if(g==GENERATION2){
			if(acodec.equals("mp3")){
				codec="libmp3lame";
			}
		}
		log.trace(acodec+" g="+g+" new="+codec);
		return codec;
	}
	
	/**
	 * Zero means the generation has not been looked up yet.
	 */
	private int generation;

	/**
	 * from "ffmpeg -formats" of ffmpegPath, read once
	 */
	public int getGeneration(){
		// Cached after the first non-zero result; a later setFfmpegPath does not reset it, and a
		// zero result is looked up again on the next call.
		if(generation==0){
			generation=FFMpegUtils.getFFMpegGeneration(ffmpegPath);
		}
		return generation;
	}

	public static final int GENERATION2=2;
	public static final int GENERATION1=1;
	
	/**
	 * ffmpegPath null falls back to the bare name "ffmpeg", left for the system to resolve.
	 */
	public String[] toCommand(FFMpegInput[] inputs,String output){
		List<String> params=new ArrayList<String>();
		if(ffmpegPath==null){
			params.add("ffmpeg");
		}else{
			params.add(ffmpegPath);
		}
		
		// Hook for subclasses: options inserted here land right after the executable, before -y
		// and all inputs.
		addFirstOptions(params);
		
		if(forceOverwrite){
			params.add("-y");
		}
		
		// Options before -i apply to the input that follows, so each input's -loop 1 and -f are
		// emitted ahead of its own -i, and its -map after it.
		for(int i=0;i<inputs.length;i++){
			if(inputs[i].isLoop()){
				params.add("-loop");
				params.add("1");
	}
			if(inputs[i].getFormat()!=null){
				params.add("-f");
				params.add(inputs[i].getFormat());
			}
			
			params.add("-i");
			params.add(inputs[i].getPath());
			if(inputs[i].getMap()!=null){
				params.add("-map");
				params.add(inputs[i].getMap());
			}
		}
		
		// Target and format come after all inputs so ffmpeg applies them to the output.
		if(target!=null){
			params.add("-target");
			params.add(target);
		}
		
		if(format!=null){
			params.add("-f");
			params.add(format);
		}
		
		
		
		
		// With audio disabled only -an is emitted and every audio setting is ignored.
		if(enableAudio){
			if(valid(audioCodec)){
				params.add("-acodec");
				params.add(audioCodec);
			}
			
			if(audioRate!=0){
				params.add("-ar");
				params.add(audioRate+"");
			}
			if(audioBitrate!=0){
				// Bitrates are kept in kbit/s: 128 becomes "-ab 128k".
				params.add("-ab");
				params.add(audioBitrate+"k");
			}
			if(audioChannel!=0){
				params.add("-ac");
				params.add(audioChannel+"");
			}
		}else{
			params.add("-an");
		}
		
		if(enableVideo){
			if(valid(videoCodec)){
			params.add("-vcodec");
			params.add(videoCodec);
			}
			
			if(videoRate!=0){
				// A double is printed in Java form, so 29.97 gives "29.97" and 30 gives "30.0".
				params.add("-r");
				params.add(videoRate+"");
			}
			if(videoBitrate!=0){
				params.add("-b");
				params.add(videoBitrate+"k");
			}
			if(videoMaxBitrate!=0){
				params.add("-maxrate");
				params.add(videoMaxBitrate+"k");
				params.add("-bufsize");
				params.add((videoMaxBitrate+2)+"k");
			}
			if(videoMinBitrate!=0){
				params.add("-minrate");
				params.add(videoMinBitrate+"k");
			}
			if(valid(videoSize)){
				params.add("-s");
				params.add(videoSize+"");
			}
			
			if(valid(videoAspect)){
				params.add("-aspect");
				params.add(videoAspect+"");
			}
			
			if(samequality){
				params.add("-sameq");
			}
		}else{
			params.add("-vn");
		}
		
		
		// These tuning options are emitted whether or not video is enabled.
		if(qmin>0){
			params.add("-qmin");
			params.add(qmin+"");
		}
		
		if(qmax>0){
			params.add("-qmax");
			params.add(qmax+"");
		}
		
		
		//mbd
		if(mbd>0){
			params.add("-mbd");
			params.add(mbd+"");
		}
		
		//flags
		if(flags!=null && flags.length>0){
			params.add("-flags");
			params.add(toOptionGroup(flags));
			
			
		}
		//bt
		if(bt>0){
			params.add("-bt");
			params.add(bt+"k");
		}
		
		//maxrate
		if(maxRate>0){
			params.add("-maxrate");
			params.add(maxRate+"k");
			
		}
		//bufsize
		if(bufSize>0){
			params.add("-bufsize");
				params.add(bufSize+"k");
			
		}
		//level
		if(level>0){
			params.add("-level");
			params.add(level+"");
		}
		
		//coder
		if(coder>0){
			params.add("-coder");
			params.add(coder+"");
		}
		
		
		if(vtag!=null){
			params.add("-vtag");
			params.add(vtag+"");
		}
		//deinterlace
		if(deinterlace){
			// Deinterlacing uses the yadif video filter.
			params.add("-vf");
			params.add("yadif");
		}
		//loop
		if(loop){
			params.add("-loop");
			params.add("0");
		}
		
		//shortest
		if(shortest){
			params.add("-shortest");
		}
		
		if(threads>0){
			params.add("-threads");
			params.add(threads+"");
		}
		
		if(mapList.size()>0){
			for(int i=0;i<mapList.size();i++){
				params.add("-map");
				params.add(mapList.get(i)+"");
			}
		}
				
		
		// Hook for subclasses; anything added here still precedes the output, which must stay last
		// for the two-pass builders.
		addLastOptions(inputs, params);
		
		params.add(output);
		return params.toArray(new String[]{});
	}
	
	/**
	 * Both hooks do nothing here and take a raw List, so subclasses add String elements
	 * themselves.
	 */
	public void addLastOptions(FFMpegInput[] inputs, List params) {
		
		
	}
	
	public void addFirstOptions(List params) {
		
		
	}

	/**
	 * Joins with "+": {"a","b"} gives "a+b", one element gives itself, and an empty array gives
	 * "".
	 */
	private String toOptionGroup(String[] arg){
		String ret="";
		for(int i=0;i<arg.length;i++){
			if(i!=0){
				ret+="+";
			}
			ret+=arg[i];
		}
		return ret;
	}
	
	/**
	 * Null and empty strings both count as unset, so the option is skipped.
	 */
	private boolean valid(String param){
		if(param==null || param.length()<=0){
			return false;
		}
		return true;
	}
	

	public int getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public int getAudioChannel() {
		return audioChannel;
	}

	public void setAudioChannel(int audioChannel) {
		this.audioChannel = audioChannel;
	}

	public String getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(String audioCodec) {
		this.audioCodec = audioCodec;
	}

	public int getAudioRate() {
		return audioRate;
	}

	public void setAudioRate(int audioRate) {
		this.audioRate = audioRate;
	}

	public String getFfmpegPath() {
		return ffmpegPath;
	}

	public void setFfmpegPath(String ffmpegPath) {
		this.ffmpegPath = ffmpegPath;
	}

	public String getVideoAspect() {
		return videoAspect;
	}

	public void setVideoAspect(String videoAspect) {
		this.videoAspect = videoAspect;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public String getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}

	public double getVideoRate() {
		return videoRate;
	}

	public void setVideoRate(double videoRate) {
		this.videoRate = videoRate;
	}

	public String getVideoSize() {
		return videoSize;
	}

	public void setVideoSize(String videoSize) {
		this.videoSize = videoSize;
	}

	
	
	public int getVideoMaxBitrate() {
		return videoMaxBitrate;
	}

	public void setVideoMaxBitrate(int videoMaxBitrate) {
		this.videoMaxBitrate = videoMaxBitrate;
	}

	public int getVideoMinBitrate() {
		return videoMinBitrate;
	}

	public void setVideoMinBitrate(int videoMinBitrate) {
		this.videoMinBitrate = videoMinBitrate;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	
	public boolean isEnableAudio() {
		return enableAudio;
	}

	public void setEnableAudio(boolean enableAudio) {
		this.enableAudio = enableAudio;
	}

	public boolean isEnableVideo() {
		return enableVideo;
	}

	public void setEnableVideo(boolean enableVideo) {
		this.enableVideo = enableVideo;
	}

	/**
	 * Expects duration as H:M:S.f and bps in kbit/s; milliseconds times kbit/s gives bits, then /8
	 * and /1024 gives KiB. Returns 0 when bps is 0, duration is null, or the duration does not
	 * match.
	 */
	public static int toKBytes(String duration,int bps){
		
		if(bps==0){
			return 0;
		}
		
		
		int result=0;
		if(duration!=null){
			// Group 4 holds only the last fraction digit, since + sits outside the group, and it
			// is added as that many milliseconds.
			Pattern durationPattern=Pattern.compile("(\\d+):(\\d+):(\\d+)\\.(\\d)+$");

			long millisecond=0;
			Matcher match=durationPattern.matcher(duration);
			if(match.matches()){
				int hour=Integer.parseInt(match.group(1));
				int minute=Integer.parseInt(match.group(2));
				int second=Integer.parseInt(match.group(3));
				int millis=Integer.parseInt(match.group(4));
				millisecond=hour*60*60*1000;
				millisecond+=minute*60*1000;
				millisecond+=second*1000;
				millisecond+=millis;
			}else{
				log.warn("invalid duration:"+duration);
			}
			// A non-matching string leaves millisecond at 0, so it logs both warnings and returns
			// 0.
			if(millisecond<=0){
				log.warn("zero duration:"+duration+" maybe file is broken");
			}else{
				// Example: "00:01:00.5" with bps 128 gives 60005 ms, 60005*128/8/1024 = 937 after
				// integer division.
				result= (int) ((millisecond*bps)/8/1024);
				log.info(duration+","+(millisecond/1000)+","+bps+"k"+" result="+result);
			}
		}else{
			log.warn("duration==null");
		}
		return result;
	}
	
	
	public boolean isHighQuality() {
		return highQuality;
	}
	public void setHighQuality(boolean highQuality) {
		this.highQuality = highQuality;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public boolean isSamequality() {
		return samequality;
	}
	public void setSamequality(boolean samequality) {
		this.samequality = samequality;
	}
	

	
	
	public int getQmax() {
		return qmax;
	}

	public void setQmax(int qmax) {
		this.qmax = qmax;
	}

	public int getQmin() {
		return qmin;
	}

	public void setQmin(int qmin) {
		this.qmin = qmin;
	}

	public int getBt() {
		return bt;
	}

	public void setBt(int bt) {
		this.bt = bt;
	}

	public int getBufSize() {
		return bufSize;
	}

	public void setBufSize(int bufSize) {
		this.bufSize = bufSize;
	}

	public int getMaxRate() {
		return maxRate;
	}

	public void setMaxRate(int maxRate) {
		this.maxRate = maxRate;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getCoder() {
		return coder;
	}

	public void setCoder(int coder) {
		this.coder = coder;
	}

	public String getVtag() {
		return vtag;
	}

	public void setVtag(String vtag) {
		this.vtag = vtag;
	}

	/**
	 * For example, 640 and 480 become "640x480".
	 */
	public void setVideoSize(int videoWidth, int videoHeight) {
		setVideoSize(videoWidth+"x"+videoHeight);	
	}
	
	/**
	 * Splits on single spaces only, so a quoted value containing spaces is not rejoined: "\"a b\""
	 * yields "\"a" and "b\"" with their quotes.
	 */
	public static String[] parseCommand(String line){
		List<String> list=new ArrayList<String>();
		String[] values=line.split(" ");
		for(int i=0;i<values.length;i++){
			// Quotes are stripped only when one token both starts and ends with a quote; empty
			// tokens from repeated spaces, and "\"\"", are dropped.
			if(values[i].startsWith("\"") && values[i].endsWith("\"")){
				String text=values[i].substring(1, values[i].length()-1);
				if(!text.equals("")){
				list.add(text);
				}
			}else{
				if(!values[i].equals("")){
					list.add(values[i]);
				}
				
			}
		}
		
		return list.toArray(new String[list.size()]);	
	}

	public boolean isDeinterlace() {
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) {
		this.deinterlace = deinterlace;
	}

	

}
