package jp.quadevex.akjrcp.draw2d;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.dropsomething.DropsomethingView;

import org.eclipse.ui.PlatformUI;

/**
 * パースペクティブ ボタン
 */
public class OpenPerspectiveButton extends RoundRectangleButton {

	/** パースペクティブID */
	private String perspectiveID;

	/**
	 * パースペクティブIDを取得する。
	 * @return String パースペクティブID
	 */
	public String getPerspectiveID() {
		return perspectiveID;
	}

	/**
	 * パースペクティブIDを設定する。
	 * @param perspectiveID パースペクティブID
	 */
	public void setPerspectiveID(String perspectiveID) {
		this.perspectiveID = perspectiveID;
	}

	/**
	 * パースペクティブをアクティブにする。
	 * {@inheritDoc}
	 * @see jp.quadevex.akjrcp.draw2d.RoundRectangleButton#clickButton()
	 */
	protected void clickButton() {
		// The intro is closed first so the workbench page is showing before the perspective
		// changes.
		PlatformUI.getWorkbench().getIntroManager().closeIntro(
				PlatformUI.getWorkbench().getIntroManager().getIntro());
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.setPerspective(
						PlatformUI.getWorkbench().getPerspectiveRegistry()
								.findPerspectiveWithId(perspectiveID));
		// The new perspective may not have DropsomethingView open; findView returns null when
		// it is not.
		DropsomethingView ds = (DropsomethingView) PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().findView(
						DropsomethingView.ID);
		// The tab is picked by its localized title, so it must match the view's tab text.
		if (ds != null) {
			ds.selectSomething(Messages.getString("greycstoration.tab_title"));
		}
	}

}
