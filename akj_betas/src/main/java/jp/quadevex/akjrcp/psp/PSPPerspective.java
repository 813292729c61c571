/*
 * Builds the layout for PSPSyncView, which fills the window because the editor area is hidden;
 * unlike the other two perspectives, this layout is not fixed.
 */
package jp.quadevex.akjrcp.psp;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PSPPerspective implements IPerspectiveFactory {

	public static final String ID = PSPPerspective.class.getName();

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addStandaloneView(PSPSyncView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
		Akj_betasPlugin.addPerspectiveShortcut(layout);
	}

}
