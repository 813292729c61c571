package com.galtazo.vocaloidtools.wavtovsq;

import jp.quadevex.akjrcp.ui.GenericParameters;

/**
 * Template of a voice setting: the voice curves of PitchToJallezaMIDI, keyed by property name.
 */
public class VoiceSettingList {

	/**
	 * Each call returns a new object, so a caller can change its copy without touching other
	 * templates.
	 */
	public static GenericParameters newGenericParameters() {
		GenericParameters parameters = new GenericParameters();
		parameters.set("bre", "0");
		parameters.set("bri", "64");
		parameters.set("cle", "0");
		parameters.set("ope", "127");
		parameters.set("gen", "64");
		parameters.set("por", "64");
		parameters.set("shiftNote", "0");
		return parameters;
	}
}
