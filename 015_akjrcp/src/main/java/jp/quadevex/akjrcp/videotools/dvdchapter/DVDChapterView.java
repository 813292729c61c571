/*
 * Shows a view where the user picks a DVD folder and sees the chapter strings that
 * MPlayerDVDParser returns, one read-only text row each. The parser runs through the MPlayer
 * executable set in the preferences. createPartControl must run first, because it builds the
 * open-folder button and the two-column composite that openDir(String) empties and refills on
 * every call. The no-argument openDir asks for a folder with a directory dialog and hands the
 * result to the path-taking version.
 */
package jp.quadevex.akjrcp.videotools.dvdchapter;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.util.StatusBarUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class DVDChapterView extends ViewPart {

	public static Log log = LogFactory.getLog(DVDChapterView.class);

	public static final String ID = DVDChapterView.class.getName();

	/**
	 * Two-column grid holding one label and text pair per chapter; openDir(String) disposes its
	 * children and rebuilds them, so it must already exist.
	 */
	Composite composite;

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {

		// The button panel is created before the parent gets its GridLayout, so it takes the first
		// row, above the chapter composite.
		Composite actionPanel = new Composite(parent, SWT.NONE);
		actionPanel.setLayout(new RowLayout());
		Button bt = new Button(actionPanel, SWT.NONE);
		ImageDescriptor opendirIcon = AbstractUIPlugin
				.imageDescriptorFromPlugin(Akj_betasPlugin.PLUGIN_ID,
						"icons/opendir.gif");
		// createImage makes a new image from the icon descriptor each time the view is built.
		bt.setImage(opendirIcon.createImage());
		bt.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				openDir();
			}
		});

		parent.setLayout(new GridLayout());

		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		// FILL_BOTH lets the chapter grid take all space left under the button row.
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

	}

	public void openDir(String path) {
		// A cancelled directory dialog yields null, which leaves the rows already shown untouched.
		if (path == null)
			return;

		// MPlayerのパスを取得
		String mpath = Akj_betasPlugin.getDefault().getPreferenceStore()
				.getString("videotools.path_mplayer");
		// Only a preference ending in "mplayer.exe" or "mplayer" is accepted; an empty or
		// differently named path stops here before any parsing.
		if (!mpath.endsWith("mplayer.exe") && !mpath.endsWith("mplayer")) {
			StatusBarUtils.showStatusBar("mplayer not found");
			Akj_betasPlugin.getDefault().getProcessPrinter().printError(
					"mplayer not found\n");
			return;
		}

		// DVDフォルダから情報取得
		MPlayerDVDParser parser = new MPlayerDVDParser(mpath);
		// Parsing runs on the calling UI thread and finishes before any old row is removed.
		DVDInfomation info = parser.parseDVD(new File(path));

		// Old rows are disposed first so repeated opens do not pile up widgets; with zero chapters
		// the grid is left empty.
		Control[] cs = composite.getChildren();
		for (int i = 0; i < cs.length; i++) {
			cs[i].dispose();
		}

		String[] chap = info.getChapters();

		System.out.println(chap.length);

		for (int i = 0; i < chap.length; i++) {
			Label label = new Label(composite, SWT.NONE);
			// Rows are numbered from one, so chap[0] is shown as Titleset 1.
			label.setText("Titleset " + (i + 1));
			Text text = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			text.pack();

			text.setText(chap[i]);
		}
		// pack sizes the grid to its new rows and layout(true) on the parent re-places it; without
		// both, the new widgets keep their old bounds.
		composite.pack();
		composite.getParent().layout(true);
	}

	public void openDir() {
		DirectoryDialog dialog = new DirectoryDialog(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell());

		String path = dialog.open();

		openDir(path);
	}

	public void setFocus() {
	}
}
