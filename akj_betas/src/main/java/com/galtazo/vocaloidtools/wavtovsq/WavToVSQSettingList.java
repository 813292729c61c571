/*
 * Builds the default WAV to VSQ conversion options as string values in a GenericParameters:
 * numbers such as a tempo of 240, flags as "true" or "false", and the two harmony scales as empty
 * strings.
 */
package com.galtazo.vocaloidtools.wavtovsq;

import jp.quadevex.akjrcp.ui.GenericParameters;

/**
 * Template of a WAV to VSQ setting: the conversion options of PitchToJallezaMIDI, keyed by
 * property name.
 */
public class WavToVSQSettingList {

	/**
	 * Each call returns a new object, so a caller may change its values without affecting the
	 * values of another call.
	 */
	public static GenericParameters newGenericParameters() {
		GenericParameters parameters = new GenericParameters();
		parameters.set("tempo", "240");
		parameters.set("preMeasure", "1");
		parameters.set("maxBendSens", "24");
		parameters.set("detailPitch", "false");
		parameters.set("detailDynamics", "false");
		parameters.set("detailLevel", "1");
		parameters.set("dynamicChangeStrategy", "linear");
		parameters.set("normalizePitch", "false");
		parameters.set("normalizePitchRange", "1");
		parameters.set("normalizeVolume", "false");
		parameters.set("normalizeVolumeRange", "1");
		parameters.set("autoNNPhonetics", "true");
		parameters.set("separateBreathTrack", "false");
		parameters.set("copyAsBreathTrack", "false");
		parameters.set("doubleBreathTrack", "false");
		parameters.set("defaultBreathDynamics", "32");
		parameters.set("addStereoTrack", "false");
		parameters.set("stereoTrackPan", "64");
		parameters.set("stereoTrackMixer", "-50");
		parameters.set("upHamoriScale", "");
		parameters.set("downHamoriScale", "");
		return parameters;
	}
}
