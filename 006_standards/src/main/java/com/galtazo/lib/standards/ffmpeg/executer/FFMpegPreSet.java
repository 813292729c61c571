/*
 * Wraps the inherited setValue with typed setters that turn arguments into the text ffmpeg expects
 * and store it under the option names from FFMpegOptions. For example, a bitrate of 768 becomes
 * "768k", a 640 by 480 size becomes "640x480" and a channel count of 2 becomes "2". The CUSTOM_
 * keys sit beside these options for settings that are not ffmpeg switches.
 */
package com.galtazo.lib.standards.ffmpeg.executer;

import com.galtazo.lib.commons.preset.PreSet;
import com.galtazo.lib.standards.ffmpeg.FFMpegOptions;

public class FFMpegPreSet extends PreSet{
	/**
	 * Upper-case keys that are not ffmpeg options but share the same key space as the option
	 * names.
	 */
	public static final String CUSTOM_EXTENSION="EXTENSION";
	public static final String CUSTOM_MAX_FRAME_RATE="MAX_FRAME_RATE";
	public static final String CUSTOM_TWO_PASS_ENCODE="TWO_PASS_ENCODE";
	public static final String CUSTOM_AFTER_ACTION="AFTER_ACTION";

	public void setVideoCodec(String video_codec){
		setValue(FFMpegOptions.OPTION_VIDEO_CODEC,video_codec);
	}

	public void setVideoSize(int width,int height){
		setValue(FFMpegOptions.OPTION_VIDEO_SIZE,width+"x"+height);
	}
	public void setVideoBitrate(int videoBitrate) {
		setValue(FFMpegOptions.OPTION_VIDEO_BITRATE,videoBitrate+"k");
	}
	public void setAudioBitrate(int audioBitrate) {
		setValue(FFMpegOptions.OPTION_AUDIO_BITRATE, audioBitrate+"k");
	}
	public void setAudioChannel(int audioChannel) {
		setValue(FFMpegOptions.OPTION_AUDIO_CHANNEL,audioChannel+"");
	}
	public void setAudioRate(int audioRate) {
		setValue(FFMpegOptions.OPTION_AUDIO_RATE, audioRate+"");
	}
	public void setAspectRatio(String aspectRatio) {
		setValue(FFMpegOptions.OPTION_VIDEO_ASPECT, aspectRatio+"");
	}
	public void setFormat(String format) {
		setValue(FFMpegOptions.OPTION_FORMAT, format);
	}
	public void setExtension(String extension){
		setValue(CUSTOM_EXTENSION, extension);
	}
	public void setAudioCodec(String audio_codec) {
		setValue(FFMpegOptions.OPTION_AUDIO_CODEC, audio_codec);
	}

	public void setCoder(String coder) {
		setValue(FFMpegOptions.OPTION_CODER,coder);
	}

	//joins the flags with "+"
	public void setFlags(String[] flags){
		// Puts a plus only between items, so nothing trails the last one: {"bitexact","trell"}
		// gives "bitexact+trell", a single flag gives that flag alone, and an empty array stores
		// the empty string.
		String value="";
		for(int i=0;i<flags.length;i++){
			value=value+flags[i];
			if(i!=flags.length-1){
				value=value+"+";
			}
		}
		setValue(FFMpegOptions.OPTION_FLAGS,value);

	}
	public void setLevel(int level){
		setValue(FFMpegOptions.OPTION_LEVEL, level+"");

	}

}
