/*
 * Fills the inherited singleParams and customParams lists for FFMpegPreSet: the ffmpeg switches
 * that take no value, and the four CUSTOM_ keys.
 */
package com.galtazo.lib.standards.ffmpeg.executer;

import com.galtazo.lib.commons.preset.DefaultPreSetIO;
import com.galtazo.lib.standards.ffmpeg.FFMpegOptions;

public class FFMpegPreSetIO extends DefaultPreSetIO{


	public FFMpegPreSetIO() {
		// The arrays are assigned after super(), so they replace any lists the parent constructor
		// set.
		super();
		//single param
		singleParams=new String[]{FFMpegOptions.OPTION_DISABLE_VIDEO,FFMpegOptions.OPTION_DISABLE_AUDIO
				,FFMpegOptions.OPTION_VIDEO_SAME_QUALITY,FFMpegOptions.OPTION_DEINTERLACE,FFMpegOptions.OPTION_SHORTEST};
		customParams=new String[]{FFMpegPreSet.CUSTOM_EXTENSION,
				FFMpegPreSet.CUSTOM_MAX_FRAME_RATE,
				FFMpegPreSet.CUSTOM_TWO_PASS_ENCODE,
				FFMpegPreSet.CUSTOM_AFTER_ACTION
				};
	}
}
