/*
 * Specialises the preference for extracting a file's audio as MP3. Its toCommand probes the input
 * with FFMpegFLVParser and falls back to the AviSynth input when no audio, channel count or rate
 * is found. It then either copies an MP3 stream as it is or sets codec, rate, bitrate and channels
 * for re-encoding. Next it records an expected size with toKBytes and hands off to the base
 * toCommand. Each call rewrites the inherited fields through their setters.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.io.File;

import jp.quadevex.akjrcp.audio.MpegAudioFormatUtil;
import jp.quadevex.akjrcp.util.PathnameUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MP3FFMpegPreference extends FFMpegPreference {
	/**
	 * When true, every input is re-encoded with the convert settings; -1 in any of them keeps the
	 * input's own value.
	 */
	private boolean forceConvert = false;
	/**
	 * Kilobits per second, used when the probe reports no bitrate and for extensions listed in
	 * ignoreBitrateFormat.
	 */
	private int defaultBitrate = 128; 
	private int convertChannel = AUDIO_CHANNEL_STEREO;
	private int convertFramerate = 44100;
	private int convertBitrate = 128;
	private boolean useCopy = true;
	/**
	 * Extensions whose probed bitrate is ignored when re-encoding; for these, defaultBitrate is
	 * used instead.
	 */
	private String[] ignoreBitrateFormat = {FFMpegPreference.EXTENSION_WAV};
	
	public int getConvertBitrate() {
		return convertBitrate;
	}

	public void setConvertBitrate(int convertBitrate) {
		this.convertBitrate = convertBitrate;
	}

	public int getConvertChannel() {
		return convertChannel;
	}

	public void setConvertChannel(int convertChannel) {
		this.convertChannel = convertChannel;
	}

	public int getConvertFramerate() {
		return convertFramerate;
	}

	public void setConvertFramerate(int convertFramerate) {
		this.convertFramerate = convertFramerate;
	}

	public int getDefaultBitrate() {
		return defaultBitrate;
	}

	public void setDefaultBitrate(int defaultBitrate) {
		this.defaultBitrate = defaultBitrate;
	}

	public boolean isForceConvert() {
		return forceConvert;
	}

	public void setForceConvert(boolean forceConvert) {
		this.forceConvert = forceConvert;
	}

	public boolean isUseCopy() {
		return useCopy;
	}

	public void setUseCopy(boolean useCopy) {
		this.useCopy = useCopy;
	}

	/**
	 * Case-insensitive match, so "WAV" returns false and "avi" returns true.
	 */
	private boolean isCanUseBitrate(String extension){
		for ( int i = 0 ; i < ignoreBitrateFormat.length ; i++ ){
			if ( extension.toLowerCase().equals(ignoreBitrateFormat[i].toLowerCase()) ){
				return false;
			}
		}
		return true;
		
	}
	
	public static Log log = LogFactory.getLog(MP3FFMpegPreference.class);
	
	public String[] toCommand(String input, String avsInput, String output){
		String inputType = PathnameUtils.getExtension(input);
		
		FFMpegFLVParser parser = new FFMpegFLVParser(getFfmpegPath());
		// Video is always switched off here, so the base command carries -vn.
		setEnableVideo(false);
		FLVInfomation info = parser.parseFile(new File(input));

		// No audio in the input: retry with the AviSynth file if one is given, otherwise return
		// null.
		if (!info.isHaveAudio()) {
			if (avsInput == null) {
				log.warn("no aduio stream");
				return null;
			} else {
				info = parser.parseFile(new File(avsInput));
				if (!info.isHaveAudio()) {
					log.warn("no aduio stream even in avs");
					return null;
				}
			}
		}
		
		String inputCodec = info.getAudioCodec();
		int inputChannel = info.getAudioChannel();
		if ( inputChannel == 0 ){
			log.info("input channel must not 0");
		}
		int inputFramerate = info.getAudioRate();
		if ( inputFramerate == 0 ){
			log.info("input inputFramerate must not 0");
		}
		int bitrate = info.getAudioBitrate();
		if ( bitrate == 0 ){
			log.warn("input bitrate must not 0");
			bitrate = defaultBitrate;
		}
		
		// A zero channel count or sample rate needs the AviSynth file. Both values are re-read
		// from it, and info, with the duration used later, now comes from it. The codec and
		// bitrate keep the first probe's values.
		if ( inputChannel == 0 || inputFramerate == 0 ){
			if ( avsInput == null ){
				log.warn(inputChannel+","+inputFramerate+" there are no avs and not supported codec");
				return null;
			}else{
				info = parser.parseFile(new File(avsInput));
				inputChannel = info.getAudioChannel();
				if ( inputChannel == 0 ){
					log.warn("inputAvs channel must not 0");
					return null;
				}
				inputFramerate = info.getAudioRate();
				if ( inputFramerate == 0 ){
					log.warn("inputAvs inputFramerate must not 0");
					return null;
				}
			}
		}
		
		if ( forceConvert ){
			setAudioCodec("mp3");
			int tmpFramerate;
			if ( convertFramerate == -1 ){
				tmpFramerate = inputFramerate;
			} else {
				tmpFramerate = convertFramerate;
			}
			setAudioRate(tmpFramerate);
			// Candidates come from MpegAudioFormatUtil's list for the input sample rate, and
			// getSimilarValue picks one of them for the wanted bitrate.
			int[] supportedBitrate = MpegAudioFormatUtil.getAvailableMP3Bitrate(inputFramerate);
			int tmpBitrate;
			if ( convertBitrate == -1 ){
				tmpBitrate = MpegAudioFormatUtil.getSimilarValue(supportedBitrate,bitrate);
			}else {
				tmpBitrate = MpegAudioFormatUtil.getSimilarValue(supportedBitrate,convertBitrate);
			}
			setAudioBitrate(tmpBitrate);
			int tmpChannel;
			if ( convertChannel == -1 ){
				tmpChannel = inputChannel;
			} else {
				tmpChannel = convertChannel;
			}
			setAudioChannel(tmpChannel);
			setGuessSize(FFMpegPreference.toKBytes(info.getDuration(),tmpBitrate));
		}else{
			// An MP3 source is copied untouched. avsInput is cleared so ffmpeg reads the original
			// file, and a missing bitrate counts as 128 for the size estimate.
			if ( useCopy && inputCodec.equals("mp3") ){
				setAudioCodec(COPY);
				avsInput = null;
				int audioB = info.getAudioBitrate();
				if ( audioB == 0 ){
					audioB = 128;
				}
				setGuessSize(FFMpegPreference.toKBytes(info.getDuration(),audioB));
			}else{
				// Re-encodes at the input's sample rate and channel count, with the probed bitrate
				// unless the extension is in ignoreBitrateFormat.
				setAudioCodec("mp3");
				setAudioRate(inputFramerate);
				int[] supportedBitrate = MpegAudioFormatUtil.getAvailableMP3Bitrate(inputFramerate);
				int tmpBitrate;
				if ( isCanUseBitrate(inputType)){
					tmpBitrate = MpegAudioFormatUtil.getSimilarValue(supportedBitrate,bitrate);
				}else{
					tmpBitrate = MpegAudioFormatUtil.getSimilarValue(supportedBitrate,defaultBitrate);
				}
				setAudioBitrate(tmpBitrate);
				setAudioChannel(inputChannel);
				setGuessSize(FFMpegPreference.toKBytes(info.getDuration(),tmpBitrate));
			}
		}
		return super.toCommand(input,avsInput,output);
	}
}
