package jp.quadevex.akjrcp.imageedit;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ImageEditPerspective implements IPerspectiveFactory {

	/**
	 * The ID of the perspective.
	 */
	public static final String ID = ImageEditPerspective.class.getName();
	
	/**
	 * Creates the initial layout for a page.
	 */
	public void createInitialLayout(IPageLayout layout) {
		// The hidden editor area still serves as the reference part for placing the first view.
		String editorArea = layout.getEditorArea();
		// We will not use the editor area
		layout.setEditorAreaVisible(false);
		
		// We will lock the layout so that user can't change the layout
		layout.setFixed(true);
		
		// Add the imageEditView
		layout.addStandaloneView(ImageEditView.ID, false, IPageLayout.LEFT, 1f, editorArea);

		//add the imageListView
		
		layout.addStandaloneView(ImageListView.ID, false, IPageLayout.LEFT, 0.2f, ImageEditView.ID);
		// With BOTTOM and 0.9, ImageEditView keeps the top 90% and the clipboard view gets the
		// lower 10%.
		layout.addStandaloneView(ClipboardSaveView.ID, false, IPageLayout.BOTTOM, 0.9f, ImageEditView.ID);
		
		Akj_betasPlugin.addPerspectiveShortcut(layout);
	}
}
