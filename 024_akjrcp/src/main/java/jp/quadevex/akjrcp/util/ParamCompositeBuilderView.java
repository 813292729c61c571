package jp.quadevex.akjrcp.util;

import jp.quadevex.akjrcp.ui.param.ParamText;
import jp.quadevex.akjrcp.ui.param.ParamTextArea;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Composite生成や定型ウィゼット作成を補助するViewPart.
 * 
 * 
 */
public abstract class ParamCompositeBuilderView extends ViewPart {

	/**
	 * 分割パネルを作成する。
	 * 
	 * @param composite
	 * @param numColumns
	 * @param sameColumn
	 * @param riaswtData
	 * @return
	 */
	protected Composite createSplitComposite(Composite composite,
			int numColumns, boolean sameColumn, Object riaswtData) {
		// sameColumn is GridLayout's equal-width flag. Layout data is set only when riaswtData is
		// not null.
		Composite basePanel = new Composite(composite, SWT.NONE);
		basePanel.setLayout(new GridLayout(numColumns, sameColumn));
		if (riaswtData != null) {
			basePanel.setLayoutData(riaswtData);
		}
		return basePanel;
	}

	/**
	 * ローカライズ可能なテキストエリアを作成する。
	 * 
	 * @param panel
	 * @param keyPrexx
	 * @param key
	 * @param riaswtData
	 * @return
	 */
	protected ParamTextArea createGridTextAreaGroup(Composite panel,
			String keyPrexx, String key, Object riaswtData) {
		ParamTextArea param = new ParamTextArea(panel, SWT.NONE, keyPrexx, key,
				SWT.DEFAULT);
		// Unlike the other two helpers, this sets layout data even when riaswtData is null.
		param.setLayoutData(riaswtData);
		return param;
	}

	/**
	 * ローカライズ可能なラベル付きテキストを作成する。
	 * 
	 * @param panel
	 * @param keyPrexx
	 * @param key
	 * @param riaswtData
	 * @return
	 */
	protected ParamText createLabeldText(Composite panel, String keyPrexx,
			String key, Object riaswtData) {
		ParamText param = new ParamText(panel, SWT.NONE, keyPrexx, key,
				0);
		if (riaswtData != null) {
			param.setLayoutData(riaswtData);
		}
		return param;
	}

}
