/*
 * Builds the starting page layout with no editor area. TextDougaView fills the page as a
 * standalone view without a title bar, SyncSubImageView is split off to its right, and the
 * plugin's perspective shortcuts are added.
 */
package jp.quadevex.akjrcp.text_douga.rcp;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.text_douga.views.syncsubimages.SyncSubImageView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	public static final String ID = Perspective.class.getName();

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addStandaloneView(TextDougaView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
		// the slide-show view hands its script to TextDougaView on this page
		layout.addView(SyncSubImageView.ID, IPageLayout.RIGHT, 0.6f, TextDougaView.ID);
		Akj_betasPlugin.addPerspectiveShortcut(layout);
	}

}
