/*
 * Labelled numeric stepper: a text field flanked by step buttons whose labels are the signed
 * increments. One actionPerformed serves every button by parsing the clicked button's text. Each
 * step adds in BigDecimal, clamps to [min, max] in setValue, and then notifies the single listener
 * through valueChanged. The large buttons appear only when large is positive.
 */
package jp.quadevex.akjrcp.swing;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 数値変更用コンポーネント。
 * @see java.awt.FlowLayout
 */
public class NumberValueChanger extends JPanel implements ActionListener{
	private static final long serialVersionUID = 1L;

	private JTextField input;

	private float max;

	private float min;

	private ActionListener listener;

	/**
	 * コンストラクタ。
	 * @param label ラベル
	 * @param min 最小値
	 * @param max 最大値
	 * @param current 現在の値
	 * @param small 小さい増分
	 * @param large 大きい増分
	 */
	public NumberValueChanger(String label, float min, float max, float current, float small, float large){
		this.max = max;
		this.min = min;
		setLayout(new FlowLayout());
		add(new JLabel(label));
		Insets i = new Insets(0, 0, 0, 0);
		if(large > 0){
			JButton decreaseBig = new JButton("-"+large);
			add(decreaseBig);
			decreaseBig.setMargin(i);
			decreaseBig.addActionListener(this);
		}
		JButton decrease = new JButton("-"+small);
		decrease.setMargin(i);
		add(decrease);
		decrease.addActionListener(this);

		input = new JTextField();
		input.setColumns(8);
		add(input);
		// The initial value is neither clamped nor reported to the listener.
		input.setText(""+current);

		JButton increase = new JButton(""+small);
		increase.setMargin(i);
		add(increase);
		increase.addActionListener(this);
		if(large > 0){
			JButton increaseBig = new JButton(""+large);
			increaseBig.setMargin(i);
			add(increaseBig);
			increaseBig.addActionListener(this);
		}
	}
	@Override
	public void actionPerformed(ActionEvent e){
		JButton b = (JButton)e.getSource();
		try{
			// The button text doubles as the signed step, e.g. "-0.5" parses to -0.5.
			float value = Float.parseFloat(b.getText());
			// The sum is taken on the decimal string forms, so 1.5 plus -0.1 is exactly 1.4 before
			// it is converted back to float.
			BigDecimal current = new BigDecimal(""+getValue());
			current = current.add(new BigDecimal(""+value));
			setValue(current.floatValue());
		}catch(Exception ex){
			// Any failure, such as non-numeric text in the field, resets it to min without calling
			// the listener.
			input.setText(""+min);
		}
	}

	/**
	 * 値を設定します。
	 * @param d 値
	 */
	public void setValue(float d){
		// With range 0 to 10, 12 becomes 10 and -1 becomes 0; the listener is notified even when
		// nothing changed.
		if(d > max)
			d = max;
		if(d < min)
			d = min;
		input.setText(""+d);
		valueChanged();
	}

	/**
	 * 値が変更された時に呼び出されます。 アクションは渡されません。
	 */
	public void valueChanged(){
		if(listener != null)
			listener.actionPerformed(new ActionEvent(this, 0, ""));
	}

	/**
	 * 値を取得します。
	 * @return 値
	 */
	public float getValue(){
		return Float.parseFloat(input.getText());
	}

	/**
	 * 入力部を取得します。
	 * @return 入力部
	 */
	public JTextField getInput() {
		return input;
	}

	/**
	 * 入力部を設定します。
	 * @param input 入力部
	 */
	public void setInput(JTextField input) {
		this.input = input;
	}

	/**
	 * 変更時に呼び出されるリスナーを取得します。
	 * @return 変更時に呼び出されるリスナー
	 */
	public ActionListener getListener() {
		return listener;
	}

	/**
	 * 変更時に呼び出されるリスナーを設定します。
	 * @param listener 設定するリスナー
	 */
	public void setListener(ActionListener listener) {
		this.listener = listener;
	}
}
