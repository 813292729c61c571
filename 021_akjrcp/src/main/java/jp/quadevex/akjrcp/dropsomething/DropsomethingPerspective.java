/*
 * Builds a fixed perspective whose editor area is hidden and whose page is filled by the
 * Dropsomething view alone.
 */
package jp.quadevex.akjrcp.dropsomething;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Dropsomethingのパースペクティブ
 */
public class DropsomethingPerspective implements IPerspectiveFactory {

	public static final String ID = DropsomethingPerspective.class.getName();

	/* (非 Javadoc)
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
	 */
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
			
		// The false flag hides the view's title, and the ratio 1f gives the view the whole space
		// to the left of the hidden editor area.
		layout.addStandaloneView(DropsomethingView.ID,false,IPageLayout.LEFT, 1f, editorArea);
		
		Akj_betasPlugin.addPerspectiveShortcut(layout);
	}

}
