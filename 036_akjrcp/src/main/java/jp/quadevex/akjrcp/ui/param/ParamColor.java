/*
 * Labelled color picker holding a color as a hex string. A swatch label shows the current RGB, a
 * choose button opens ColorDialog, and a reset button clears the color. setValue converts the hex
 * through ColorUtils and stores it as the baseline. getValue converts the current rgb back, or
 * returns "" when none is set, and isModified compares the two strings. Both buttons also notify
 * the item's listener through SelectionCheck.
 */
package jp.quadevex.akjrcp.ui.param;

import jp.quadevex.akjrcp.ui.Messages;
import jp.quadevex.akjrcp.util.ColorUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ParamColor extends AbstractParamItem {
	private String key;
	private String label;
	private Label labelItem;
	private String value = "";
	private Label colorLabel;
	private RGB rgb;
	/**
	 * Hides the inherited self field; this one is only used to reach the shell that parents the
	 * dialog.
	 */
	private Composite self;

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public void setToolTipText(String text) {
		labelItem.setToolTipText(text);
		colorLabel.setToolTipText(text);
	}

	/**
	 * A null rgb gives "", which equals the initial baseline, so a fresh item with no color
	 * reports unmodified.
	 */
	public String getValue() {
		if (rgb == null) {
			return "";
		}
		return "" + ColorUtils.rgbToHex(rgb);
	}

	/**
	 * hexからRGBを得て、ラベルに表示するメソッド<br>
	 * 
	 * @param hex
	 *            カラーコード文字列
	 */
	private void updateColor(String hex) {
		value = hex;
		rgb = ColorUtils.hexToRGB(hex);
		updateColor();
	}

	/**
	 * rgbの状態を表示するメソッド。<br>
	 * rgbがなければ、ラベルを初期化して、カラーを表示する
	 * 
	 */
	private void updateColor() {
		// With no color, the label shows "  X  " on the default background; otherwise it shows
		// blank text over a swatch of the color.
		if (rgb == null) {
			colorLabel.setText("  X  ");
			colorLabel.setBackground(null);
		} else {
			System.out.println(rgb);
			colorLabel.setText("     ");
			colorLabel.setBackground(new Color(null, rgb));
		}

	}

	public void setValue(String value) {
		updateColor(value);
		this.value = value;
	}

	public ParamColor(Composite parent, int style, String key, String label) {
		super(parent, style);
		this.key = key;
		this.label = label;
		this.self = this;
		setLayout(new GridLayout(2, false));

		labelItem = new Label(this, SWT.NONE);
		labelItem.setText(label);

		Composite colorItems = new Composite(this, SWT.NONE);
		colorItems.setLayout(new GridLayout(3, false));

		colorLabel = new Label(colorItems, SWT.BORDER);
		colorLabel.setText("  X  ");

		Button colorButton = new Button(colorItems, SWT.NONE);
		colorButton.setText(Messages.getString("choose_color"));

		// カラー選択ボタンのリスナー
		colorButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// The dialog opens on the current color when there is one. A null result means it
				// was cancelled, and nothing changes.
				ColorDialog dialog = new ColorDialog(self.getShell());
				if (rgb != null) {
					dialog.setRGB(rgb);
				}
				RGB newrgb = dialog.open();
				if (newrgb != null) {
					// The swatch's previous Color is disposed before updateColor creates the next
					// one.
					Color bg = colorLabel.getBackground();
					if (bg != null) {
						bg.dispose();
					}
					rgb = newrgb;
					// RGBからカラーを表示する
					updateColor();
				}
			}
		});

		// カラー選択ボタンのリスナー
		colorButton.addSelectionListener(new SelectionCheck());

		// カラーリセットボタン生成
		Button resetButton = new Button(colorItems, SWT.NONE);
		resetButton.setText(Messages.getString("reset_color"));
		// カラーリセットボタンのリスナー
		resetButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Only rgb is cleared and the baseline is kept, so after a color had been set,
			// isModified becomes true.
			public void widgetSelected(SelectionEvent e) {
				// カラーに空白を入れたいときは、カラーをnullにセットする
				rgb = null;
				// RGBからカラーを表示する
				updateColor();
			}
		});

		// カラーリセットボタンのリスナー
		resetButton.addSelectionListener(new SelectionCheck());

	}

	public boolean isModified() {
		String oldValue = getValue();
		return !oldValue.equals(value);
	}

	public RGB getRgb() {
		return rgb;
	}

	/**
	 * The swatch is repainted only by updateColor, which this setter does not call.
	 */
	public void setRgb(RGB rgb) {
		this.rgb = rgb;
	}

}
