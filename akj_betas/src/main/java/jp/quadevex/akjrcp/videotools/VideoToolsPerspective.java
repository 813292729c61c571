/*
 * Builds the video tools perspective. The editor area is hidden, a single folder stacks nine tool
 * views as tabs, and the plug-in's shared perspective shortcuts are added.
 */
package jp.quadevex.akjrcp.videotools;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.videotools.imagetomovie.SingleImageToMovie;
import jp.quadevex.akjrcp.videotools.muxsubtitle.MuxSubtitleView;
import jp.quadevex.akjrcp.videotools.spumux.SpumuxViewer;
import jp.quadevex.akjrcp.videotools.subtitlemaker.SubtitleMakerView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class VideoToolsPerspective implements IPerspectiveFactory {

	/**
	 * The fully qualified class name serves as the perspective id.
	 */
	public static final String ID = VideoToolsPerspective.class.getName();

	public void createInitialLayout(IPageLayout layout) {
		// With the editor hidden, the folder placed against the editor area with ratio 1.0 takes
		// the whole page.
		layout.setEditorAreaVisible(false);
		// the video tools, one tab each
		IFolderLayout folder = layout.createFolder("videotools", IPageLayout.TOP, 1.0f, layout.getEditorArea());
		folder.addView(MplexViewer.ID);
		folder.addView(SpumuxViewer.ID);
		folder.addView(SingleImageToMovie.ID);
		folder.addView(BitrateViewer.ID);
		folder.addView(SubtitleMakerView.ID);
		folder.addView(MuxSubtitleView.ID);
		folder.addView(jp.quadevex.akjrcp.videotools.dvdchapter.DVDChapterView.ID);
		folder.addView(jp.quadevex.akjrcp.videotools.dvdtoxvid.DVDToXvidView.ID);
		folder.addView(jp.quadevex.akjrcp.videotools.vobmerge.VOBCopyMergeView.ID);
		Akj_betasPlugin.addPerspectiveShortcut(layout);
	}

}
