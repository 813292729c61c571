/*
 * Presents an integer parameter as a label beside a slider, with an offset that shifts the slider
 * position into the reported value. getValue returns the position plus the offset, and setValue
 * subtracts it, keeping the last value set as the baseline for isModified. The label text is a
 * template in which each %Nd is replaced by the current value zero-padded to N digits. The label
 * is redrawn on selection, on mouse wheel and when the offset changes.
 */
package jp.quadevex.akjrcp.ui.param;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;

public class ParamScale extends AbstractParamCompositeItem {
	
	private String key;
	private String label;
	private Label labelItem;
	private String value = "";
	private Scale scale;
	private Label footLabelItem;
	/**
	 * The offset is added to the raw slider position, while setMinimum and setMaximum take raw
	 * positions, not offset values.
	 */
	private int offset;
	
	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * 注釈の設定
	 */
	public void setToolTipText(String string) {
		labelItem.setToolTipText(string);
		scale.setToolTipText(string);
	}

	/**
	 * Example: an offset of 10 with the slider at 5 gives "15".
	 */
	public String getValue() {
		return (scale.getSelection() + offset) + "";
	}

	public void setValue(int value) {
		this.value = value + "";
		scale.setSelection(value - offset);
		updateLabel();
	}

	/**
	 * An empty string only sets the baseline; a string that is not an integer throws
	 * NumberFormatException from parseInt.
	 */
	public void setValue(String value) {
		this.value = value;
		if (value.length() > 0) {
			scale.setSelection(Integer.parseInt(value) - offset);
			updateLabel();
		}
	}

	public ParamScale(Composite parent, int style, String key, String label, int min, int current, int max) {
		this(parent, style, key, label);
		setMaximum(max);
		setMinimum(min);
		// This runs while the offset is still 0, so current is taken as a raw slider position.
		setValue(current);
	}
	
	public ParamScale(Composite parent, int style, String key, String label) {
		super(parent, style);
		this.key = key;
		this.label = label;
		setLayout(new GridLayout(2, false));
		labelItem = new Label(this, SWT.NONE);
		
		scale = new Scale(this, SWT.NONE);
		
		scale.addSelectionListener(new LabelUpdate());
		
		// Refreshes the label on wheel events, in addition to the selection listener above.
		Listener dragListener = new Listener() {
		    @Override
			public void handleEvent(Event event) {
		      switch(event.type) {
		    	  case SWT.MouseWheel:
		    		  updateLabel();
		    		  break;
		      }
		    }
		};
		
		scale.addListener(SWT.MouseWheel, dragListener);
		
		scale.addSelectionListener(new SelectionCheck());
		scale.addListener(SWT.MouseWheel, new WheelCheck());
		updateLabel();
	}
	
	public class LabelUpdate implements SelectionListener {
        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        	updateLabel();
        }
        @Override
        public void widgetSelected(SelectionEvent e) {
        	updateLabel();
        }
    }

	Pattern pattern = Pattern.compile("%(\\d+)d");
	/**
	 * Pads the current value with leading zeros up to width n. Example: n "3" with value 7 gives
	 * "007", and a value already that long is left unchanged.
	 */
	protected String toValue(String n) {
		int num = Integer.parseInt(n);
		String ret = getValue();
		while (ret.length() < num) {
			ret = "0" + ret;
		}
		return ret;
	}

	/**
	 * A label without % is shown as it is. Otherwise each %Nd match is replaced by toValue(N) and
	 * appendTail copies the rest, so "Level %2d" with value 5 shows "Level 05".
	 */
	public void updateLabel() {
    	// ％表記が無い場合は古いやつ
    	int p = label.indexOf("%");
    	if (p != -1) {
			Matcher matcher = pattern.matcher(label);
	    	StringBuffer sb = new StringBuffer();
	    	while (matcher.find()) {
	    		String num = matcher.group(1);
	    		String value = toValue(num);
	    		matcher.appendReplacement(sb, value);
	    	}
	    	matcher.appendTail(sb);
			labelItem.setText(sb.toString());
    	} else {
    		labelItem.setText(label);
    	}
    }

	@Override
	public boolean isModified() {
		String oldValue = getValue();
		return !oldValue.equals(value);
	}

	public void setMaximum(int max) {
		scale.setMaximum(max);
	}

	public void setMinimum(int min) {
		scale.setMinimum(min);
	}

	public Scale getScale() {
		return scale;
	}

	public void setScale(Scale scale) {
		this.scale = scale;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		// Redraws the label so the number it shows includes the new offset at once.
		this.offset = offset;
		updateLabel();
	}

}
