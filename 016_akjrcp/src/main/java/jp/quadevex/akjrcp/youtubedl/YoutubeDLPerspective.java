/*
 * Builds an Eclipse perspective with the editor area hidden, placing the download view and,
 * relative to it, a viewer below and a search view to its right, all as standalone views without
 * title bars, then adds the plug-in's perspective shortcuts.
 */
package jp.quadevex.akjrcp.youtubedl;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.flvtools.search.SearchView;
import jp.quadevex.akjrcp.youtube.YoutubeViewer;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The YoutubeDL Perspective
 */
public class YoutubeDLPerspective implements IPerspectiveFactory {
    /**
     * <code>ID</code> フィールドの値
     */
    public final static String ID = YoutubeDLPerspective.class.getName();

    public void createInitialLayout(final IPageLayout layout) {
        final String editorId = layout.getEditorArea();
        layout.setEditorAreaVisible(false);

        // Added first because the next two placements use this view as their reference part.
        layout.addStandaloneView(YoutubeDLView.ID, false,
                IPageLayout.LEFT, 1f, editorId);
        layout.addStandaloneView(YoutubeViewer.ID, false,
                IPageLayout.BOTTOM, 0.25f, YoutubeDLView.ID);
        layout.addStandaloneView(SearchView.ID, false,
                IPageLayout.RIGHT, 0.80f,YoutubeDLView.ID);
        Akj_betasPlugin.addPerspectiveShortcut(layout);
    }
}
