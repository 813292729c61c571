package jp.quadevex.akjrcp.subtitle;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The class for a perspective.<br>
 */
public class SubtitleEditPerspective implements IPerspectiveFactory {
	/** This perspective ID */
	public static final String ID = SubtitleEditPerspective.class.getName();

	public SubtitleEditPerspective() {
	}

	/**
	 * Creates the initial layout for a page.
	 */
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		// Hiding the editor area and fixing the layout leaves the subtitle view as the only part,
		// and it cannot be moved or closed.
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);

		// Left site
		layout.addStandaloneView(SubtitleEditView.ID, false, IPageLayout.LEFT, (float)1, editorArea);

		Akj_betasPlugin.addPerspectiveShortcut(layout);
	}
}
