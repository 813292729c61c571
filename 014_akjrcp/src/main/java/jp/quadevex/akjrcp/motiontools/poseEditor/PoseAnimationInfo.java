/*
 * Holds a value that moves back and forth between start and end. Each update call adds addition in
 * the current direction, clamps the value at the bound it reached and reverses direction there.
 */
package jp.quadevex.akjrcp.motiontools.poseEditor;

public class PoseAnimationInfo {

	private float current;
	private float start = 0.0f;
	private float end;
	private int direction = 1;
	private float addition;

	public float getCurrent() {
		return current;
	}

	public void setCurrent(float nowRate) {
		this.current = nowRate;
	}

	public float getStart() {
		return start;
	}

	public void setStart(float start) {
		this.start = start;
	}

	public float getEnd() {
		return end;
	}

	public void setEnd(float end) {
		this.end = end;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public float getAddition() {
		return addition;
	}

	public void setAddition(float addition) {
		this.addition = addition;
	}

	/**
	 * start と end の間を往復しながら current を進めます
	 */
	public void update() {

		current += addition * direction;

		// Example with start 0, end 1, addition 0.3, current 0.9 and direction 1: current becomes
		// 1.2, the direction flips to -1 and current is clamped to 1, so the next call gives 0.7.
		// When end is below start the same checks run with the comparisons mirrored.
		if (end > start) {
			if (current >= end || current <= start) {
				direction *= -1;
			}
			if (current >= end) {
				current = end;
			} else if (current <= start) {
				current = start;
			}
		} else {
			if (current <= end || current >= start) {
				direction *= -1;
			}
			if (current <= end) {
				current = end;
			} else if (current >= start) {
				current = start;
			}
		}

	}

}
