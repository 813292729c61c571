/*
 * Pair of "+" and "-" buttons that step a ParamItem value such as "512k" by changeValue, clamping
 * the number to min and max. Values without the trailing "k" are left unchanged.
 */
package jp.quadevex.akjrcp.ui.param;

import jp.quadevex.akjrcp.commons.ui.widget.LayoutBuilder;

import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class BitrateChangeButton extends Composite {
	// bounds for the numeric part of a value ending in "k"
	int min=32;
	int max=20000;

	public BitrateChangeButton(Composite parent,int changeValue,ParamItem target) {
		
		super(parent, SWT.NONE);
		this.setLayout(LayoutBuilder.makeGridLayoutNoMargin(2, false));
		Button plus = new Button(this, SWT.NONE);
		plus.setText("+");
		Button minus = new Button(this, SWT.NONE);
		minus.setText("-");
		plus.addSelectionListener(new ParamItemValueChanger(target,changeValue));
		minus.addSelectionListener(new ParamItemValueChanger(target,-changeValue));
	}

	public class ParamItemValueChanger implements SelectionListener {
		ParamItem target;
	    String prefix="k";
		int change;
	
		public ParamItemValueChanger(ParamItem target,int change) {
			this.target = target;
			this.change=change;
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Example: "500k" with +100 becomes "600k", and "19950k" becomes "20000k". A part that
			// is not a number parses as 0, so "xk" with +100 becomes "100k".
			String value = target.getValue();
			if (value.endsWith(prefix)) {
				int v = NumberUtils.toInt(value.substring(0,
						value.length() - prefix.length()), 0);
				v += change;
				if(v<min){
					v=min;
				}
				if(v>max){
					v=max;
				}
				target.setValue(v + prefix);
			}
			
		}
	}
}
