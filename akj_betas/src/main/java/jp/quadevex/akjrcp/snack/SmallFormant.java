package jp.quadevex.akjrcp.snack;

/**
 * Compact copy of a Formant (F1-F4 as float) with its time.
 */
public class SmallFormant {
	/** frame length of the formant tool, ms */
	public static final int PER_FORMANT = 10;
	private float[] formants = new float[4];
	private long time;

	public SmallFormant(Formant formant) {
		for (int i = 0; i < 4; i++) {
			// Narrowed to float; the bandwidths are not copied. The time stays 0 until
			// toMillisecond runs.
			formants[i] = (float) formant.getFormant(i);
		}
	}

	public float getFormant(int index) {
		return formants[index];
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/** sets each frame's time in ms from its position */
	public static void toMillisecond(SmallFormant[] formants) {
		for (int i = 0; i < formants.length; i++) {
			// Frame 3 gets 30 ms. The cast to long comes before the multiply.
			formants[i].setTime((long) i * PER_FORMANT);
		}
	}
}
