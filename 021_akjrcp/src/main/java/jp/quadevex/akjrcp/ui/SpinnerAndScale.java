/*
 * Pairs a read-only spinner and a horizontal scale that show the same integer. A user change in
 * either one copies the value into the other, then forwards the event to listeners added through
 * addSelectionListener. Range setters apply to both widgets, but digits apply only to the spinner.
 * The spinner's value is what getSelection returns, and getDigitedSelection scales it by the digit
 * count.
 */
package jp.quadevex.akjrcp.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;

public class SpinnerAndScale extends Composite implements SelectionListener{

    Spinner spinner;
    Scale scale;
    /**
     * Listeners here receive the original event, whose source is the inner spinner or scale, not
     * this composite.
     */
    List selectionLisners = new ArrayList();
    public SpinnerAndScale(Composite parent, int style) {
        super(parent, style);
        this.setLayout(new GridLayout(2,false));
        spinner = new Spinner(this,SWT.READ_ONLY);
        scale = new Scale(this,SWT.NONE);
        scale.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        spinner.addSelectionListener(this);
        scale.addSelectionListener(this);

    }

    public void setMaximum(int value){
        spinner.setMaximum(value);
        scale.setMaximum(value);
    }
    public void setMinimum(int value){
        spinner.setMinimum(value);
        scale.setMinimum(value);
    }
    public void setDigits(int digit){
        spinner.setDigits(digit);
    }

    /**
     * SWT setters send no selection event, so registered listeners are not told about values set
     * here.
     */
    public void setSelection(int value){
        spinner.setSelection(value);
        scale.setSelection(value);
    }
    public int getSelection(){
        return spinner.getSelection();
    }
    /**
     * Divides the raw integer by 10 to the power of digits; for example, digits 2 and selection
     * 1234 give base 100 and 12.34.
     */
    public double getDigitedSelection(){
        int base = 1;
        for (int i = 0 ; i < spinner.getDigits(); i++){
            base = base * 10;
        }
        return (double)getSelection() / (double)base ;
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        ;

    }

    /**
     * The source check decides the direction of the copy, so each widget is updated only from the
     * other.
     */
    public void widgetSelected(SelectionEvent e) {
        if (e.getSource() == scale){
            spinner.setSelection(scale.getSelection());
        }
        if (e.getSource() == spinner){
            scale.setSelection(spinner.getSelection());
        }
        for(Iterator iter = selectionLisners.iterator(); iter.hasNext();){
            SelectionListener selectionListener = (SelectionListener) iter.next();
            selectionListener.widgetSelected(e);
        }

    }

    /**
     * Listeners are called in the order they were added, and one added twice is called twice.
     */
    public void addSelectionListener(SelectionListener listener){
        this.selectionLisners.add(listener);
    }

    /**
     * @return Returns the scale.
     */
    public Scale getScale() {
        return scale;
    }

    /**
     * @param scale The scale to set.
     */
    public void setScale(Scale scale) {
        // Replaces only the field: the setters and widgetSelected then use the new widget, while
        // the listener the constructor added stays on the old one.
        this.scale = scale;
    }

    /**
     * @return Returns the spinner.
     */
    public Spinner getSpinner() {
        return spinner;
    }

    /**
     * @param spinner The spinner to set.
     */
    public void setSpinner(Spinner spinner) {
        this.spinner = spinner;
    }

}
