/*
 * A combo field editor whose list holds the three encoding names kept as constants on
 * SubtitlePage.
 */
package jp.quadevex.akjrcp.subtitle;

import jp.quadevex.akjrcp.ui.CComboFieldEditor;

import org.eclipse.swt.widgets.Composite;

public class DefaultEncodingFieldEditor extends CComboFieldEditor {
	
	public static final String[] encodings= new String[]{
		SubtitlePage.ENCODING_SHIFT_JIS,
		SubtitlePage.ENCODING_UTF_8,
		SubtitlePage.ENCODING_MS932,
	};

	public DefaultEncodingFieldEditor(String name,String labelText,int width,Composite fieldEditorParent){
		super(name,labelText,width,fieldEditorParent);
		

	}
	public DefaultEncodingFieldEditor(String name,String labelText,Composite fieldEditorParent){
		super(name,labelText,fieldEditorParent);
		
	}
	@Override
	public void addValues(){
		// Entries are added in array order, so Shift_JIS is listed first, and reordering the array
		// reorders the combo.
		for (int i=0;i<encodings.length;i++){
			getCComboControl().add(encodings[i]);
			
		}
	}
	
	

}
