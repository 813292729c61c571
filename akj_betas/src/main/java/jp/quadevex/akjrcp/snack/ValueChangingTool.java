package jp.quadevex.akjrcp.snack;

/**
 * Maps values 0..max through a curve: "sqrt" lifts quiet parts, "square" lowers them, anything
 * else keeps them linear.
 */
public class ValueChangingTool {
	public static final String LINEAR = "linear";
	public static final String SQRT = "sqrt";
	public static final String SQUARE = "square";

	private int max;
	private String strategy;

	public ValueChangingTool(int max, String strategy) {
		this.max = max;
		this.strategy = strategy;
	}

	public int[] change(int[] values) {
		int[] ret = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			// Values are clamped to 0..max first. With max 255 and value 64, sqrt gives 128,
			// square gives 16 and linear gives 64.
			double v = Math.max(0, Math.min(max, values[i])) / (double) max;
			// Strategies are compared with equals, so a null or unknown name stays linear.
			if (SQRT.equals(strategy)) {
				v = Math.sqrt(v);
			} else if (SQUARE.equals(strategy)) {
				v = v * v;
			}
			ret[i] = (int) Math.round(v * max);
		}
		return ret;
	}
}
