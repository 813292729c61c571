/*
 * Builds a fixed layout that shows only the search view, with the editor area hidden. It also adds
 * shortcuts so the user can switch to the basic, explorer and drop perspectives.
 */
package jp.quadevex.akjrcp.flvtools.search;

import jp.quadevex.akjrcp.dropsomething.DropsomethingPerspective;
import jp.quadevex.akjrcp.flvtools.basic.Perspective;
import jp.quadevex.akjrcp.flvtools.explorer.ExplorerPerspective;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class SearchPerspective implements IPerspectiveFactory {
	public static String ID = SearchPerspective.class.getName();

	public SearchPerspective() {
		super();
	}

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		// A ratio of 1f gives the standalone view all the space beside the hidden editor area, and
		// false hides its title bar.
		layout.addStandaloneView(SearchView.ID, false, IPageLayout.LEFT, 1f,
				editorArea);

		layout.addPerspectiveShortcut(Perspective.ID);
		layout.addPerspectiveShortcut(ExplorerPerspective.ID);
		layout.addPerspectiveShortcut(DropsomethingPerspective.ID);
	}

}
