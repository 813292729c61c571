package jalleza;

/**
 * Picks the phonetic of "ん" from the first symbol of the next note.
 */
public class AutoPhoneticsUtils {

	public static String toNNPhonetics(String nextPhonetics) {
		// Only the first space-separated symbol counts, so "k a" gives "k". Null input falls
		// through to the last return, "N\\".
		String first = nextPhonetics == null ? "" : nextPhonetics.trim().split(" ")[0];
		// The optional apostrophe lets "p'" match the same as "p".
		if (first.matches("[pbm]'?")) {
			return PhoneticsUtils.M;
		} else if (first.matches("[kg]'?")) {
			return "N";
		} else if (first.equals(PhoneticsUtils.J_LARGE)) {
			return PhoneticsUtils.J_LARGE;
		} else if (first.matches("[td]'?|n|ts|dz")) {
			return PhoneticsUtils.N;
		}
		return "N\\";
	}
}
