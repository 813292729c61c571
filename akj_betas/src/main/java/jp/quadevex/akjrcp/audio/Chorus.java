package jp.quadevex.akjrcp.audio;

/**
 * Chord notes for a melody note.
 */
public class Chorus {

	/**
	 * One note per offset, in semitones: 60 with {4,7} gives {64,67}.
	 */
	public static int[] getChorusNote(int note, int[] offsets) {
		// Empty offsets give an empty array. The results are not clamped to any range.
		int[] ret = new int[offsets.length];
		for (int i = 0; i < offsets.length; i++) {
			ret[i] = note + offsets[i];
		}
		return ret;
	}
}
