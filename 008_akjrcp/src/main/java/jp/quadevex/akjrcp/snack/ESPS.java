/*
 * Holds one frame of pitch analysis output: pitch, a voicing flag, a measurement and a correlation
 * value, with accessors and a copy made through clone.
 */
package jp.quadevex.akjrcp.snack;

public class ESPS implements Cloneable {
	private double pitch;
	private boolean voicing;
	private double measurements ;
	private double correlation ;
 	
	/**
	 * All four fields are primitives, so the shallow copy from Object.clone shares nothing with
	 * its source. The exception cannot occur because the class implements Cloneable.
	 */
	public ESPS clone(){
		try {
			return (ESPS) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Produces a comma-separated line in the order pitch, voicing, measurements, correlation.
	 */
	public String toString(){
		return pitch + "," + voicing + "," + measurements + "," + correlation;
	}
	
	public double getCorrelation() {
		return correlation;
	}
	public void setCorrelation(double correlation) {
		this.correlation = correlation;
	}
	public double getMeasurements() {
		return measurements;
	}
	public void setMeasurements(double measurements) {
		this.measurements = measurements;
	}
	public double getPitch() {
		return pitch;
	}
	public void setPitch(double pitch) {
		this.pitch = pitch;
	}
	public boolean isVoicing() {
		return voicing;
	}
	public void setVoicing(boolean voicing) {
		this.voicing = voicing;
	}

	
}
