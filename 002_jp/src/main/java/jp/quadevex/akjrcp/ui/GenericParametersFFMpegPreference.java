/*
 * Adapts a GenericParameters map of ffmpeg options to the FFMpegPreference base. The constructor
 * copies format, codecs, extension and stream-disable flags from the map. addLastOptions then
 * turns the map into argument tokens, dropping pairs the base already supplies and moving the size
 * to the end. EXTENSION, TWO_PASS_ENCODE and MAX_FRAME_RATE are read here as settings, and
 * isTwoPassEncode and getExtension prefer the map over the base. The frame-rate cap probes the
 * inputs and writes the result back into the shared map.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;
import java.util.List;

import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFileInfomation;
import jp.quadevex.akjrcp.ffmpeg.FFMpegInput;
import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenericParametersFFMpegPreference extends FFMpegPreference{
	public static Log log=LogFactory.getLog(GenericParametersFFMpegPreference.class);
	public static final String EXTENSION="EXTENSION";
	public static final String TWO_PASS_ENCODE="TWO_PASS_ENCODE";
	public static final String MAX_FRAME_RATE="MAX_FRAME_RATE";
	public static final String AFTER_ACTION="AFTER_ACTION";
	public static final String USE_AVISYNTH="drop_use_avisynth";
	public static final String[] SYSTEM_KEYS=new String[]{
		EXTENSION,
		TWO_PASS_ENCODE,
		MAX_FRAME_RATE,
		AFTER_ACTION,
		USE_AVISYNTH,
	};
	private GenericParameters genericParameters;
	private String[] addOptions;

	public GenericParametersFFMpegPreference(GenericParameters setting){

		this.setGenericParameters(setting);
		this.setFormat((String)setting.getParameters().get("f"));
		this.setVideoCodec((String)setting.getParameters().get("vcodec"));
		this.setAudioCodec((String)setting.getParameters().get("acodec"));
		this.setExtension((String)setting.getParameters().get(EXTENSION));
		// Only the presence of the key matters: any value under "vn" or "an" disables that stream.
		if (setting.getParameters().get("vn")!=null){
			this.setEnableVideo(false);
		}
		if (setting.getParameters().get("an")!=null){
			this.setEnableAudio(false);
		}
		String format=(String)setting.getParameters().get("f");
		if (format!=null && format.length()>0){
			this.setFormat(format);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addLastOptions(FFMpegInput[] input,List params){
		if (genericParameters!=null){
			String max=(String)genericParameters.getParameters().get(MAX_FRAME_RATE);
			String rateValue=(String)genericParameters.getParameters().get("r");
			log.info("max:" + max +",r=" + rateValue);
			// The cap applies only when the map has no explicit "r". For example, MAX_FRAME_RATE
			// "24" with a 29.97 fps input stores "24.0" under "r". Because the map itself is
			// changed, later calls see "r" and do not probe again.
			if (max!=null && rateValue==null){
				try{
					double maxValue=Double.parseDouble(max);
					FFMpegFileInfomation info=this.getVideoInfomation(this.getFfmpegPath(), input);
					if (info!=null){
						if (info.getVideoRate()>0){
							log.warn("rate:" + maxValue +"," + info.getVideoRate());
							double rate=Math.min(maxValue,info.getVideoRate());
							if (rate>0){
								log.info("maxrate:set rate " + rate);
								genericParameters.getParameters().put("r",rate + "");
							}else{
								log.warn("invalid rate:"+ info.getVideoBitrate());
							}
						}else{
							log.warn("video rate is 0 and cant set maxframerate");
							log.info(info.getText());
						}
					}else{
						log.warn("info null and cant set maxframerate");
					}
				}catch(Exception e){
					log.warn("wrong max frame rete double:" + max);
				}
			}
			String[] args=genericParameters.toArgParams();
			String tmpSize=null;
			for (int i=0;i<args.length;i++){
				boolean skip=false;
				// Advancing i past the value omits both the flag and its value when the format
				// equals the one the base preference already holds.
				if ( args[i].equals("-f") && this.getFormat()!=null && this.getFormat().equals(args[i+1])){
					i++;
					skip=true;
				}
				// For generation 2 the codec value is translated in place. It reaches the output
				// only when the base has no codec of its own; otherwise the skip below drops the
				// pair.
				if (this.getGeneration()==2) {
					if (args[i].equals("-acodec")){
						args[i+1]=this.toSuiteAudioCodec(args[i+1],this.getGeneration());
					}
					if (args[i].equals("-vcodec")){
						args[i+1]=this.toSuiteVideoCodec(args[i+1],this.getGeneration());
					}
				}
				if ( args[i].equals("-acodec") && this.getAudioCodec()!=null){
					i++;
					skip=true;
				}
				if ( args[i].equals("-vcodec") && this.getVideoCodec()!=null){
					i++;
					skip=true;
				}
				// "-s" is held back and appended after all other map options. If it appears more
				// than once, the last value wins.
				if (args[i].equals("-s")){
					tmpSize=args[i+1];
					i++;
					skip=true;
				}
				if (!skip){
					params.add(args[i]);
				}
			}
			if (tmpSize!=null){
				params.add("-s");
				params.add(tmpSize);
			}

		}else{
			log.warn("genericParameters=null");
		}
		// Extra options from setAddOptions always come last, even when there is no map.
		if (addOptions!=null){
			for (int i=0;i<addOptions.length;i++){
				params.add(addOptions[i]);
			}
		}
	}
	/**
	 * Inputs are probed from last to first, and the first one reporting video is returned. The
	 * result is null when none has video.
	 */
	public static FFMpegFileInfomation getVideoInfomation(String ffmpegPath,FFMpegInput[] input){
		for (int i=input.length-1;i>=0;i--){
			FFMpegFLVParser parser=new FFMpegFLVParser(ffmpegPath);
			FFMpegFileInfomation file=parser.parseFile(new File(input[i].getPath()));
			if (file!=null && file.isHaveVideo()){
				return file;
			}
		}
		return null;
	}
	public GenericParameters getGenericParameters() {
		return genericParameters;
	}

	public void setGenericParameters(GenericParameters genericParameters) {
		this.genericParameters = genericParameters;
	}
	@Override
	public boolean isTwoPassEncode(){
		// With a map present, the mere presence of TWO_PASS_ENCODE turns two-pass on, whatever its
		// value. The base value is used only when there is no map.
		if (genericParameters!=null){
			String twopass=(String)genericParameters.getParameters().get(TWO_PASS_ENCODE);
			if (twopass!=null){
				return true;	
			}else{
				return false;
			}
		}else{
			log.info("twopass is not in map");
			return super.isTwoPassEncode();
		}
	}
	@Override
	public String getExtension(){
		if (genericParameters!=null){
			String extensionValue=(String)genericParameters.getParameters().get(EXTENSION);
			if (extensionValue!=null){
				return extensionValue;
			}
		}
		log.info("extension is not in map");
		return super.getExtension();
	}
	/**
	 * Converts the map's "b" to kilobits: "800k" gives 800, "2m" gives 2048, and a plain "512000"
	 * gives 500 through integer division by 1024. Without "b", the probed bitrate is used. The
	 * result is 0 if parsing fails, or if neither "b" nor info is present. genericParameters must
	 * not be null here.
	 */
	public int getGuessVideoBitrate(FFMpegFileInfomation info) {
		int bitrate=0;
		String bValue=(String)genericParameters.getParameters().get("b");
		if (bValue!=null){
			try{
				if (bValue.toLowerCase().endsWith("k")){
					bitrate=(int)Double.parseDouble(bValue.substring(0,bValue.length()-1));
				}else if (bValue.toLowerCase().endsWith("m")){
					bitrate=(int)Double.parseDouble(bValue.substring(0,bValue.length()-1))*1024;
				}else{
					bitrate=((int)Double.parseDouble(bValue)/1024);
				}
			}catch(Exception e){
				log.warn("wrong b or br:" + bValue);
			}
		}else{
			if (info!=null){
				bitrate=info.getVideoBitrate();
			}
		}
		return bitrate;
	}
	/**
	 * Uses the same conversion as getGuessVideoBitrate, applied to "ab", with the probed audio
	 * bitrate as the fallback.
	 */
	public int getGuessAudioBitrate(FFMpegFileInfomation info) {
		int bitrate=0;
		String bValue=(String)genericParameters.getParameters().get("ab");
		if (bValue!=null){
			try{
				if (bValue.toLowerCase().endsWith("k")){
					bitrate=(int)Double.parseDouble(bValue.substring(0,bValue.length()-1));
				}else if (bValue.toLowerCase().endsWith("m")){
					bitrate=(int)Double.parseDouble(bValue.substring(0,bValue.length()-1))*1024;
				}else{
					bitrate=((int)Double.parseDouble(bValue)/1024);
				}
			}catch(Exception e){
				log.warn("wrong b or br:" + bValue);
			}
		}else{
			if (info!=null){
				bitrate=info.getAudioBitrate();
			}
		}
		return bitrate;
	}
	public String[] getAddOptions() {
		return addOptions;
	}
	public void setAddOptions(String[] addOptions) {
		this.addOptions = addOptions;
	}
}
