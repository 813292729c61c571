/*
 * Message dialog with an empty message whose custom area holds three label-and-text rows for
 * detail, min and max. Each text field starts from the current int field, so the setters prefill
 * the dialog only if they are called before the area is created. After that, a modify listener on
 * each text field parses every edit back into its int, and the getters return the last value
 * parsed.
 */
package jp.quadevex.akjrcp.audiotools;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.LabelTextLabel;
import jp.quadevex.akjrcp.ui.param.LayoutDataBuilder;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PitchAnalyzeSettingDialog extends MessageDialog {
	public PitchAnalyzeSettingDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, int dialogImageType,
			String[] dialogButtonLabels, int defaultIndex) {
		super(parentShell, dialogTitle, dialogTitleImage, "", dialogImageType, dialogButtonLabels, defaultIndex);
	}

	private LabelTextLabel ditailData;

	private LabelTextLabel minData;
	private LabelTextLabel maxData;

	private int detail;
	private int min;
	private int max;

	@Override
	protected Control createCustomArea(Composite root) {
		root.setLayout(new GridLayout(1, false));
		// The initial text is read once here, so setDetail after creation changes the field but
		// not what the user sees.
		ditailData = new LabelTextLabel(root, SWT.NONE, Messages.getString("waveformview.detail"),
				detail + "", "", false);
		ditailData.getMainText().addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// parseInt accepts only integer text such as "12". Other text, such as an empty
				// field in the middle of an edit, throws NumberFormatException inside the listener
				// and leaves detail unchanged.
				detail = Integer.parseInt(ditailData.getText());
			}
		});
		// All three rows use the same width hints of 150 and 100, so they line up in the
		// single-column layout.
		ditailData.setLayoutData(LayoutDataBuilder.hintGridData(150, SWT.NONE),
				LayoutDataBuilder.hintGridData(100, SWT.NONE), null);
		ditailData.getMainText().setOrientation(SWT.RIGHT_TO_LEFT);
		minData = new LabelTextLabel(root, SWT.NONE, Messages.getString("waveformview.min"), min + "",
				"khz", false);
		minData.getMainText().setOrientation(SWT.RIGHT_TO_LEFT);
		minData.getMainText().addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				min = Integer.parseInt(minData.getText());
			}
		});
		minData.setLayoutData(LayoutDataBuilder.hintGridData(150, SWT.NONE),
				LayoutDataBuilder.hintGridData(100, SWT.NONE), null);
		maxData = new LabelTextLabel(root, SWT.NONE, Messages.getString("waveformview.max"), max + "",
				"khz", false);
		maxData.getMainText().setOrientation(SWT.RIGHT_TO_LEFT);
		maxData.getMainText().addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				max = Integer.parseInt(maxData.getText());
			}
		});
		maxData.setLayoutData(LayoutDataBuilder.hintGridData(150, SWT.NONE),
				LayoutDataBuilder.hintGridData(100, SWT.NONE), null);

		return root;
	}

	public LabelTextLabel getMinData() {
		return minData;
	}

	/**
	 * Only the reference changes. The listener registered in createCustomArea reads minData when
	 * it runs, so after this call it parses the new widget's text.
	 */
	public void setMinData(LabelTextLabel minData) {
		this.minData = minData;
	}

	public int getDetail() {
		return detail;
	}

	public void setDetail(int detail) {
		this.detail = detail;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}
}
