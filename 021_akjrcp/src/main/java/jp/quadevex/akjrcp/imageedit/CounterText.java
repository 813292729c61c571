/*
 * Text widget that shows an int counter padded with leading zeros to figure digits. The text is
 * rewritten whenever the counter is set or incremented.
 */
package jp.quadevex.akjrcp.imageedit;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CounterText extends Text {

	private int counter;
	private int figure = 3;
	public CounterText(Composite parent, int style) {
		super(parent, style);
		updateText();
	}

	/**
	 * The empty override lets this class extend Text, which SWT otherwise forbids.
	 */
	@Override
	protected void checkSubclass() {
	}
	/**
	 * @return the counter
	 */
	public int getCounter() {
		return counter;
	}

	/**
	 * @param counter the counter to set
	 */
	public void setCounter(int counter) {
		this.counter = counter;
		updateText();
	}
	
	public void increment() {
		counter++;
		updateText();
	}
	
	private void updateText() {
		
		String text = "" + counter;
		// Pads to three characters, so 7 shows as "007", while 1234 keeps all four digits.
		while (text.length() < figure) {
			text = "0" + text;
		}
		this.setText(text);
	}

}
