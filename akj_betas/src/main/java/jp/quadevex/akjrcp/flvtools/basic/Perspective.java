/*
 * Builds a fixed layout that holds only SimpleView: the editor area is hidden, and the view,
 * placed LEFT with ratio 1.0, fills the window.
 */
package jp.quadevex.akjrcp.flvtools.basic;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	public static final String ID = Perspective.class.getName();

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		layout.addStandaloneView(SimpleView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
		Akj_betasPlugin.addPerspectiveShortcut(layout);
	}

}
