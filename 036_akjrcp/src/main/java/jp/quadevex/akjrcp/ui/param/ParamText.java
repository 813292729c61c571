/*
 * Shows a label beside a single-line text field for one keyed parameter, in a two-column grid.
 * setValue writes the field and records that string as the baseline, getValue always reads the
 * live field, and isModified compares the two.
 */
package jp.quadevex.akjrcp.ui.param;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ParamText extends AbstractParamItem {
    private String key;
    private String label;
    private Text text;
	private Label labelItem;
	/**
	 * Baseline recorded by setValue; it starts empty, so an untouched new field counts as
	 * unmodified.
	 */
	private String value = "";

	/**
     * テキストエリアを取得する。
     * @return　テキストエリア
     */
    public Text getTextComposite() {
		return text;
	}

	/**
     * パラメータのキーを取得する。
     * @return キー
     */
    public String getKey() {
		return key;
	}

	/**
     * ラベルを取得する。
     * @return ラベル文字列
     */
    public String getLabel() {
		return label;
	}

	/**
	 * ツールチップ
	 */
	public void setToolTipText(String text) {
		labelItem.setToolTipText(text);
		this.text.setToolTipText(text);
	}
	
	public String getValue(){
		return text.getText();
	}
	
	public void setValue(String value){
		text.setText( value );
		this.value = value;
	}
	
	/**
	 * Delegates with a width of 30, which the main constructor turns into a width hint.
	 */
	public ParamText( Composite parent, int style, String key, String label ){
		this( parent, style, key, label, 30 );
	}
	
	public ParamText( Composite parent, int style, String key, String label , int width){
		super( parent, style );
		this.key = key;
		this.label = label;
		
		setLayout( new GridLayout(2, false) );
		labelItem = new Label( this, SWT.NONE );
		labelItem.setText( label );
		
		text = new Text( this, SWT.NONE );
		text.addModifyListener( new ModifiCheck() );
		
		GridData gdata ;
		// A negative width makes the field fill both directions, zero fills the row horizontally,
		// and a positive value such as 30 becomes the width hint.
		if ( width  < 0 ){
			gdata = new GridData();
			gdata = new GridData( GridData.FILL_BOTH );
		}else if( width == 0 ){
			gdata = new GridData(GridData.FILL_HORIZONTAL);
		}else{
			gdata = new GridData();
			gdata.widthHint = width;
		}
		text.setLayoutData( gdata );
	}

	/**
	 * True once the user has typed anything that differs from the last setValue string, e.g.
	 * baseline "abc" and field "abd".
	 */
	public boolean isModified() {
		String oldValue = text.getText();
		return !oldValue.equals( value);
	}	
}
