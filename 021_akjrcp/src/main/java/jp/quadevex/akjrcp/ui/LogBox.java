/*
 * A read-only text box that keeps a rolling window of log lines. add splits its input on any line
 * ending, appends each line, then moves the caret to the end so the view follows. Once limitLine -
 * 1 lines have been appended, each new line drops the oldest one.
 */
package jp.quadevex.akjrcp.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class LogBox extends Composite {

    /**
     * @param parent
     * @param style
     */
    public LogBox(Composite parent, int style) {
        super(parent, style);
        setLayout(new GridLayout());
        text = new Text(this,SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
        text.setBackground(new Color(null,255,255,255));
        text.setLayoutData(new GridData(GridData.FILL_BOTH));

    }
    private int limitLine = 10;
    private int currentLine = 0;
    private Text text;

    public void add(String str){

        // Turns \r\n and lone \r into \n, so all three kinds of line ending split alike.
        String[] lines = str.replaceAll("\r\n", "\n").replaceAll("\r", "\n").split("\n");

        for (int i = 0;i < lines.length;i ++){
            addLine(lines[i]);
        }
        int end = text.getText().length();
        text.setSelection(end, end);

    }

    private void addLine(String line) {
        if (currentLine < limitLine -1){
            // Each line is prefixed with "\r\n", so the first append leaves a blank first line.
            // After nine appends the box holds that blank plus nine lines, ten in all, and the
            // tenth append drops the blank.
            text.setText(text.getText() + "\r\n" + line);
            currentLine++;
        }else{
            String tx = text.getText();
            int i = tx.indexOf("\r\n");
            if ( i != -1 ){
                text.setText(tx.substring(i + 2)  + "\r\n" + line);
            }
        }

    }

}
