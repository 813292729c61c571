package jp.quadevex.akjrcp.psp;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PSPPerspective implements IPerspectiveFactory {

	public static final String ID = PSPPerspective.class.getName();

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		Akj_betasPlugin.addPerspectiveShortcut(layout);
	}

}
