/*
 * Adapts a GenericParameters key/value map to FFMpegPreference. The constructor copies format,
 * codecs and extension from the map, and turns off video or audio when "vn" or "an" is present.
 * addLastOptions appends the map's ffmpeg arguments to a command list, capping the frame rate and
 * moving the size option to the end. The getter overrides return map values first and fall back to
 * the superclass.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;
import java.util.List;

import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFileInfomation;
import jp.quadevex.akjrcp.ffmpeg.FFMpegInput;
import jp.quadevex.akjrcp.ffmpeg.FFMpegPreference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GenericParametersFFMpegPreference.java  
 * 
 * jp/quadevex/akjrcp/ui   
 */
public class GenericParametersFFMpegPreference extends FFMpegPreference {
	public static Log log = LogFactory.getLog(GenericParametersFFMpegPreference.class);
	public static final String EXTENSION = "EXTENSION";
	public static final String TWO_PASS_ENCODE = "TWO_PASS_ENCODE";
	public static final String MAX_FRAME_RATE = "MAX_FRAME_RATE";
	public static final String AFTER_ACTION = "AFTER_ACTION";
	public static final String[] SYSTEM_KEYS = new String[] { EXTENSION , TWO_PASS_ENCODE, MAX_FRAME_RATE, AFTER_ACTION };

	private GenericParameters genericParameters;
	public GenericParametersFFMpegPreference(GenericParameters setting) {
		setGenericParameters(setting);
		setFormat((String)setting.getParameters().get("f"));
		setVideoCodec((String)setting.getParameters().get("vcodec"));
		setAudioCodec((String)setting.getParameters().get("acodec"));
		setExtension((String)setting.getParameters().get(EXTENSION));
		if (setting.getParameters().get("vn")!=null) {
			setEnableVideo(false);
		}
		if (setting.getParameters().get("an")!=null) {
			setEnableAudio(false);
		}

	}

	@Override
	public void addLastOptions(FFMpegInput[] input, List params) {
		if (genericParameters != null) {
			String maxValue = (String) genericParameters.getParameters().get(MAX_FRAME_RATE);
			String rate = (String) genericParameters.getParameters().get("r");
			System.out.println("v:" + maxValue + ",r=" + rate);
			if (maxValue != null) {
				if (rate==null) {
					double maxFrameRate = Double.parseDouble(maxValue);
					FFMpegFileInfomation info = getVideoInfomation(getFfmpegPath(), input);
					if (info != null) {
						if (info.getVideoRate() > 0) {
							log.warn("rate:" +maxFrameRate+"," + info.getVideoRate());
							double r = Math.min(maxFrameRate, info.getVideoRate());
							log.info("maxrate:set rate " + r);
							genericParameters.getParameters().put("r", r + "");
						} else {
							log.warn("video rate is 0 and cant set maxframerate");
							System.out.println(info.getText());
						}
					} else {
						log.warn("info null and cant set maxframerate");
					}
					
				}
			}
			
			String[] args = genericParameters.toArgParams();
			String tmpSize = null;
			for (int i = 0; i < args.length; i++) {
				boolean skip = false;
				if (args[i].equals("-f")) {
					// A "-f" that repeats the format already set is dropped together with its
					// value, since i moves past the value.
					if (getFormat()!=null&&getFormat().equals(args[i + 1])) {
						i++;
						skip = true;
					}
				}

				// suite codec
				if (getGeneration() == 2) {
					if (args[i].equals("-acodec")) {
						// Codec names are translated only for generation 2; the value is rewritten
						// in place before it is added.
						args[i + 1] = toSuiteAudioCodec(args[i+1], getGeneration());
					}
					if (args[i].equals("-vcodec")) {
						args[i + 1] = toSuiteVideoCodec(args[i+1], getGeneration());
					}
				}
				
				// The size pair is held back and emitted after all other options; if "-s" appears
				// more than once, the last value wins. For example "-s 320x240 -b 500k" becomes
				// "-b 500k -s 320x240".
				if (args[i].equals("-s")) { // 最後にする
					tmpSize = args[i + 1];
					i++;
					skip = true;
				}
				
				if (!skip) params.add(args[i]);
			}
			
			if (tmpSize!=null) {
				params.add("-s");
				params.add(tmpSize);
			}
		} else {
			log.warn("genericParameters=null");
		}
	}

	/**
	 * Probes inputs from last to first with a new parser each time and returns the first whose
	 * information reports video, or null.
	 */
	public static FFMpegFileInfomation getVideoInfomation(String ffmpegPath, FFMpegInput[] inputs) {
		for (int i = inputs.length - 1; i >= 0; i--) {
			FFMpegFileInfomation info = (new FFMpegFLVParser(ffmpegPath)).parseFile(new File(inputs[i].getPath()));
			if (info != null && info.isHaveVideo()) {
				return info;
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
	public boolean isTwoPassEncode() {
		// When a map is set, the mere presence of the key means two-pass, whatever its value, and
		// absence means false; the superclass is asked only when no map is set.
		if (genericParameters!=null) {
			String twopass = (String)genericParameters.getParameters().get(TWO_PASS_ENCODE);
			if (twopass!=null) { 
				return true;
			} else {
				return false;
			}
		} else {
			log.info("twopass is not in map");
		}
		return super.isTwoPassEncode();
	}



	@Override
	public String getExtension() {
		if (genericParameters!= null) {
			String ext = (String)genericParameters.getParameters().get(EXTENSION);
			if (ext != null) {
				return ext;
			}
		} 

		log.info("extension is not in map");

		return super.getExtension();
	}

	

	/**
	 * Reads "b" as kilo units: "500k" gives 500, "1.5m" gives 1536, and a plain number is
	 * truncated and then divided by 1024 with integer division, so "512000" gives 500 and "1500"
	 * gives 1. An unparsable value logs and yields 0. The probed bitrate is used only when "b" is
	 * absent. The map must be set, since it is read without a null check.
	 */
	public int getGuessVideoBitrate(FFMpegFileInfomation info) {
		int ret = 0;
		String bValue = (String)genericParameters.getParameters().get("b");
		if (bValue!=null) {
			try {
			if (bValue.toLowerCase().endsWith("k")) {
				ret = (int) Double.parseDouble(bValue.substring(0, bValue.length()-1));
			} else if (bValue.toLowerCase().endsWith("m")) {
				ret = (int)(Double.parseDouble(bValue.substring(0, bValue.length()-1)) *1024);
			} else {
				ret = (int)Double.parseDouble(bValue) / 1024;
			}
			} catch (Exception e) {
				log.warn("wrong b or br:"+bValue);
			}
		} else if (info!=null)
		{
			ret = info.getVideoBitrate();
		}
		return ret;
	}
	/**
	 * Same parsing rules as the video version, applied to "ab" with the probed audio bitrate as
	 * fallback.
	 */
	public int getGuessAudioBitrate(FFMpegFileInfomation info) {
		int ret = 0;
		String bValue = (String)genericParameters.getParameters().get("ab");
		if (bValue!=null) {
			try {
			if (bValue.toLowerCase().endsWith("k")) {
				ret = (int) Double.parseDouble(bValue.substring(0, bValue.length()-1));
			} else if (bValue.toLowerCase().endsWith("m")) {
				ret = (int)(Double.parseDouble(bValue.substring(0, bValue.length()-1)) * 1024);
			} else {
				ret = (int)Double.parseDouble(bValue) / 1024;
			}
			} catch (Exception e) {
				log.warn("wrong b or br:"+bValue);
			}
		} else if (info!=null)
		{
			ret = info.getAudioBitrate();
		}
		return ret;
	}

}
