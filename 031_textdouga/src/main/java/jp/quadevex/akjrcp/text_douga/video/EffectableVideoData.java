/*
 * Abstract base for VideoData implementations that holds a start and an end VideoEffect, which
 * subclasses can read through the protected fields or the getters.
 */
package jp.quadevex.akjrcp.text_douga.video;

import jp.quadevex.akjrcp.text_douga.VideoData;
import jp.quadevex.akjrcp.text_douga.effect.VideoEffect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class EffectableVideoData implements VideoData{
	public static Log log = LogFactory.getLog(EffectableVideoData.class);
	/**
	 * Both effects stay null until set, and the setters store whatever reference they are given
	 * without checking it.
	 */
	protected VideoEffect startEffect;
	protected VideoEffect endEffect;

	public VideoEffect getEndEffect() {
		return this.endEffect;
	}


	public void setEndEffect(VideoEffect endEffect) {
		this.endEffect = endEffect;
	}
	
	
	

	public VideoEffect getStartEffect() {
		return startEffect;
	}


	public void setStartEffect(VideoEffect startEffect) {
		this.startEffect = startEffect;
	}
	





}
