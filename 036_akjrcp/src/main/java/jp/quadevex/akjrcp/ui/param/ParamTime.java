/*
 * Edits a duration with up to four spinners (hours, minutes, seconds, milliseconds) after a label,
 * each one optional. getTime sums the shown spinners into milliseconds, and getValue turns that
 * sum into text with TimeUtils. setValue parses text back into the four spinners and keeps the
 * string as the baseline that isModified compares with getValue. SpinnerLoopSupport, attached to
 * each spinner, wraps a spinner from its maximum to its minimum (and back) when an arrow is
 * clicked at the end of the range.
 */
package jp.quadevex.akjrcp.ui.param;

import jp.quadevex.akjrcp.util.TimeUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class ParamTime extends AbstractParamItem {
    private String key;
    private String label;
    private Label labelItem;
    private Label hourLabel;
    private Label minuteLabel;
    private Label secondLabel;
    private Label millisecondLabel;
    
    /**
     * Baseline string from setValue; isModified compares the formatted current time with it.
     */
    private String value = "";
    private Spinner hourSpinner;
	private Spinner minuteSpinner;
	private Spinner secondSpinner;
	private Spinner millisecondSpinner;
	
	public String getKey() {
		return key;
	}

	/**
	 * ツールチップ
	 * @param text
	 */
	public void setToolTipText(String text) {
		// Spinners and labels exist only for the parts chosen in the constructor, so each one is
		// null-checked.
		if ( hourLabel != null )
			hourLabel.setToolTipText(text);
		if ( minuteLabel != null )
			minuteLabel.setToolTipText(text);
		if ( secondLabel != null )
			secondLabel.setToolTipText(text);
		if ( millisecondLabel != null )
			millisecondLabel.setToolTipText(text);
		if ( hourSpinner != null )
			hourSpinner.setToolTipText(text);
		if ( minuteSpinner != null )
			minuteSpinner.setToolTipText(text);
		if ( secondSpinner != null )
			secondSpinner.setToolTipText(text);
		if ( millisecondSpinner != null )
			millisecondSpinner.setToolTipText(text);
	}
	
	/**
	 * Hidden parts add nothing. Example: 1:02:03.004 gives 3600000 + 120000 + 3000 + 4 = 3723004
	 * ms.
	 */
	public long getTime(){
		long value = 0;
		if ( this.hourSpinner != null ){
			// The 60L forces long arithmetic: the hour maximum of 999 times 3600000 is 3596400000,
			// beyond the int range.
			value += hourSpinner.getSelection() * 60L * 60 * 1000;
		}
		if ( this.minuteSpinner != null ){
			// Minutes and seconds stay within int range, at most 59 * 60000 = 3540000.
			value += minuteSpinner.getSelection() * 60 * 1000;
		}
		if ( this.secondSpinner != null ){
			value += secondSpinner.getSelection() * 1000;
		}
		if ( this.millisecondSpinner != null ){
			value += millisecondSpinner.getSelection();
		}
		return value;
	}

	public String getValue() {
		long value = getTime();
		return TimeUtils.toTimeText(value);
	}

	/**
	 * Adds the listener to every shown spinner, so one listener hears a change in any part.
	 */
	public void addModifyListener( ModifyListener listener ){
		if ( hourSpinner != null )
			hourSpinner.addModifyListener( listener );
		if ( minuteSpinner != null )
			minuteSpinner.addModifyListener( listener );
		if ( secondSpinner != null )
			secondSpinner.addModifyListener( listener );
		if ( millisecondSpinner != null )
			millisecondSpinner.addModifyListener( listener );
	}
	
	public void addSelectionListener( SelectionListener listener ){
		if ( hourSpinner != null )
			hourSpinner.addSelectionListener( listener );
		if ( minuteSpinner != null )
			minuteSpinner.addSelectionListener( listener );
		if ( secondSpinner != null )
			secondSpinner.addSelectionListener( listener );
		if ( millisecondSpinner != null )
			millisecondSpinner.addSelectionListener( listener );
	}
	
	public void removeSelectionListener( SelectionListener listener ){
		if ( hourSpinner != null )
			hourSpinner.removeSelectionListener( listener );
		if ( minuteSpinner != null )
			minuteSpinner.removeSelectionListener( listener );
		if ( secondSpinner != null )
			secondSpinner.removeSelectionListener( listener );
		if ( millisecondSpinner != null )
			millisecondSpinner.removeSelectionListener( listener );
	}
	
	public void setValue(String value){
		// An empty string leaves the spinners as they are but still becomes the baseline.
		if ( value.length() > 0  ){
			// Index 0 is the hour, 1 the minute, 2 the second and 3 the millisecond; a null result
			// leaves the spinners unchanged.
			int vs[] = TimeUtils.toHourMinSecMilliSecond(value);
			if ( vs != null ){
				if ( this.hourSpinner != null ){
					this.hourSpinner.setSelection(vs[0]);
				}
				if ( this.minuteSpinner != null ){
					this.minuteSpinner.setSelection(vs[1]);
				}
				if ( this.secondSpinner != null ){
					this.secondSpinner.setSelection(vs[2]);
				}
				if ( this.millisecondSpinner != null ){
					this.millisecondSpinner.setSelection(vs[3]);
				}
			}
		}
		// Stored even when parsing failed, so isModified then compares against the raw input.
		this.value = value;
	}
		
	
	
	/**
	 * Shows all four parts.
	 */
	public ParamTime( Composite parent, int style, String key, String label ){
		this( parent, style, key, label, true,true,true, true );
	}
	
	public ParamTime( Composite parent, int style, String key, String label, boolean showHour, boolean showMinute, boolean showSecond, boolean showMilliSecond ){
		super( parent, style );
		this.key = key;
		this.label = label;
		
		setLayout( new GridLayout(2, false) );
		labelItem = new Label( this, SWT.NONE );
		labelItem.setText( label );
		
		// Each shown part takes two grid columns, its spinner and the separator label after it;
		// all four parts give 8 columns.
		int count = 0;
		if ( showHour ){ count += 2; }
		if ( showMinute ){ count += 2; }
		if ( showSecond ){ count += 2; }
		if ( showMilliSecond ){ count += 2; }
		
		// The outer two-column grid puts the label first and this group of spinners second.
		Composite spinnergroup = new Composite( this, SWT.NONE );
		spinnergroup.setLayout( new GridLayout( count, false ) );
		
		if ( showHour ){
			// Keeps only the SWT.READ_ONLY bit of the caller's style for the spinner.
			hourSpinner = new Spinner( spinnergroup, style & SWT.READ_ONLY );
			// Hours may exceed 23 (up to 999), so durations longer than a day fit.
			hourSpinner.setMaximum(999);
			hourSpinner.addSelectionListener( new SelectionCheck());
			hourLabel = new Label(spinnergroup, SWT.NONE);
			hourLabel.setText(":");
			new SpinnerLoopSupport( hourSpinner);		
		}
		if ( showMinute ){
			minuteSpinner = new Spinner( spinnergroup, style & SWT.READ_ONLY );
			minuteSpinner.setMaximum(59);
			minuteSpinner.addSelectionListener( new SelectionCheck());
			minuteLabel = new Label(spinnergroup, SWT.NONE);
			minuteLabel.setText(":");
			new SpinnerLoopSupport( minuteSpinner);		
		}
		if ( showSecond ){
			secondSpinner = new Spinner( spinnergroup, style & SWT.READ_ONLY );
			secondSpinner.setMaximum(59);
			secondSpinner.addSelectionListener( new SelectionCheck());				
			secondLabel = new Label(spinnergroup, SWT.NONE);
			// The separator after the seconds is "." only when milliseconds follow; otherwise an
			// empty label still fills the column.
			if ( showMilliSecond ){
				secondLabel.setText(".");					
			}else{
				secondLabel.setText("");
			}
			new SpinnerLoopSupport( secondSpinner);		
		}
		if ( showMilliSecond ){
			millisecondSpinner = new Spinner( spinnergroup, style & SWT.READ_ONLY);
			millisecondSpinner.setMaximum(999);
			millisecondLabel = new Label(spinnergroup, SWT.NONE);
			// Empty label filling the second column of the millisecond pair, so the column count
			// matches.
			millisecondLabel.setText("");
			millisecondSpinner.addSelectionListener( new SelectionCheck());
			new SpinnerLoopSupport( millisecondSpinner);		
		}
	}
	
		
	/**
	 * Makes a spinner wrap around: a click on the up arrow at the maximum jumps to the minimum,
	 * and a click on the down arrow at the minimum jumps to the maximum.
	 */
	public static class SpinnerLoopSupport implements MouseListener, SelectionListener, ModifyListener {
		private Spinner spinner;
		/**
		 * Time of the spinner's last own selection or modify event, in ms.
		 */
		private long last;
		/**
		 * Clicks with x beyond this offset count as arrow clicks; the offset grows with the number
		 * of digits of the maximum.
		 */
		private int areaX =7;
		
		public SpinnerLoopSupport( Spinner spinner ){
			this.spinner = spinner;
			spinner.addMouseListener( this );
			spinner.addSelectionListener(this);
			spinner.addModifyListener( this );
			// Maximum 59 gives 13, maximum 999 gives 20, a larger one gives 27, and a maximum of 9
			// or less keeps 7.
			if ( spinner.getMaximum() > 9   ){ areaX = 13; }
			if ( spinner.getMaximum() > 99  ){ areaX = 20; }
			if ( spinner.getMaximum() > 999 ){ areaX = 27; }
		}
		
		public void mouseDoubleClick(MouseEvent e) { }
		public void mouseDown(MouseEvent e) { }
		public void mouseUp(MouseEvent e) {
			// 直前にスピナー自身が値を変えた場合はループさせない
			if ( System.currentTimeMillis() - last < 750 ) return;
			
			// At the end of the range the spinner does not change its value itself, so no event
			// updates last, and the jump here runs. Example: minutes at 59, up arrow, becomes 0.
			if ( e.x > areaX ){
				// y below 8 is the upper (up) arrow and y above 8 the lower one; y exactly 8 does
				// nothing.
				if ( e.y < 8 ){
					if ( spinner.getSelection() == spinner.getMaximum() ){
						spinner.setSelection(spinner.getMinimum());
					}
				}  else if ( e.y > 8 ){
					if ( spinner.getSelection() == spinner.getMinimum() ){
						spinner.setSelection(spinner.getMaximum());
					}
					
				}
			}
		}

		public void widgetDefaultSelected(SelectionEvent e) { }
		public void widgetSelected(SelectionEvent e) {
			// Records when the spinner itself changed the value, so the mouseUp that follows
			// within 750 ms does not wrap it as well.
			last = System.currentTimeMillis();
		}

		public void modifyText(ModifyEvent e) {
			last = System.currentTimeMillis();
		}
	}

	/**
	 * Formats the spinners through getValue, so the result depends on that text matching the
	 * setValue baseline exactly.
	 */
	public boolean isModified() {
		String oldValue = getValue();
		return !oldValue.equals( value);
	}

	/**
	 * ラベルを取得する。
	 * @return ラベル
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * ラベルを設定する。
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}    

}
