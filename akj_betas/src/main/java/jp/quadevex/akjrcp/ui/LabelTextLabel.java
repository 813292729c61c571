package jp.quadevex.akjrcp.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * label, text and a foot label (e.g. a unit) in one row.
 */
public class LabelTextLabel extends Composite {
	private Label label;
	private Text mainText;
	private Label foot;

	public LabelTextLabel(Composite parent, int style, String labelText, String text, String footText, boolean readOnly) {
		super(parent, style);
		// Three columns keep the label, the text and the foot on one row.
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		label = new Label(this, SWT.NONE);
		label.setText(labelText);
		// With readOnly, the text gets SWT.READ_ONLY and can't be typed into.
		mainText = new Text(this, SWT.BORDER | (readOnly ? SWT.READ_ONLY : SWT.NONE));
		mainText.setText(text);
		foot = new Label(this, SWT.NONE);
		foot.setText(footText);
	}

	public Text getMainText() {
		return mainText;
	}

	public String getText() {
		return mainText.getText();
	}

	/** layout data of the label, the text and the foot; null leaves one as it is */
	public void setLayoutData(Object labelData, Object textData, Object footData) {
		if (labelData != null)
			label.setLayoutData(labelData);
		if (textData != null)
			mainText.setLayoutData(textData);
		if (footData != null)
			foot.setLayoutData(footData);
	}
}
