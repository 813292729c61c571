// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model.animation;

/**
 * Plays one animation: cycle type 0 stops at the end, 1 loops. fadeIn raises its weight from 0
 * to 1 over the given seconds.
 */
public class AnimationAnimator {
	private Animation animation;

	private float time;

	private int cycleType;

	private float fadeTime;

	private float interpolationThreshold;

	public AnimationAnimator(Animation animation) {
		this.animation = animation;
	}

	public Animation getAnimation() {
		return animation;
	}

	public void setInterpolationThreshold(float threshold) {
		interpolationThreshold = threshold;
	}

	public void fadeIn(float seconds) {
		fadeTime = seconds;
		time = 0;
	}

	public void setCycleType(int cycleType) {
		this.cycleType = cycleType;
	}

	public void update(float tpf) {
		time += tpf;
	}

	/** 0..1; full weight once the fade-in time has passed. */
	public float getWeight() {
		return fadeTime <= 0 || time >= fadeTime ? 1 : time / fadeTime;
	}

	/**
	 * Time into the animation; steps smaller than the interpolation threshold snap to whole
	 * thresholds.
	 */
	public float getAnimationTime() {
		float length = animation.getLength();
		float t = time;
		if (cycleType == 1 && length > 0) {
			t = t % length;
		} else if (t > length) {
			t = length;
		}
		if (interpolationThreshold > 0) {
			t = (int) (t / interpolationThreshold) * interpolationThreshold;
		}
		return t;
	}
}
