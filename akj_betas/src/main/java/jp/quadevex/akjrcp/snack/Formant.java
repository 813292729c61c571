/*
 * Stores four formant frequencies and their bandwidths in fixed arrays; an index outside 0 to 3
 * throws, and toString prints only the frequencies, separated by commas.
 */
package jp.quadevex.akjrcp.snack;

/**
 * One formant frame: F1-F4 and their bandwidths B1-B4 in Hz.
 */
public class Formant {
	private double[] formants = new double[4];
	private double[] bandwidths = new double[4];

	public double getFormant(int index) {
		return formants[index];
	}

	public void setFormant(int index, double value) {
		formants[index] = value;
	}

	public double getBandwidth(int index) {
		return bandwidths[index];
	}

	public void setBandwidth(int index, double value) {
		bandwidths[index] = value;
	}

	public String toString() {
		return formants[0] + "," + formants[1] + "," + formants[2] + "," + formants[3];
	}
}
