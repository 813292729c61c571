package jalleza;

/**
 * One point of a control curve: tick location and value, written as "loc=value".
 */
public class ListValue implements Cloneable {
	private int location;
	private int value;

	public ListValue(int location, int value) {
		this.location = location;
		this.value = value;
	}

	public int getLocation() {
		return location;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Both fields are ints, so a new object with the same two values is a full copy.
	 */
	public Object clone() {
		return new ListValue(location, value);
	}

	/**
	 * For example, location 480 and value 64 give "480=64".
	 */
	public String toString() {
		return location + "=" + value;
	}
}
