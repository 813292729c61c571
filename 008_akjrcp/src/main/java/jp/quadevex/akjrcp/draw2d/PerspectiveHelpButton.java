/*
 * Composite figure that pairs a plain rounded button with a button that switches perspective when
 * clicked. setPerspectiveID passes the ID straight to that child button, which uses it at click
 * time.
 */
package jp.quadevex.akjrcp.draw2d;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * パースペクティブ ヘルプ ボタン
 */
public class PerspectiveHelpButton extends Figure {

	/** パースペクティブID */
	private String perspectiveID;

	/** ヘルプのURL */
	private String url;

	/** URLラベル文字列 */
	private String urlLabel;

	/** パースペクティブラベル文字列 */
	private String perlspectiveLabel;

	private RoundRectangleButton urlFigure;

	private OpenPerspectiveButton perspectiveFigure;

	/**
	 * コンストラクタ
	 */
	public PerspectiveHelpButton() {
		super();

		// Children are laid out in the order they are added, so the URL button comes before the
		// perspective button.
		setLayoutManager(new FlowLayout());

		urlFigure = new RoundRectangleButton();
		urlFigure.setBounds(new Rectangle(0, 0, 90, 60));
		add(urlFigure);

		perspectiveFigure = new OpenPerspectiveButton();
		perspectiveFigure.setBounds(new Rectangle(0, 0, 200, 60));
		add(perspectiveFigure);
	}

	/**
	 * 
	 * @param perspectiveID Sets the perspectiveID to set.
	 */
	public void setPerspectiveID(String perspectiveID) {
		// The child looks the ID up only when released, so this can be called any time after
		// construction.
		perspectiveFigure.setPerspectiveID(perspectiveID);
	}
}
