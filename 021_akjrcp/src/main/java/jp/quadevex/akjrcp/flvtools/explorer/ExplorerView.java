/*
 * Shows the FLV files of one directory as thumbnail figures on a draw2d canvas, with a move-up
 * entry and folder entries, and lets the user play, rename or run flvtool2 on them. openDirectory
 * is the central path: it records currentDir, scans subfolders, rebuilds the figure tree through
 * initList and may rename FLV files that lack the ".flv" extension. Thumbnails start with a
 * loading image; a background ImageLoader thread loads each real image and posts a SetImage back
 * to the display thread. Figures keep a reference to the view, read currentDir to build file paths
 * and write currentFile, which the popup menu actions then use. The first paint of the root
 * composite opens the base directory, so createPartControl must run before any openDirectory call.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.FilePlayer;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.flvtools.basic.FLVUtil;
import jp.quadevex.akjrcp.flvtools.basic.OpenDirectable;
import jp.quadevex.akjrcp.flvtools.basic.SimpleView;
import jp.quadevex.akjrcp.ui.DirectoryList;
import jp.quadevex.akjrcp.util.FileNameUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.ViewPart;

/**
 * startExecute, executingFile and finishExecute bracket a conversion run: the menu items are
 * disabled at the start and re-enabled at the end. cancel forwards to ffmpegExecuter when one is
 * set.
 */
public class ExplorerView extends ViewPart implements OpenDirectable,
		FFMpegExecutable, MonitorCancelable {
	public static Log log = LogFactory.getLog(ExplorerView.class);

	public static final String ID = ExplorerView.class.getName();

	/**
	 * Path of the directory on display. openDirectory sets it, and reload and every figure read it
	 * to build paths, so it must be set before any figure acts.
	 */
	String currentDir;

	/**
	 * File of the most recently pressed thumbnail. The play and enable-seek menu items act on it,
	 * and it stays null until a thumbnail is pressed.
	 */
	File currentFile = null;

	/**
	 * Cleared on the first paint, so the base directory is opened only once.
	 */
	private boolean firstPaint = true;

	ConvertingMonitorDialog convertingDialog;

	private FFMpegExecuter ffmpegExecuter;

	/**
	 * Alias used to reach the view's site, for example when building dialogs.
	 */
	ExplorerView self = this;

	private Text directoryPath;

	Menu canvasPopup;

	/**
	 * Fills assistantNames with the FLV base names found in each immediate subdirectory, with
	 * ".flv" and any trailing "(digits)" removed. For example, "show(2).flv" and "show.flv" both
	 * give "show". Because a name is removed before it is added, each name appears once, at the
	 * position of its last occurrence. baseFile must be a listable directory, because the result
	 * of list() is used without a check.
	 */
	public void initAssistantName(File baseFile) {
		String[] files = baseFile.list();
		FLVFilter filter = new FLVFilter();
		ArrayList tmpNames = new ArrayList();

		for (int i = 0; i < files.length; i++) {
			File tmp = new File(baseFile, files[i]);

			if (tmp.isDirectory()) {
				// list(filter) returns null for a directory that cannot be read; the loop
				// condition stops on that case.
				String[] flvList = tmp.list(filter);

				for (int j = 0; (flvList != null) && (j < flvList.length); j++) {
					// Strips the last four characters. The filter matches regardless of case, so
					// "A.FLV" becomes "A".
					String flvKey = flvList[j].substring(0, flvList[j].length()
							- ".flv".length());
					flvKey = trimNumberName(flvKey);

					tmpNames.remove(flvKey);
					tmpNames.add(flvKey);
				}
			}
		}

		assistantNames = (String[]) tmpNames.toArray(new String[0]);
	}

	/**
	 * Collects (figure, file) pairs on the UI thread, then run() loads each thumbnail on a
	 * background thread, with noImage as the fallback. Each result is posted back through
	 * asyncExec, so the figures are changed only on the display thread.
	 */
	public class ImageLoader implements Runnable {
		ArrayList list = new ArrayList();

		public void run() {
			// run() takes a single snapshot of the list, so every add must happen before the
			// thread starts.
			Object[] figure_file = list.toArray();

			for (int i = 0; i < figure_file.length; i++) {
				Object[] th_file = (Object[]) figure_file[i];
				ThumbnailFigure figure = (ThumbnailFigure) th_file[0];
				Image img = ThumbnailManager.loadThumbnail((File) th_file[1],
						ExplorerView.noImage);
				if (getSite().getShell().getDisplay() != null) {
					getSite().getShell().getDisplay().asyncExec(
							new SetImage(img, figure));
				} else {
					log.warn("display null");
				}
			}
		}

		public void add(ThumbnailFigure figure, File file) {
			list.add(new Object[] { figure, file });
		}
	}

	/**
	 * Carries one loaded image to the display thread and sets it on its figure there.
	 */
	public class SetImage implements Runnable {
		Image img;

		ThumbnailFigure figure;

		public SetImage(Image img, ThumbnailFigure figure) {
			this.img = img;
			this.figure = figure;
		}

		public void run() {
			figure.setImage(img);
		}
	}

	/**
	 * Removes a trailing "(digits)" suffix of the kind getEmptyFileName adds. "clip(12)" becomes
	 * "clip", "clip(a)" is unchanged, and "clip()" becomes "clip" because an empty digit run
	 * counts as all digits. No spaces are trimmed, so "clip (3)" becomes "clip ".
	 */
	private String trimNumberName(String name) {
		String newName = name;

		if (name.endsWith(")")) {
			int x = name.lastIndexOf("(");

			if (x != -1) {
				String digi = name.substring(x + 1, name.length() - 1);
				boolean isDigit = true;

				for (int i = 0; i < digi.length(); i++) {
					if (!Character.isDigit(digi.charAt(i))) {
						isDigit = false;

						break;
					}
				}

				if (isDigit) {
					newName = name.substring(0, x);
				}

				return newName;
			}
		}

		return newName;
	}

	/**
	 * Accepts names that end in ".flv" in any letter case.
	 */
	public class FLVFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(".flv");
		}
	}

	/**
	 * Renames every ActionValues entry and then reopens currentDir to refresh the view.
	 * ExecExecuter hands it to syncExec, which calls run() directly on the display thread instead
	 * of starting a new thread.
	 */
	public static class MoveAction extends Thread {
		final ExplorerView explorer;

		public MoveAction(ExplorerView explorer) {
			this.explorer = explorer;
		}

		public void run() {
			ActionValues[] values = (ActionValues[]) explorer.actionValueList
					.toArray(new ActionValues[0]);

			// Disables all the input widgets before any rename, so their values cannot change
			// partway through the batch.
			for (int i = 0; i < values.length; i++) {
				values[i].setEnabled(false);
			}

			for (int i = 0; i < values.length; i++) {
				execMove(values[i]);
			}

			explorer.openDirectory(explorer.currentDir);
		}

		/**
		 * Builds the target path as parent\dir\name.flv, leaving out dir when it is empty. For
		 * example, C:\v\a.flv with dir "x" and new name "b.FLV" gives C:\v\x\b.flv. Nothing
		 * happens when the target equals the current path. A taken target is replaced by a free
		 * "(n)" variant.
		 */
		private void execMove(ActionValues values) {
			File parent = values.getFile().getParentFile();
			String path = parent.getAbsolutePath();
			String dir = values.getNewDirectory();

			if (dir.length() > 0) {
				path += "\\" + dir;
			}

			path += "\\" + trim(values.getNewName());

			path += ".flv";

			if (!(values.getFile().getAbsolutePath().equals(path))) {
				log.info("rename to:" + path);

				File renameFile = new File(path);
				renameFile = getEmptyFileName(renameFile);

				// A failed rename is only logged; the loop goes on with the remaining files.
				boolean result = values.getFile().renameTo(renameFile);

				if (!result) {
					log.warn("rename faild:" + renameFile.getAbsolutePath());
				}
			}
		}

		/**
		 * Drops a ".flv" suffix in any case, so that the caller can append exactly one lowercase
		 * ".flv".
		 */
		private String trim(String name) {
			if (name.toLowerCase().endsWith(".flv")) {
				name = name.substring(0, name.length() - 4);
			}

			return name;
		}
	}

	/**
	 * Reacts to preference changes. A change to "ffmpeg_path" re-checks whether ffmpeg is
	 * available and updates the convert item; a change to "monitor_dir" does nothing.
	 */
	public class SettingMonitor implements Preferences.IPropertyChangeListener {
		public void propertyChange(Preferences.PropertyChangeEvent event) {
			log.info(event.getProperty());

			if (event.getProperty().equals("monitor_dir")) {
			} else if (event.getProperty().equals("ffmpeg_path")) {
				ffmpegEnableChanged(Akj_betasPlugin.getDefault()
						.isFFMpegAvailable());
			}
		}
	}

	/**
	 * convert is checked for null because this can be called before that menu item exists.
	 */
	public void ffmpegEnableChanged(boolean enabled) {
		if (convert != null) {
			convert.setEnabled(enabled);
		}
	}

	/**
	 * Returns the file unchanged when it does not exist. Otherwise it inserts "(n)" before the
	 * last dot, with n counting up from 1 until the name is free. For example, if "a.flv" and
	 * "a(1).flv" both exist, the result is "a(2).flv"; a name with no dot, "a", gives "a(1)".
	 */
	public static File getEmptyFileName(File renameFile) {
		if (!renameFile.exists()) {
			return renameFile;
		}

		String fileName = renameFile.getName();
		String head = fileName;
		int e = fileName.lastIndexOf(".");
		String ext = "";

		if (e != -1) {
			ext = fileName.substring(e);
			head = fileName.substring(0, e);
		}

		int index = 1;
		File newFile = null;

		// The null test forces at least one pass, so the result never equals the existing file.
		while ((newFile == null) || (newFile.exists())) {
			String newName = head + "(" + (index) + ")" + ext;
			newFile = new File(renameFile.getParentFile(), newName);
			index++;
		}

		return newFile;
	}

	/**
	 * Runs the whole batch of moves synchronously on the workbench display thread.
	 */
	public class ExecExecuter implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			PlatformUI.getWorkbench().getDisplay().syncExec(
					new MoveAction(ExplorerView.this));
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	public String findBaseDir() {
		String baseDir = SimpleView.findBaseDir();
		return baseDir;
	}

	/**
	 * Builds a control row (reload button and read-only path field) above a FigureCanvas that
	 * fills the rest of the view. The canvas holds a StackLayout root figure and has a popup menu.
	 * The thumbnail cache is cleared first, so no images from an earlier instance are reused.
	 */
	public void createPartControl(Composite root) {
		ThumbnailManager.clearThumbnails();

		root.setLayout(new GridLayout(1, false));

		Composite controler = new Composite(root, SWT.NONE);
		controler.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		controler.setLayout(new GridLayout(2, false));

		Button reloadButton = new Button(controler, SWT.NONE);
		reloadButton.setText(Messages.getString("reload"));
		reloadButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				reload();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		directoryPath = new Text(controler, SWT.SINGLE | SWT.READ_ONLY);

		GridData datax = new GridData(GridData.FILL_HORIZONTAL);
		directoryPath.setLayoutData(datax);

		canvas = new FigureCanvas(root);
		canvas.setLayoutData(new GridData(GridData.FILL_BOTH));

		rootFigure = new Figure();
		canvas.setContents(rootFigure);

		rootFigure.setLayoutManager(new StackLayout());

		// Revalidating the root figure on resize makes CustomLayout rewrap the thumbnails to the
		// new width.
		canvas.addControlListener(new ResizeMonitor(rootFigure));

		// The popup items act on currentFile, which is set only when a thumbnail is pressed.
		canvasPopup = new Menu(canvas);
		canvas.setMenu(canvasPopup);

		MenuItem player = new MenuItem(canvasPopup, SWT.CASCADE);
		player.setText(Messages.getString("explorer.play"));

		Menu playMenu = new Menu(player);
		player.setMenu(playMenu);

		MenuItem systemPlayItem = new MenuItem(playMenu, SWT.PUSH);
		systemPlayItem.setText(Messages.getString("explorer.System-Player"));
		systemPlayItem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				FilePlayer.play(currentFile, "flv");
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		MenuItem flowPlayItem = new MenuItem(playMenu, SWT.PUSH);
		flowPlayItem.setText(Messages.getString("explorer.flowPlayer"));
		flowPlayItem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				playFlowPlayer(currentFile);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		enableseek = new MenuItem(canvasPopup, SWT.PUSH);
		enableseek.setText(Messages.getString("enable_seek"));
		// Reflects the flvtool2 preference at creation time; each thumbnail press checks it again.
		enableseek.setEnabled(isEnableFLVTool2());
		enableseek.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				callFLVTool2();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		renameFile = new MenuItem(canvasPopup, SWT.PUSH);
		renameFile.setText(Messages.getString("explorer.rename_file"));
		renameFile.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				renameFile();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// The directory loads on first paint, when the composite has been laid out.
		// CustomLayout.layout does nothing while the root figure has zero size.
		root.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (firstPaint) {
					firstPaint = false;
					openDirectory(findBaseDir());
				}
			}
		});
	}

	/**
	 * Rebuilds the current listing and returns keyboard focus to the canvas.
	 */
	public void reload() {
		openDirectory(currentDir);
		canvas.forceFocus();
	}

	/**
	 * Opens the rename dialog on the selected thumbnails and reloads the listing only when the
	 * dialog returns code 0.
	 */
	public void renameFile() {
		RenameDialog dialog = new RenameDialog(self.getSite());

		dialog.setFiles(toSelectionFiles());

		dialog.open();

		int returncode = dialog.getReturnCode();

		if (returncode == 0) {
			reload();
		}
	}

	/**
	 * Maps each selected thumbnail to its file, in the order of the figure's children.
	 */
	private File[] toSelectionFiles() {
		ThumbnailFigure[] figures = explorerFigure.getSelectionThumbnails();
		File[] file = new File[figures.length];

		for (int i = 0; i < file.length; i++) {
			file[i] = figures[i].toFile();
		}

		return file;
	}

	/**
	 * True only when the "flvtool2_path" preference ends with "flvtool2.exe" and that file exists.
	 */
	final boolean isEnableFLVTool2() {
		String path = Akj_betasPlugin.getDefault().getPreferenceStore()
				.getString("flvtool2_path");

		if (path.endsWith("flvtool2.exe")) {
			File exe = new File(path);

			if (exe.exists()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs flvtool2 on currentFile after the same checks as isEnableFLVTool2. The switch is "-U"
	 * when the path contains "akj_friends", and "u" otherwise. The calling thread blocks in
	 * waitFor until the process exits, and then the status-line monitor is marked done. IO and
	 * interrupt failures are only printed.
	 */
	public void callFLVTool2() {
		Runtime runtime = Runtime.getRuntime();

		String path = Akj_betasPlugin.getDefault().getPreferenceStore()
				.getString("flvtool2_path");

		if (path.endsWith("flvtool2.exe")) {
			File file = new File(path);

			if (file.exists()) {
				String[] args;

				if (path.indexOf("akj_friends") != -1) {
					args = new String[] { path, "-U",
							currentFile.getAbsolutePath() };
				} else {
					args = new String[] { path, "u",
							currentFile.getAbsolutePath() };
				}

				try {
					// The cast to the internal WorkbenchWindow type gives access to the status
					// line's progress monitor.
					WorkbenchWindow workbenchWindow = (WorkbenchWindow) PlatformUI
							.getWorkbench().getActiveWorkbenchWindow();
					IProgressMonitor convertMonitor = workbenchWindow
							.getStatusLineManager().getProgressMonitor();

					Process p = runtime.exec(args);

					try {
						p.waitFor();
						convertMonitor.done();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Wraps monitor.done() in a Runnable so that it can be posted to the display thread.
	 */
	public class DoneProgressMonitor implements Runnable {
		IProgressMonitor monitor;

		public DoneProgressMonitor(IProgressMonitor monitor) {
			this.monitor = monitor;
		}

		public void run() {
			monitor.done();
		}
	}

	/**
	 * Wraps monitor.beginTask(text, step) in a Runnable so that it can be posted to the display
	 * thread.
	 */
	public class SetProgressMonitor implements Runnable {
		IProgressMonitor monitor;

		String text;

		int step;

		public SetProgressMonitor(IProgressMonitor monitor, String text,
				int step) {
			this.monitor = monitor;
			this.text = text;
			this.step = step;
		}

		public void run() {
			monitor.beginTask(text, step);
		}
	}

	/**
	 * The first entry of each listing. Double-clicking it opens the parent of currentDir.
	 */
	public static class MoveUpFigure extends Panel {
		Label titleLabel;

		Label imageLabel;

		public void setImage(Image img) {
			if (img != null) {
				imageLabel.setIcon(img);
			} else {
				log.info("setimage:" + getLabel());
			}
		}

		public String getLabel() {
			return titleLabel.getText();
		}

		public void setLabel(String text) {
			titleLabel.setText(text);
		}

		final ExplorerView explorer;

		public MoveUpFigure(final ExplorerView explorer, String label,
				Image img) {
			this.explorer = explorer;

			setLayoutManager(new FlowLayout(false));

			imageLabel = new Label(img);
			imageLabel.setToolTip(new Label(label));
			add(imageLabel);

			titleLabel = new Label(label);
			add(titleLabel);

			// Replaces the tooltip set above, so the icon shows the "moveup_directory" message,
			// not the label.
			imageLabel.setToolTip(new Label(Messages
					.getString("moveup_directory")));

			setBorder(new MarginBorder(2));

			addMouseListener(new org.eclipse.draw2d.MouseListener() {
				public void mousePressed(org.eclipse.draw2d.MouseEvent event) {
				}

				public void mouseReleased(org.eclipse.draw2d.MouseEvent event) {
				}

				public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent event) {
					File dir = new File(explorer.currentDir);
					String path = dir.getParent();
					log.info(path);
					// a root directory has no parent to move up to
					if (path != null) {
						explorer.openDirectory(path);
					}
				}
			});
		}
	}

	/**
	 * One subdirectory entry. realName keeps the full name while the title is cut to 16
	 * characters, and a double click opens currentDir/realName. setSelection does nothing, so
	 * folders never show as selected.
	 */
	public static class FolderFigure extends Panel {
		String realName;

		Label titleLabel;

		Label imageLabel;

		public void setSelection(boolean selected) {
		}

		public void setImage(Image img) {
			if (img != null) {
				imageLabel.setIcon(img);
			} else {
				log.info("setimage:" + getLabel());
			}
		}

		public String getLabel() {
			return titleLabel.getText();
		}

		public void setLabel(String text) {
			titleLabel.setText(text);
		}

		final ExplorerView explorer;

		public FolderFigure(final ExplorerView explorer, String label, Image img) {
			this.explorer = explorer;
			realName = label;

			setLayoutManager(new FlowLayout(false));

			imageLabel = new Label(img);
			imageLabel.setToolTip(new Label(label));
			add(imageLabel);

			titleLabel = new Label(trimTitle(label));
			add(titleLabel);

			setBorder(new MarginBorder(2));

			addMouseListener(new org.eclipse.draw2d.MouseListener() {
				public void mousePressed(org.eclipse.draw2d.MouseEvent event) {
				}

				public void mouseReleased(org.eclipse.draw2d.MouseEvent event) {
				}

				public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent event) {
					File dir = new File(explorer.currentDir, realName);
					explorer.openDirectory(dir.getAbsolutePath());
				}
			});
		}

		/**
		 * Keeps at most the first 16 characters; a 20-character name shows only its first 16.
		 */
		public String trimTitle(String name) {
			return name.substring(0, Math.min(16, name.length()));
		}
	}

	/**
	 * Container panel for one listing. getSelectionThumbnails filters its children down to the
	 * selected ThumbnailFigures, in child order.
	 */
	public static class Explorer extends Panel {
		final ExplorerView explorer;

		public Explorer(ExplorerView explorer) {
			this.explorer = explorer;
		}

		public ThumbnailFigure[] getSelectionThumbnails() {
			List list = new ArrayList();

			Figure[] figures = (Figure[]) getChildren().toArray(new Figure[0]);

			for (int i = 0; i < figures.length; i++) {
				if (((Object) figures[i] instanceof ThumbnailFigure)
						&& ((ThumbnailFigure) (Object) figures[i]).isSelection()) {
					list.add(figures[i]);
				}
			}

			return (ThumbnailFigure[]) list.toArray(new ThumbnailFigure[0]);
		}
	}

	/**
	 * One FLV file. realName is the name without ".flv", and hasExtension tells toFile whether to
	 * add ".flv" back. Selection swaps a 2-pixel green LineBorder for a 2-pixel MarginBorder; both
	 * have the same insets, so a selected figure does not change size.
	 */
	public static class ThumbnailFigure extends Panel {
		Label titleLabel;

		Label imageLabel;

		boolean hasExtension;

		boolean selection;

		LineBorder lineBorder;

		MarginBorder marginBorder;

		private String realName;

		final ExplorerView explorer;

		public String trimTitle(String name) {
			return name.substring(0, Math.min(16, name.length()));
		}

		/**
		 * Repaints only when the state actually changes.
		 */
		public void setSelection(boolean selected) {
			if (this.selection != selected) {
				this.selection = selected;

				if (selection) {
					setBorder(lineBorder);
				} else {
					setBorder(marginBorder);
				}

				repaint();
			}
		}

		public boolean isSelection() {
			return selection;
		}

		public void turnSelection() {
			setSelection(!selection);
		}

		public void setImage(Image img) {
			if (img != null) {
				imageLabel.setIcon(img);
			} else {
				log.info("setimage:" + getLabel());
			}
		}

		public String getLabel() {
			return titleLabel.getText();
		}

		public void setLabel(String text) {
			titleLabel.setText(text);
		}

		/**
		 * Resolves against currentDir at call time. realName "clip" gives currentDir/clip.flv, or
		 * currentDir/clip when hasExtension is false.
		 */
		public File toFile() {
			if (isHasExtension()) {
				return new File(explorer.currentDir, realName + ".flv");
			} else {
				return new File(explorer.currentDir, realName);
			}
		}

		public ThumbnailFigure(final ExplorerView explorer, String label,
				Image img) {
			this.explorer = explorer;
			this.hasExtension = true;
			this.realName = label;

			setLayoutManager(new FlowLayout(false));

			imageLabel = new Label(img);
			imageLabel.setToolTip(new Label(label));
			add(imageLabel);

			titleLabel = new Label(trimTitle(label));
			add(titleLabel);

			// Any press sets currentFile and refreshes the enable-seek item. A plain left click
			// clears the other selections and then toggles this one, so clicking an already
			// selected thumbnail on its own deselects it. Ctrl+left toggles only this one. A right
			// click (button 3) forces selection without clearing the others, so the popup includes
			// it.
			addMouseListener(new org.eclipse.draw2d.MouseListener() {
				public void mousePressed(org.eclipse.draw2d.MouseEvent mouseEvent) {
					explorer.currentFile = toFile();
					log.trace("currentFile:" + explorer.currentFile);

					explorer.enableseek.setEnabled(explorer.isEnableFLVTool2());

					if (mouseEvent.button == 1) {
						if ((mouseEvent.getState() & SWT.CTRL) > 0) {
							turnSelection();
						} else {
							unselectAll();
							turnSelection();
						}
					} else if (mouseEvent.button == 3) {
						setSelection(true);
					}
				}

				public void mouseReleased(org.eclipse.draw2d.MouseEvent event) {
				}

				public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent event) {
					explorer.playFile(toFile());
				}
			});

			lineBorder = new LineBorder();
			lineBorder.setColor(ColorConstants.green);
			lineBorder.setWidth(2);

			marginBorder = new MarginBorder(2);
			setBorder(marginBorder);
		}

		/**
		 * Skips this figure, so the caller's following toggle acts on its previous state.
		 */
		public void unselectAll() {
			Figure[] figures = (Figure[]) getParent().getChildren().toArray(
					new Figure[0]);
			for (int i = 0; i < figures.length; i++) {
				if ((Object) figures[i] instanceof ThumbnailFigure) {
					if (figures[i] != this) {
						((ThumbnailFigure) (Object) figures[i]).setSelection(false);
					}
				}
			}
		}

		public void selectAll() {
			Figure[] figures = (Figure[]) getParent().getChildren().toArray(
					new Figure[0]);
			for (int i = 0; i < figures.length; i++) {
				if ((Object) figures[i] instanceof ThumbnailFigure) {
					((ThumbnailFigure) (Object) figures[i]).setSelection(true);
				}
			}
		}

		public boolean isHasExtension() {
			return hasExtension;
		}

		public void setHasExtension(boolean hasExtension) {
			this.hasExtension = hasExtension;
		}
	}

	/**
	 * With the "primary_flowplayer" preference set, the built-in flow player is used. Otherwise
	 * the system player is tried first, and the flow player is used when FilePlayer.play returns
	 * false.
	 */
	public void playFile(File file) {
		log.info("playFile:" + file);

		boolean primaryFlowPlayer = Akj_betasPlugin.getDefault()
				.getPreferenceStore().getBoolean("primary_flowplayer");

		if (primaryFlowPlayer) {
			playFlowPlayer(file);
		} else {
			if (!FilePlayer.play(file)) {
				playFlowPlayer(file);
			}
		}
	}

	private FlowPlayerShell flowPlayerShell;

	/**
	 * Ignores files without a ".flv" name. One player shell is reused and is recreated only when
	 * missing or disposed.
	 */
	public void playFlowPlayer(File file) {
		if (isFLVExtension(file)) {
			if ((flowPlayerShell == null)
					|| (flowPlayerShell.getShell().isDisposed())) {
				flowPlayerShell = new FlowPlayerShell(getSite().getShell());
			}

			flowPlayerShell.openFLVFile(file);
		}
	}

	public boolean isFLVExtension(File file) {
		return file.getName().toLowerCase().endsWith(".flv");
	}

	/**
	 * Flows the children left to right and wraps them into rows; the client area of control limits
	 * the row width.
	 */
	public class CustomLayout implements LayoutManager {
		Figure control;

		public CustomLayout(Figure control) {
			this.control = control;
		}

		public Object getConstraint(IFigure child) {
			return null;
		}

		public Dimension getMinimumSize(IFigure container, int wHint, int hHint) {
			return getPreferredSize(container, wHint, hHint);
		}

		/**
		 * Lays out first, then reports a height equal to the lowest bottom edge among the
		 * children.
		 */
		public Dimension getPreferredSize(IFigure container, int wHint, int hHint) {
			layout(container);

			int my = 0;

			Figure[] figures = (Figure[]) container.getChildren().toArray(
					new Figure[0]);

			for (int i = 0; i < figures.length; i++) {
				my = Math.max(my, figures[i].getLocation().y
						+ figures[i].getSize().height);
			}

			return new Dimension(control.getClientArea().x, my);
		}

		public void invalidate() {
		}

		/**
		 * The first figure of a row never wraps, so a figure wider than the area takes a row by
		 * itself. When the canvas's vertical bar is not enabled, 16 pixels are reserved. For
		 * example, with width 300 and 100-wide figures: 0, then 101 (201 ≤ 284), then 202+100=302
		 * > 284, which wraps. The next row begins at dy plus the last placed figure's height plus
		 * 1.
		 */
		public void layout(IFigure container) {
			Figure[] figures = (Figure[]) container.getChildren().toArray(
					new Figure[0]);

			int space = 1;
			int dx = 0;
			int dy = 0;
			int preHeight = 0;

			// An unsized control means no width is known yet, so layout is skipped.
			if ((control.getSize().width == 0)
					&& (control.getSize().height == 0)) {
				return;
			}

			for (int i = 0; i < figures.length; i++) {
				Dimension d = figures[i].getPreferredSize();

				if (dx == 0) {
					figures[i].setLocation(new Point(dx, dy));
					figures[i].setSize(d.width, d.height);

					dx += d.width + space;
					preHeight = d.height + space;
				} else {
					int sc = 0;
					if (!canvas.getVerticalBar().isEnabled()) {
						sc = 16;
					}

					if (dx + d.width >(control.getClientArea().width-sc)) {
						dx = 0;
						dy += preHeight;
					}

					figures[i].setLocation(new Point(dx, dy));
					figures[i].setSize(d.width, d.height);

					dx += d.width + space;
					preHeight = d.height + space;
				}
			}

			int my = 0;

			for (int i = 0; i < figures.length; i++) {
				my = Math.max(my, figures[i].getLocation().y
						+ figures[i].getSize().height);
			}

		}

		public void remove(IFigure child) {
		}

		public void setConstraint(IFigure child, Object constraint) {
		}
	}

	public class ResizeMonitor implements ControlListener {
		Figure figure;

		public ResizeMonitor(Figure figure) {
			this.figure = figure;
		}

		public void controlMoved(ControlEvent e) {
		}

		public void controlResized(ControlEvent e) {
			figure.revalidate();
		}
	}

	/**
	 * Opens the conversion dialog and registers this view as its cancel target. The file list and
	 * current index are filled in only while an executer exists.
	 */
	public void showConvertingStatus() {
		convertingDialog = new ConvertingMonitorDialog(self.getSite());
		convertingDialog.setCancelable(this);

		if (ffmpegExecuter != null) {
			log.info("" + executingIndex);
			convertingDialog.setFileList(ffmpegExecuter.getFileList());
			convertingDialog.selectFile(executingIndex);
		}

		convertingDialog.open();
	}

	/**
	 * currentDir is set first because the figures and every later step read it. The folder and
	 * name scans run before initList builds the figures. The "explorer.addextension" mode then
	 * applies: "add_never" skips, "add_dialog" asks the user, and any other value renames without
	 * asking, since dialog_button stays 0.
	 */
	public void openDirectory(String path) {
		log.info("path:" + path);
		directoryPath.setText(path);
		currentDir = path;

		File file = new File(path);

		initAssistantName(file);

		initFolder(file);

		initList(file);

		updatePopupMenu(file);

		String flvaddmode = Akj_betasPlugin.getDefault().getPreferenceStore()
				.getString("explorer.addextension");

		if (!isEveryFLVOK(file)) {
			if (!flvaddmode.equals("add_never")) {
				int dialog_button = 0;

				if (flvaddmode.equals("add_dialog")) {
					MessageDialog dialog = new MessageDialog(this.getSite()
							.getShell(), Messages.getString("confirm_rename"),
							null, Messages.getString("confirm_rename_message"),
							MessageDialog.INFORMATION, new String[] { "OK",
									"Cancell" }, 0);

					dialog_button = dialog.open();
				}

				log.info("dialog:" + dialog_button);

				// Button 0 is "OK". After the renames, initList runs again so the figures show the
				// new names.
				if (dialog_button == 0) {
					String[] flvs = getFLVFiles(file);

					for (int i = 0; i < flvs.length; i++) {
						if (!flvs[i].toLowerCase().endsWith(".flv")) {
							File flv = new File(flvs[i]);

							File newFile = new File(
									FileNameUtils.getChangedExtensionName(flv,
											"flv"));
							boolean result = flv.renameTo(newFile);
							log.info("result:" + result + " " + newFile);
						}
					}

					initList(file);
				}
			}
		}
	}

	public void updatePopupMenu(File file) {
	}

	/**
	 * True when every file FLVUtil accepts already ends in ".flv"; this also holds for a directory
	 * with no such files.
	 */
	public boolean isEveryFLVOK(File file) {
		String[] files = getFLVFiles(file);

		for (int i = 0; i < files.length; i++) {
			if (!files[i].toLowerCase().endsWith(".flv")) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Absolute paths of the entries FLVUtil.isFLV accepts, in the order File.list returns them.
	 * baseDir must be listable.
	 */
	public String[] getFLVFiles(File baseDir) {
		String[] list = baseDir.list();

		ArrayList array = new ArrayList();

		for (int i = 0; i < list.length; i++) {
			File entry = new File(baseDir, list[i]);

			if (FLVUtil.isFLV(entry)) {
				array.add(entry.getAbsolutePath());
			}
		}

		return (String[]) array.toArray(new String[0]);
	}

	/**
	 * Replaces the whole figure tree with a new Explorer: move-up entry first, then one thumbnail
	 * per FLV file, then the folders. Thumbnails show loadingImage until the loader thread,
	 * started only after the tree is attached, swaps in the real images.
	 */
	public void initList(File file) {
		// Removing the list from itself empties it, which drops the entries from the previous
		// directory.
		actionValueList.removeAll(actionValueList);

		rootFigure.removeAll();

		String[] flvfiles = getFLVFiles(file);

		explorerFigure = new Explorer(this);
		explorerFigure.setBackgroundColor(ColorConstants.white);
		explorerFigure.add(new MoveUpFigure(this, "", moveUpImage));
		explorerFigure.setLayoutManager(new CustomLayout(rootFigure));

		ImageLoader imageLoader = new ImageLoader();

		for (int i = 0; i < flvfiles.length; i++) {
			File f = new File(flvfiles[i]);

			String name = trimExtension(f.getName());

			ThumbnailFigure th = new ThumbnailFigure(this, name, loadingImage);

			if (!f.getName().toLowerCase().endsWith(".flv")) {
				log.info("no extension");
				th.setHasExtension(false);
			}

			explorerFigure.add(th);
			imageLoader.add(th, f);
		}

		String[] list = file.list();

		for (int i = 0; i < list.length; i++) {
			File parent = new File(file, list[i]);

			if (parent.isDirectory()) {
				FolderFigure folderFigure = new FolderFigure(this, list[i],
						folderImage);
				explorerFigure.add(folderFigure);
			}
		}

		rootFigure.add(explorerFigure);

		Thread t = new Thread(imageLoader);
		t.start();
	}

	/**
	 * Cuts at the last ".flv" in any case, so "Movie.FLV" gives "Movie"; names without it are
	 * returned unchanged.
	 */
	private String trimExtension(String name) {
		int e = name.toLowerCase().lastIndexOf(".flv");

		if (e != -1) {
			return name.substring(0, e);
		} else {
			return name;
		}
	}

	/**
	 * Stores the names of the subdirectories in folders, which makeComboBox then offers as
	 * targets.
	 */
	private void initFolder(File file) {
		String[] list = file.list();

		ArrayList array = new ArrayList();

		for (int i = 0; i < list.length; i++) {
			if (new File(file, list[i]).isDirectory()) {
				array.add(list[i]);
			}
		}

		folders = (String[]) array.toArray(new String[0]);
	}

	private String[] folders;

	private String[] assistantNames;

	/**
	 * The empty first entry means "same folder": execMove skips the directory part when the combo
	 * text is empty.
	 */
	private CCombo makeComboBox(Composite panel) {
		CCombo box = new CCombo(panel, SWT.READ_ONLY);
		box.add("");

		for (int i = 0; i < folders.length; i++) {
			box.add(folders[i]);
		}

		return box;
	}

	/**
	 * Builds a menu manager that is emptied and refilled through fillContextMenu each time it is
	 * shown.
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
	}

	private void fillContextMenu(IMenuManager manager) {
	}

	private void fillLocalToolBar(IToolBarManager manager) {
	}

	/**
	 * ActionValues entries that MoveAction reads; initList empties it for each new listing.
	 */
	ArrayList actionValueList = new ArrayList();

	/**
	 * The shared images are created once in the static block with Display.getCurrent(), which is
	 * null off a UI thread, so the class must first load on the display thread.
	 */
	protected static Image noImage;

	protected static Image loadingImage;

	protected static Image moveUpImage;

	protected static Image folderImage;

	private FigureCanvas canvas;

	private Figure rootFigure;

	static {
		noImage = new Image(Display.getCurrent(), DirectoryList.class
				.getClassLoader().getResourceAsStream(
						"jp/quadevex/akjrcp/flvtools/resource/noimage.png"));
		loadingImage = new Image(Display.getCurrent(), DirectoryList.class
				.getClassLoader().getResourceAsStream(
						"jp/quadevex/akjrcp/flvtools/resource/loading.png"));
		moveUpImage = new Image(Display.getCurrent(), DirectoryList.class
				.getClassLoader().getResourceAsStream(
						"jp/quadevex/akjrcp/flvtools/resource/moveup.png"));
		folderImage = new Image(Display.getCurrent(), DirectoryList.class
				.getClassLoader().getResourceAsStream(
						"jp/quadevex/akjrcp/flvtools/resource/folder_large.png"));
	}

	/**
	 * Pairs one file with two combos, for the target subdirectory and the new name, which
	 * MoveAction reads. Its mouse handlers only log.
	 */
	public class ActionValues implements MouseListener {
		private File file;

		private CCombo combo;

		private CCombo text;

		public File getFile() {
			return file;
		}

		public String getNewName() {
			return text.getText();
		}

		public String getNewDirectory() {
			return combo.getText();
		}

		public void setEnabled(boolean enabled) {
			combo.setEnabled(enabled);
			text.setEnabled(enabled);
		}

		public ActionValues(File file, CCombo combo, CCombo text) {
			this.file = file;
			this.combo = combo;
			this.text = text;
		}

		public void mouseDoubleClick(MouseEvent e) {
			log.warn("mouse");
		}

		public void mouseDown(MouseEvent e) {
		}

		public void mouseUp(MouseEvent e) {
		}
	}


	/**
	 * Asks for a directory; dialog.open() returns null when cancelled, and then nothing changes.
	 */
	public void openDirectory() {
		DirectoryDialog dialog = new DirectoryDialog(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell());
		String path = dialog.open();

		if (path != null) {
			openDirectory(path);
		}
	}

	public void setFocus() {
		canvas.forceFocus();
	}

	private MenuItem convert;

	private int executingIndex;

	/**
	 * Starts a status-line task sized to the file count and disables the conversion, seek and
	 * rename items until finishExecute.
	 */
	public void startExecute(File[] files) {
		getProgressMonitor().beginTask(Messages.getString("converting"),
				files.length);
		if (convert != null) {
			convert.setEnabled(false);
		}
		enableseek.setEnabled(false);
		renameFile.setEnabled(false);
	}

	/**
	 * Clearing ffmpegExecuter makes cancel and showConvertingStatus act as if nothing is running.
	 */
	public void finishExecute() {
		ffmpegExecuter = null;
		if (convert != null) {
			convert.setEnabled(true);
		}
		enableseek.setEnabled(true);
		renameFile.setEnabled(true);
	}

	/**
	 * Stores the index so that a dialog opened later can select it, and updates a dialog that is
	 * already open.
	 */
	public void executingFile(File file, int index) {
		log.info("executingFile:" + index);
		executingIndex = index;

		if ((convertingDialog != null) && (convertingDialog.isOpened())) {
			log.info("update:" + executingIndex);
			convertingDialog.updateSelect(executingIndex);
		}
	}

	private Explorer explorerFigure;

	/**
	 * Reads the status-line progress monitor of the active workbench window through the internal
	 * WorkbenchWindow type.
	 */
	public IProgressMonitor getProgressMonitor() {
		WorkbenchWindow workbenchWindow = (WorkbenchWindow) PlatformUI
				.getWorkbench().getActiveWorkbenchWindow();
		IProgressMonitor convertMonitor = workbenchWindow
				.getStatusLineManager().getProgressMonitor();
		return convertMonitor;
	}

	MenuItem enableseek;

	private MenuItem renameFile;

	/**
	 * Does nothing when no conversion is running.
	 */
	public void cancel() {
		if (ffmpegExecuter != null) {
			ffmpegExecuter.cancel();
		}
	}
}
