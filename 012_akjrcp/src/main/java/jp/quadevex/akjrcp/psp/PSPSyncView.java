/*
 * Shows the MP4 files of a local directory and of the VIDEO folder on a drive found by
 * PSPUtils.findPSPDrive side by side as thumbnail figures. The user gives each selected file a
 * copy, move, overwrite or delete action, and the resulting commands run one after another on a
 * background thread. Two polling threads started in createPartControl rescan both folders and
 * rebuild a list only when a path-and-size fingerprint changes; every widget change reaches the UI
 * thread through Display.syncExec. Selection and action state lives in the MP4ThumbnailFigure
 * children of hdListFigure and pspListFigure, and updateSelection turns it into signed byte totals
 * per side and the enabled state of the sync button. The executing flag is shared: sync sets it,
 * cancel and SyncFinished clear it, the pollers skip their scans while it is set, and Sync stops
 * before its next command once it is cleared.
 */
package jp.quadevex.akjrcp.psp;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.flvtools.explorer.ThumbnailManager;
import jp.quadevex.akjrcp.psp.commands.AbstractIOCommand;
import jp.quadevex.akjrcp.psp.commands.PSPCopyCommand;
import jp.quadevex.akjrcp.psp.commands.PSPDeleteCommand;
import jp.quadevex.akjrcp.psp.commands.PSPMoveCommand;
import jp.quadevex.akjrcp.ui.DirectoryList;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.ProgressMonitorUtils;
import jp.quadevex.akjrcp.util.ShowStatusProcessPrinter;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Preferences.IPropertyChangeListener;
import org.eclipse.core.runtime.Preferences.PropertyChangeEvent;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class PSPSyncView extends ViewPart {
	public static Log log = LogFactory.getLog(PSPSyncView.class);
	public final static String ID = PSPSyncView.class.getName();

	/**
	 * Fallback thumbnail loaded once when the class is initialised and shared by every figure
	 * whose own image cannot be loaded; disposeImages skips it, so it outlives each rebuilt list.
	 */
	protected static Image noImage = new Image(Display.getCurrent(), DirectoryList.class.getClassLoader().getResourceAsStream(//
			"jp/quadevex/akjrcp/psp/resource/" + Messages.getString("pspsync.no_image")));

	/**
	 * hdFigure is the fixed StackLayout root of hdCanvas, and hdListFigure is whatever was last
	 * put inside it: either a grid of MP4ThumbnailFigure children or a message Label. A Label has
	 * no children, so getHDMP4Figure then returns an empty array.
	 */
	private Figure hdFigure;
	private Figure hdListFigure;
	private FigureCanvas hdCanvas;

	/**
	 * Same pairing as on the HD side: pspFigure stays as the canvas contents while UpdatePSPFigure
	 * swaps pspListFigure.
	 */
	private Figure pspFigure;
	private Figure pspListFigure;
	private FigureCanvas pspCanvas;

	/**
	 * Loop conditions of the two polling threads; dispose clears them, and each thread leaves its
	 * loop after finishing its current pass.
	 */
	private boolean monitorPSPDirectory = true;
	private boolean monitorHDDirectory = true;
	/**
	 * Milliseconds slept between scans. Each exception caught inside a poller adds 100 to that
	 * poller's own interval, so repeated failures make it scan less often.
	 */
	private int pspMonitorSleeptime = 3000;
	private int hdMonitorSleeptime = 5000;

	/**
	 * hdDir is the directory opened from the combo and is null when that directory is missing.
	 * hdMP4Files is the non-empty .mp4 list last shown for it; existFile and getOverwritedFile
	 * read it to find same-named files.
	 */
	private File hdDir;
	File[] hdMP4Files;

	/**
	 * pspDir is the VIDEO folder itself, not the drive root. It is null together with pspMP4Files
	 * whenever no drive or no VIDEO folder is found.
	 */
	private File pspDir;
	File[] pspMP4Files;
	private int pspDirectoryStatus;

	private DirectoryInfomation hdInfo;
	private DirectoryInfomation pspInfo;
	private CCombo directoryPaths;
	private Button pspDirPath;

	/**
	 * Fingerprints built by toDirectoryInfo for the last list shown on each side; resetting one to
	 * an empty string makes the next scan that finds the folder rebuild it.
	 */
	private String lastPSPDirectoryInfo = "";
	private String lastHDDirectoryInfo = "";

	public final static int PSP_VIDEO_EXIST = 1;
	public final static int PSP_NOTFOUND = 0;
	public final static int PSP_VIDEO_NOTFOUND = 2;

	/**
	 * とりあえず何もしない
	 */
	public final static int ACTION_NONE = 0;

	/**
	 * 反対側へコピーする。
	 */
	public final static int ACTION_COPY = 1;

	/**
	 * 反対側へムーブする。
	 */
	public final static int ACTION_MOVE = 2;

	/**
	 * 反対側へ上書きコピーする。
	 */
	public final static int ACTION_COPY_OVERWRITE = 3;

	/**
	 * 反対側へ上書きムーブする。
	 */
	public final static int ACTION_MOVE_OVERWRITE = 4;

	/**
	 * mp4ファイルを消す。
	 */
	public final static int ACTION_DELETE = 5;

	public final static String LABEL_ACTION_NONE = "";
	public final static String LABEL_ACTION_COPY = Messages.getString("pspsync.action_copy");
	public final static String LABEL_ACTION_MOVE = Messages.getString("pspsync.action_move");
	public final static String LABEL_ACTION_COPY_OVERWRITE = Messages.getString("pspsync.action_copy_overwrite");
	public final static String LABEL_ACTION_MOVE_OVERWRITE = Messages.getString("pspsync.action_move_overwrite");
	public final static String LABEL_ACTION_DELETE = Messages.getString("pspsync.action_delete");

	public final static String LABEL_ACTION_PLAY = Messages.getString("pspsync.action_play");
	public final static String LABEL_ACTION_OPEN = Messages.getString("pspsync.action_open");

	/**
	 * One popup per canvas. The thumbnail clicked last becomes its target on mouse release, and
	 * the file items act on that target.
	 */
	MovieActionPopup hdMovieActionPopup;
	MovieActionPopup pspMovieActionPopup;

	private Button syncButton;

	/**
	 * Status strip above each file list. It shows the free space of its side and, when files are
	 * selected, how much that side would gain or lose; red text marks a total that does not fit.
	 */
	public static class DirectoryInfomation extends Composite {
		/**
		 * freeSpace is in kilobytes as returned by FileSystemUtils.freeSpaceKb. additionalSpace is
		 * a signed byte count built by updateDirectoryInfo, and it is negative when moves or
		 * deletes free more than copies add.
		 */
		private long freeSpace;
		private long totalSpace;
		private long additionalSpace;
		private org.eclipse.swt.widgets.Label label;
		private Color normalColor;
		private Color overColor;
		final PSPSyncView syncView;

		public DirectoryInfomation(PSPSyncView view_, Composite parent, int style) {
			super(parent, style);
			syncView = view_;
			normalColor = new Color(null, 0, 0, 0);
			overColor = new Color(null, 255, 0, 0);
			setLayout(new FillLayout());
			label = new org.eclipse.swt.widgets.Label(this, SWT.NONE);
		}

		/**
		 * Converts free kilobytes to bytes before comparing. With 1,000 KB free (1,024,000 bytes),
		 * an addition of 2,000,000 bytes is over size; a negative or zero addition never is.
		 */
		public boolean isOverSize() {
			if (freeSpace * 1024 < additionalSpace) {
				return true;
			}
			return false;
		}

		/**
		 * The disposed check lets the setters be called after the view's widgets are gone. A free
		 * space of zero, which SetFreeSpace sets when a side has no folder, blanks the text.
		 */
		public void updateLabel() {
			if (!label.isDisposed()) {
				if (freeSpace > 0) {
					if (isOverSize()) {
						label.setForeground(overColor);
					} else {
						label.setForeground(normalColor);
					}
					// Free kilobytes divided by 1000 are shown as MBytes, and additional bytes
					// divided by 1000 twice are shown the same way, both rounded half-up to one
					// decimal. For example, 2,048,000 KB free shows 2048.0, and 150,000,000 bytes
					// to add shows 150.0.
					BigDecimal bd = new BigDecimal(freeSpace / 1000.);
					double free = bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

					BigDecimal bd2 = new BigDecimal(additionalSpace / 1000. / 1000.);
					double add = bd2.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

					String text = Messages.getString("pspsync.free_space") + ":" + free + " MBytes";
					// A zero total hides the second part; a negative total is shown with its minus
					// sign.
					if (additionalSpace != 0) {
						text += Messages.getString("pspsync.add_space") + ":" + add + " MBytes";
					}
					label.setText(text);
				} else {
					label.setText("");
				}
			}
		}

		public long getAdditionalSpace() {
			return additionalSpace;
		}

		/**
		 * Each setter repaints the label at once, so it must run on the UI thread; the background
		 * pollers reach these setters only through SetFreeSpace, run by syncExec.
		 */
		public void setAdditionalSpace(long additionalSpace) {
			this.additionalSpace = additionalSpace;
			updateLabel();
		}

		public long getFreeSpace() {
			return freeSpace;
		}

		public void setFreeSpace(long freeSpace) {
			this.freeSpace = freeSpace;
			updateLabel();
		}

		public long getTotalSpace() {
			return totalSpace;
		}

		public void setTotalSpace(long totalSpace) {
			this.totalSpace = totalSpace;
			updateLabel();
		}
	}

	public boolean makeThumb() {
		return false;
	}

	/**
	 * Every shown use passes this to Display.syncExec instead of starting it. So run executes
	 * updateSelection on the UI thread while the calling thread waits.
	 */
	public static class UpdateSelection extends Thread {
		final PSPSyncView syncView;

		public UpdateSelection(PSPSyncView view_) {
			syncView = view_;
		}

		public void run() {
			syncView.updateSelection();
		}
	}

	/**
	 * Order matters: updateDirectoryInfo sets the additional-space totals that updateSyncButton
	 * then reads through isOverSize.
	 */
	public void updateSelection() {
		updateDirectoryInfo();
		updateSyncButton();
	}

	/**
	 * The button is enabled only when all of these hold: at least one selected figure on either
	 * side has an action, neither side is over size, and every resulting command passes
	 * commandAvailable. A disposed button is left alone.
	 */
	public void updateSyncButton() {
		boolean enabled = false;

		// ファイル選択情報から同期の可不可の選択補助
		{
			// One selected figure with an action is enough, so each loop stops at the first hit.
			MP4ThumbnailFigure[] hdFigures = getHDMP4Figure();
			for (int i = 0; i < hdFigures.length; i++) {
				if (hdFigures[i].isSelection() && hdFigures[i].getAction() != ACTION_NONE) {
					enabled = true;
					break;
				}
			}
			MP4ThumbnailFigure[] PSPFigures = getPSPMP4Figures();
			for (int i = 0; i < PSPFigures.length; i++) {
				if (PSPFigures[i].isSelection() && PSPFigures[i].getAction() != ACTION_NONE) {
					enabled = true;
					break;
				}
			}
		}

		// サイズオーバーなファイルが選択されていないかチェック。
		if (hdInfo.isOverSize()) {
			enabled = false;
		}
		// A selection whose combined growth exceeds a side's free space disables the button even
		// when each command fits on its own.
		if (pspInfo.isOverSize()) {
			enabled = false;
		}

		// コマンドの開始条件を満たさない場合
		if (!commandAvailable(hdInfo.getFreeSpace() * 1024, pspInfo.getFreeSpace() * 1024, getCommands())) {
			// commandAvailable receives the free kilobytes times 1024 so they compare directly
			// with file lengths in bytes.
			enabled = false;
		}

		if (!syncButton.isDisposed()) {
			syncButton.setEnabled(enabled);
		}
	}

	/**
	 * Builds one command per selected figure with an action, HD side first and PSP side second;
	 * Sync later runs them in exactly this order.
	 */
	public PSPIOCommand[] getCommands() {
		MP4ThumbnailFigure[] hdFigures = getHDMP4Figure();
		MP4ThumbnailFigure[] PSPFigures = getPSPMP4Figures();
		List commandList = new ArrayList();
		for (int i = 0; i < hdFigures.length; i++) {
			if (hdFigures[i].isSelection() && hdFigures[i].getAction() != ACTION_NONE) {
				commandList.add(toCommand(hdFigures[i]));
			}
		}
		for (int i = 0; i < PSPFigures.length; i++) {
			if (PSPFigures[i].isSelection() && PSPFigures[i].getAction() != ACTION_NONE) {
				commandList.add(toCommand(PSPFigures[i]));
			}
		}
		return (PSPIOCommand[]) commandList.toArray(new PSPIOCommand[commandList.size()]);
	}

	/**
	 * The destination is the opposite side's folder with the source's file name. For example, a
	 * selected HD file a.mp4 with ACTION_COPY becomes a non-overwriting copy to pspDir/a.mp4. An
	 * unselected figure or ACTION_NONE gives null.
	 */
	public PSPIOCommand toCommand(MP4ThumbnailFigure figure) {
		if (figure.isSelection() && figure.getAction() != ACTION_NONE) {
			File toDir;
			if (figure.isOnHD()) {
				toDir = pspDir;
			} else {
				toDir = hdDir;
			}

			PSPIOCommand command = null;
			if (figure.getAction() == ACTION_COPY) {
				// The boolean passed to the copy and move commands is the overwrite flag; it is
				// true only for the two overwrite actions.
				command = new PSPCopyCommand(figure.getMp4File(), new File(toDir, figure.getMp4File().getName()), false);
			} else if (figure.getAction() == ACTION_MOVE) {
				command = new PSPMoveCommand(figure.getMp4File(), new File(toDir, figure.getMp4File().getName()), false);
			} else if (figure.getAction() == ACTION_COPY_OVERWRITE) {
				command = new PSPCopyCommand(figure.getMp4File(), new File(toDir, figure.getMp4File().getName()), true);
			} else if (figure.getAction() == ACTION_MOVE_OVERWRITE) {
				command = new PSPMoveCommand(figure.getMp4File(), new File(toDir, figure.getMp4File().getName()), true);
			} else if (figure.getAction() == ACTION_DELETE) {
				// A delete needs only the source file and removes it on its own side.
				command = new PSPDeleteCommand(figure.getMp4File());
			}
			// isPSPSrc tells commandAvailable and Sync which side receives the data: a PSP source
			// is checked against HD free space, and an HD source against PSP free space.
			if (command != null) {
				if (figure.isOnHD()) {
					command.setPSPSrc(false);
				} else {
					command.setPSPSrc(true);
				}
				return command;
			} else {
				log.warn(figure.getAction() + "");
				return null;
			}
		}
		return null;
	}

	/**
	 * Repeatedly removes the first remaining command that fits its destination, and returns false
	 * once a pass finds none that fits; an empty array returns true. Free space is not reduced as
	 * commands are accepted, and availableCommand does not depend on order, so the result is true
	 * exactly when each command fits its destination on its own.
	 */
	public boolean commandAvailable(long freeHD, long freePSP, PSPIOCommand[] commands) {
		List arrayList = new ArrayList();
		for (int i = 0; i < commands.length; i++) {
			arrayList.add(commands[i]);
		}
		while (arrayList.size() > 0) {
			boolean excused = false;
			for (int i = 0; i < arrayList.size(); i++) {
				PSPIOCommand command = (PSPIOCommand) arrayList.get(i);
				long space;
				if (command.isPSPSrc()) {
					space = freeHD;
				} else {
					space = freePSP;
				}
				if (availableCommand(command, space)) {
					excused = true;
					arrayList.remove(command);
					break;
				}
			}
			if (!excused) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes always pass. A non-overwrite command needs more free bytes than the source length.
	 * An overwrite needs more than the growth over the existing target, so a 300 MB source
	 * replacing a 200 MB file needs more than 100 MB free. Equality fails because the test is
	 * strict.
	 */
	private boolean availableCommand(PSPIOCommand command, long destSpace) {
		if (command instanceof PSPDeleteCommand) {
			return true;
		} else {
			if (((AbstractIOCommand) command).isOverwrite()) {
				if (destSpace > (command.getSrcFile().length() - command.getDestFile().length())) {
					return true;
				} else {
					return false;
				}
			} else {
				if (destSpace > (command.getSrcFile().length())) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Matches on the bare file name ignoring case, clears only the first selected match, then
	 * refreshes the space totals. The HD variant below differs only in which list it searches.
	 */
	public void unselectPSPFile(String name) {
		MP4ThumbnailFigure[] PSPFigures = getPSPMP4Figures();
		for (int i = 0; i < PSPFigures.length; i++) {
			if (PSPFigures[i].isSelection() && PSPFigures[i].getMp4File().getName().toLowerCase().equals(name.toLowerCase())) {
				PSPFigures[i].setSelection(false);
				updateDirectoryInfo();
				break;
			}
		}
	}

	public void unselectHdFile(String name) {
		MP4ThumbnailFigure[] hdFigures = getHDMP4Figure();
		for (int i = 0; i < hdFigures.length; i++) {
			if (hdFigures[i].isSelection() && hdFigures[i].getMp4File().getName().toLowerCase().equals(name.toLowerCase())) {
				hdFigures[i].setSelection(false);
				updateDirectoryInfo();
				break;
			}
		}
	}

	/**
	 * 選択に応じて空き容量の情報を更新する。
	 */
	public void updateDirectoryInfo() {
		// Nothing is recomputed until both sides have a folder, so the labels keep their last
		// totals in the meantime.
		if (hdDir != null && pspDir != null) {

			// Signed byte totals of what each side gains. For a selected 50 MB HD file,
			// ACTION_COPY adds 50 MB to pspAdd, ACTION_MOVE also subtracts 50 MB from hdAdd, and
			// ACTION_DELETE only subtracts it from hdAdd.
			long hdAdd = 0;
			long pspAdd = 0;

			MP4ThumbnailFigure[] hdFigures = getHDMP4Figure();
			for (int i = 0; i < hdFigures.length; i++) {
				if (hdFigures[i].isSelection()) {
					switch (hdFigures[i].getAction()) {
					case ACTION_COPY:
						pspAdd = pspAdd + hdFigures[i].getFileSize();
						break;
					case ACTION_MOVE:
						pspAdd = pspAdd + hdFigures[i].getFileSize();
						hdAdd = hdAdd - hdFigures[i].getFileSize();
						break;
					case ACTION_COPY_OVERWRITE:
						pspAdd = pspAdd + hdFigures[i].getFileSize();
						// An overwrite grows the destination only by the difference from the
						// same-named file already there. Copying 80 MB over an existing 60 MB file
						// adds 20 MB to pspAdd.
						pspAdd = pspAdd - getOverwritedFile(hdFigures[i].getMp4File(), pspMP4Files).length();
						break;
					case ACTION_MOVE_OVERWRITE:
						pspAdd = pspAdd + hdFigures[i].getFileSize();
						hdAdd = hdAdd - hdFigures[i].getFileSize();
						pspAdd = pspAdd - getOverwritedFile(hdFigures[i].getMp4File(), pspMP4Files).length();
						break;
					case ACTION_DELETE:
						hdAdd = hdAdd - hdFigures[i].getFileSize();
						break;
					default:
						break;
					}
				}
			}

			// Mirror of the HD loop with the roles of the two sides swapped.
			MP4ThumbnailFigure[] pspFigures = getPSPMP4Figures();
			for (int i = 0; i < pspFigures.length; i++) {
				if (pspFigures[i].isSelection()) {
					switch (pspFigures[i].getAction()) {
					case ACTION_COPY:
						hdAdd = hdAdd + pspFigures[i].getFileSize();
						break;
					case ACTION_MOVE:
						hdAdd = hdAdd + pspFigures[i].getFileSize();
						pspAdd = pspAdd - pspFigures[i].getFileSize();
						break;
					case ACTION_COPY_OVERWRITE:
						hdAdd = hdAdd + pspFigures[i].getFileSize();
						hdAdd = hdAdd - getOverwritedFile(pspFigures[i].getMp4File(), hdMP4Files).length();
						break;
					case ACTION_MOVE_OVERWRITE:
						hdAdd = hdAdd + pspFigures[i].getFileSize();
						pspAdd = pspAdd - pspFigures[i].getFileSize();

						hdAdd = hdAdd - getOverwritedFile(pspFigures[i].getMp4File(), hdMP4Files).length();
						break;
					case ACTION_DELETE:
						pspAdd = pspAdd - pspFigures[i].getFileSize();
						break;
					default:
						break;
					}
				}
			}

			// The setters repaint the labels, so this method must run on the UI thread; it does
			// when reached through UpdateSelection or the mouse and menu handlers.
			hdInfo.setAdditionalSpace(hdAdd);
			pspInfo.setAdditionalSpace(pspAdd);
		}
	}

	/**
	 * Returns the first entry whose name equals the file's name ignoring case, or null when none
	 * matches; the directory part is not compared.
	 */
	public File getOverwritedFile(File file, File[] list) {
		for (int i = 0; i < list.length; i++) {
			if (file.getName().toLowerCase().equals(list[i].getName().toLowerCase())) {
				return list[i];
			}
		}
		return null;
	}

	/**
	 * Opens the VIDEO folder with the operating system's default handler; it does nothing while no
	 * PSP folder is known.
	 */
	public void openPSPFolder() {
		if (pspDir == null) {
			return;
		}
		Program.launch(pspDir.getAbsolutePath());
	}

	/**
	 * GridLayout fills cells in creation order, so the widgets must be created in this sequence:
	 * the sync button spanning both columns, the combo and the PSP path button, the HD and PSP
	 * info strips, then the HD and PSP canvases. This puts HD in the left column and PSP in the
	 * right.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(2, true));

		syncButton = new Button(parent, SWT.NONE);
		syncButton.setText(Messages.getString("pspsync.exec"));
		GridData gd = new GridData();
		gd.heightHint = 40;
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.CENTER;
		gd.minimumWidth = 300;
		gd.grabExcessHorizontalSpace = true;
		syncButton.setLayoutData(gd);
		syncButton.setEnabled(false);
		syncButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// The same button starts a sync or, while one runs, cancels it; disableWidgets and
				// enableWidgets swap its caption to match.
				if (executing) {
					log.info("call ancel");
					cancel();
				} else {
					log.info("call sync");
					sync();
				}
			}
		});

		// Read-only combo of the configured explorer paths. Its selection listener is created here
		// and attached by updateExplorerPaths.
		directoryPaths = new CCombo(parent, SWT.READ_ONLY);
		explorerPathChange = new ExplorerPathChange();
		directoryPaths.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Its caption is the PSP folder path set by UpdatePSPDir, and pressing it opens that
		// folder.
		pspDirPath = new Button(parent, SWT.NONE);
		pspDirPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		pspDirPath.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				openPSPFolder();

			}

		});

		hdInfo = new DirectoryInfomation(this, parent, SWT.BORDER);
		hdInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		pspInfo = new DirectoryInfomation(this, parent, SWT.BORDER);
		pspInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite hdComposite = new Composite(parent, SWT.BORDER);
		hdComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		hdComposite.setLayout(new FillLayout());
		hdCanvas = new FigureCanvas(hdComposite);
		hdCanvas.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {

			}

			// A press anywhere on the canvas first disables every per-file item, leaving Open
			// enabled only when the folder exists. When the press lands on a thumbnail, that
			// thumbnail's mouseReleased handler then enables the items that apply to it.
			public void mouseDown(MouseEvent e) {
				hdMovieActionPopup.setCopyEnabled(false);
				hdMovieActionPopup.setMoveEnabled(false);
				hdMovieActionPopup.setCopyOverwriteEnabled(false);
				hdMovieActionPopup.setMoveOverwriteEnabled(false);
				hdMovieActionPopup.setDeleteEnabled(false);
				hdMovieActionPopup.setPlayEnabled(false);
				if (hdDir != null && hdDir.exists()) {
					hdMovieActionPopup.setOpenEnabled(true);
				} else {
					hdMovieActionPopup.setOpenEnabled(false);
				}

			}

			public void mouseUp(MouseEvent e) {
			}
		});
		hdFigure = new Figure();
		hdCanvas.setContents(hdFigure);
		// StackLayout makes the single list figure fill the canvas root. ResizeMonitor revalidates
		// it on each resize so CustomLayout reflows the thumbnails to the new width.
		hdFigure.setLayoutManager(new StackLayout());
		hdCanvas.addControlListener(new ResizeMonitor(hdFigure));

		hdMovieActionPopup = new MovieActionPopup(hdCanvas);
		hdMovieActionPopup.setHdDirectory(true);
		hdCanvas.setMenu(hdMovieActionPopup.getRootMenu());

		Composite pspComposite = new Composite(parent, SWT.BORDER);
		pspComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		pspComposite.setLayout(new FillLayout());
		pspCanvas = new FigureCanvas(pspComposite);
		pspCanvas.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {

			}

			public void mouseDown(MouseEvent e) {
				pspMovieActionPopup.setCopyEnabled(false);
				pspMovieActionPopup.setMoveEnabled(false);
				pspMovieActionPopup.setCopyOverwriteEnabled(false);
				pspMovieActionPopup.setMoveOverwriteEnabled(false);
				pspMovieActionPopup.setDeleteEnabled(false);
				pspMovieActionPopup.setPlayEnabled(false);
				if (pspDir != null && pspDir.exists()) {
					pspMovieActionPopup.setOpenEnabled(true);
				} else {
					pspMovieActionPopup.setOpenEnabled(false);
				}
			}

			public void mouseUp(MouseEvent e) {
			}
		});
		pspFigure = new Figure();
		pspCanvas.setContents(pspFigure);
		pspFigure.setLayoutManager(new StackLayout());
		pspCanvas.addControlListener(new ResizeMonitor(pspFigure));

		pspMovieActionPopup = new MovieActionPopup(pspCanvas);
		pspMovieActionPopup.setHdDirectory(false);
		pspCanvas.setMenu(pspMovieActionPopup.getRootMenu());

		// The PSP poller starts first. Then the combo is filled and the selected HD path is opened
		// synchronously, the preference listener is registered, and only then does the HD poller
		// start; it sleeps before its first scan.
		new AutoPSPVideoDirectoryOpener(this).start();
		updateExplorerPaths();
		openHDDirectory(new File(directoryPaths.getItem(directoryPaths.getSelectionIndex())));

		settingMonitor = new SettingMonitor();
		Akj_betasPlugin.getDefault().getPluginPreferences().addPropertyChangeListener(settingMonitor);

		new AutoHDDirectoryOpener(this).start();
	}

	public boolean isPSPDirectoryAvailable() {
		if (pspDir != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isHDDirectoryAvailable() {
		if (hdDir != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the PSP path button caption to the folder's absolute path, or clears it for null; it
	 * runs on the UI thread through syncExec.
	 */
	public static class UpdatePSPDir extends Thread {
		private File file;
		final PSPSyncView syncView;

		public UpdatePSPDir(PSPSyncView view_, File file) {
			syncView = view_;
			this.file = file;
		}

		public void run() {
			if (!syncView.pspDirPath.isDisposed()) {
				if (file != null) {
					syncView.pspDirPath.setText(file.getAbsolutePath());
				} else {
					syncView.pspDirPath.setText("");
				}
			}
		}
	}

	/**
	 * Compares full absolute paths ignoring case and returns the first matching figure, or null
	 * when there is no match; findHDFigure does the same on the HD list.
	 */
	public MP4ThumbnailFigure findPSPFigure(File mp4file) {
		MP4ThumbnailFigure ret = null;
		MP4ThumbnailFigure[] figures = getPSPMP4Figures();
		for (int i = 0; i < figures.length; i++) {
			if (figures[i].getMp4File().getAbsolutePath().toLowerCase().equals(mp4file.getAbsolutePath().toLowerCase())) {
				ret = figures[i];
				break;
			}
		}
		return ret;
	}

	public MP4ThumbnailFigure findHDFigure(File mp4file) {
		MP4ThumbnailFigure ret = null;
		MP4ThumbnailFigure[] figures = getHDMP4Figure();
		for (int i = 0; i < figures.length; i++) {
			if (figures[i].getMp4File().getAbsolutePath().toLowerCase().equals(mp4file.getAbsolutePath().toLowerCase())) {
				ret = figures[i];
				break;
			}
		}
		return ret;
	}

	//==============================================================================

	public static class SetFreeSpace extends Thread {
		private File file;
		private DirectoryInfomation target;

		final PSPSyncView syncView;

		public SetFreeSpace(PSPSyncView view_, File file, DirectoryInfomation target) {
			syncView = view_;
			this.file = file;
			this.target = target;
		}

		/**
		 * Runs through syncExec. A null file sets zero, which blanks the info label; an
		 * IOException from freeSpaceKb leaves the previous value shown.
		 */
		public void run() {
			try {
				if (file == null) {
					target.setFreeSpace(0);
				} else {
					target.setFreeSpace(FileSystemUtils.freeSpaceKb(file.getAbsolutePath()));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes the drive root, not the VIDEO folder. It is called from the PSP poller and also from
	 * cancel and SyncFinished on the UI thread, where syncExec runs its runnable directly. The
	 * path caption and file list are rebuilt only when the fingerprint changed, while free space
	 * and the selection state are refreshed on every call that finds the folder.
	 */
	public void updatePSPDir(File dir, boolean keepselect) {
		if (dir != null && dir.exists()) {
			File videoDir = new File(dir, "VIDEO");
			// Without a VIDEO folder, both PSP fields are cleared and the method returns early,
			// skipping the UpdateSelection at the end.
			if (!videoDir.exists()) {

				pspDir = null;
				pspMP4Files = null;

				PlatformUI.getWorkbench().getDisplay().syncExec(new UpdatePSPDir(this, null));

				PlatformUI.getWorkbench().getDisplay().syncExec(new SetFreeSpace(this, null, pspInfo));
				return;
			}

			File[] mp4 = getMP4Files(videoDir);
			String data = toDirectoryInfo(videoDir, mp4);
			if (!lastPSPDirectoryInfo.equals(data)) {
				PlatformUI.getWorkbench().getDisplay().syncExec(new UpdatePSPDir(this, videoDir));
				updatePSPFiles(videoDir, mp4, keepselect);
				// Stored only after updatePSPFiles returns, so if building the list throws, the
				// next scan still sees a changed fingerprint and tries again.
				lastPSPDirectoryInfo = data;
			}

			PlatformUI.getWorkbench().getDisplay().syncExec(new SetFreeSpace(this, videoDir, pspInfo));

		} else {
			pspDir = null;
			pspMP4Files = null;
			PlatformUI.getWorkbench().getDisplay().syncExec(new UpdatePSPDir(this, null));
			PlatformUI.getWorkbench().getDisplay().syncExec(new SetFreeSpace(this, null, pspInfo));
		}
		PlatformUI.getWorkbench().getDisplay().syncExec(new UpdateSelection(this));
	}

	/**
	 * Lists names ending in .mp4 in any letter case and drops zero-length files, so an empty file
	 * never gets a thumbnail or a command.
	 */
	public File[] getMP4Files(File file) {
		List fileList = new ArrayList();
		String[] list = file.list(new MP4FilenameFilter());
		for (int i = 0; i < list.length; i++) {
			File mp4File = new File(file, list[i]);
			if (mp4File.length() > 0) {
				fileList.add(mp4File);
			}
		}
		return (File[]) fileList.toArray(new File[fileList.size()]);
	}

	/**
	 * Concatenates the folder path with each file's path and length. Adding, removing, reordering
	 * or resizing a file therefore changes the string, but a rewrite that keeps the same length
	 * does not, since modification times are not included.
	 */
	private String toDirectoryInfo(File dir, File[] files) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(dir.getAbsolutePath());
		for (int i = 0; i < files.length; i++) {
			buffer.append(files[i].getAbsolutePath() + files[i].length());
		}
		return buffer.toString();
	}

	/**
	 * Scans for the drive each period unless a sync is running. It shows a message figure when
	 * there is no drive or no video folder, and sleeps after every pass whether or not it scanned.
	 */
	public static class AutoPSPVideoDirectoryOpener extends Thread {
		final PSPSyncView syncView;

		public AutoPSPVideoDirectoryOpener(PSPSyncView view_) {
			syncView = view_;
		}

		public void run() {
			while (syncView.monitorPSPDirectory) {
				try {
					if (!syncView.executing) {
						File dir = PSPUtils.findPSPDrive();
						if (dir == null) {
							// Resetting the fingerprint makes the list rebuild when the drive or
							// folder comes back, even if its files are unchanged.
							syncView.lastPSPDirectoryInfo = "";
							PlatformUI.getWorkbench().getDisplay().syncExec(//
									new UpdatePSPFigure(syncView, new Label(Messages.getString("pssync.psp_not_found")), false));
							syncView.updatePSPDir(null, false);

						} else if (PSPUtils.existVideoFolder(dir)) {
							// keepselect true carries selections and actions over to the rebuilt
							// list, so a periodic rescan does not lose the user's choices.
							syncView.updatePSPDir(dir, true);

						} else {
							syncView.lastPSPDirectoryInfo = "";
							PlatformUI.getWorkbench().getDisplay().syncExec(//
									new UpdatePSPFigure(syncView, new Label(Messages.getString("pssync.psp_video_folder_not_found")),//
											false));
							syncView.updatePSPDir(null, false);
						}
					}
					try {
						Thread.sleep(syncView.pspMonitorSleeptime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					syncView.pspMonitorSleeptime += 100; //ずらしつつ。
				}
			}
		}
	}

	/**
	 * Sleeps before each scan, then repeats the getMP4Files listing inline. It rebuilds the list,
	 * keeping selections, only when the fingerprint differs.
	 */
	public static class AutoHDDirectoryOpener extends Thread {
		final PSPSyncView syncView;

		public AutoHDDirectoryOpener(PSPSyncView view_) {
			syncView = view_;
		}

		public void run() {
			while (syncView.monitorHDDirectory) {
				try {
					try {
						Thread.sleep(syncView.hdMonitorSleeptime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (!syncView.executing) {
						File dir = syncView.hdDir;

						if (dir != null && dir.exists()) {
							List fileList = new ArrayList();
							String[] list = dir.list(syncView.new MP4FilenameFilter());
							for (int i = 0; i < list.length; i++) {
								File mp4File = new File(dir, list[i]);
								if (mp4File.length() > 0) {
									fileList.add(mp4File);
								}
							}
							File[] files = (File[]) fileList.toArray(new File[fileList.size()]);
							String info = syncView.toDirectoryInfo(dir, files);
							if (!syncView.lastHDDirectoryInfo.equals(info)) {
								syncView.lastHDDirectoryInfo = info;
								syncView.updateHDFiles(dir, files, true);
							}
						} else {
							// Clearing the fingerprint makes the list rebuild once a directory is
							// open again. noHDDirectory also sets hdDir to null, so later passes
							// take this branch until another directory is opened.
							syncView.lastHDDirectoryInfo = "";
							syncView.noHDDirectory();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					syncView.hdMonitorSleeptime += 100; //ずらしつつ。
				}
			}
		}
	}

	/**
	 * Runs on the UI thread through syncExec. When keepselect is set, it copies each old figure's
	 * selection and action onto the new figure for the same file; it then frees the old
	 * thumbnails' images and swaps the new list into hdFigure.
	 */
	public static class UpdateHDFigure extends Thread {
		Figure replace;
		boolean keepselect;
		final PSPSyncView syncView;

		public UpdateHDFigure(PSPSyncView view_, Figure replace, boolean keepselect) {
			syncView = view_;
			this.keepselect = keepselect;
			this.replace = replace;
		}

		public void run() {
			if (keepselect) {
				HashMap selectionMap = new HashMap();
				MP4ThumbnailFigure[] oldSelection = syncView.getHDMP4Figure();
				for (int i = 0; i < oldSelection.length; i++) {
					File mp4 = oldSelection[i].getMp4File();
					// The key is the absolute path followed by the length, so a file whose size
					// changed since the last scan comes back unselected.
					String key = mp4.getAbsolutePath() + mp4.length();
					// Stored as text such as "true,1" and split back below.
					String value = oldSelection[i].isSelection() + "," + oldSelection[i].getAction();
					selectionMap.put(key, value);
				}
				Iterator iter = replace.getChildren().iterator();
				while (iter.hasNext()) {
					MP4ThumbnailFigure figure = (MP4ThumbnailFigure) iter.next();
					File mp4 = figure.getMp4File();
					String v = (String) selectionMap.get(mp4.getAbsolutePath() + mp4.length());
					if (v != null) {
						String[] boolen_int = v.split(",");
						// Selection is restored before the action because selecting a figure whose
						// action is ACTION_NONE applies the default action; setAction then
						// replaces it with the saved one. setAction also calls updateSelection
						// while hdListFigure still points to the old list; updateHDFiles runs
						// UpdateSelection again after the swap.
						figure.setSelection(Boolean.parseBoolean(boolen_int[0]));
						figure.setAction(Integer.parseInt(boolen_int[1]));
					}
				}
			}

			// The images belong to the figures being discarded and are freed here, before the old
			// list becomes unreachable; disposeImages skips noImage.
			syncView.disposeImages(syncView.getHDMP4Figure());
			syncView.hdListFigure = replace;
			syncView.hdFigure.removeAll();
			// A null replacement leaves the root empty.
			if (replace != null)
				syncView.hdFigure.add(replace);
			syncView.hdFigure.repaint();
		}
	}

	/**
	 * Same as UpdateHDFigure for the PSP side, except that selection is carried over only when the
	 * replacement is not null; the poller's message Labels are passed with keepselect false.
	 */
	public static class UpdatePSPFigure extends Thread {
		Figure replace;
		boolean keepselect;
		final PSPSyncView syncView;

		public UpdatePSPFigure(PSPSyncView view_, Figure replace, boolean keepselect) {
			syncView = view_;
			this.keepselect = keepselect;
			this.replace = replace;
		}

		public void run() {
			if (keepselect && replace != null) {
				HashMap selectionMap = new HashMap();
				MP4ThumbnailFigure[] oldSelection = syncView.getPSPMP4Figures();
				for (int i = 0; i < oldSelection.length; i++) {
					File mp4 = oldSelection[i].getMp4File();
					String key = mp4.getAbsolutePath() + mp4.length();
					String value = oldSelection[i].isSelection() + "," + oldSelection[i].getAction();
					selectionMap.put(key, value);
				}
				Iterator iter = replace.getChildren().iterator();
				while (iter.hasNext()) {
					MP4ThumbnailFigure figure = (MP4ThumbnailFigure) iter.next();
					File mp4 = figure.getMp4File();
					String v = (String) selectionMap.get(mp4.getAbsolutePath() + mp4.length());
					if (v != null) {
						String[] boolen_int = v.split(",");
						figure.setSelection(Boolean.parseBoolean(boolen_int[0]));
						figure.setAction(Integer.parseInt(boolen_int[1]));
					}
				}
			}

			syncView.disposeImages(syncView.getPSPMP4Figures());
			syncView.pspListFigure = replace;
			syncView.pspFigure.removeAll();
			if (replace != null)
				syncView.pspFigure.add(replace);
			syncView.pspFigure.repaint();
		}
	}

	public void openPSPVideoDirectory(File file) {

	}

	/**
	 * Clears hdDir and shows the not-found message. It can be called from the HD poller thread
	 * because the figure swap goes through syncExec.
	 */
	public void noHDDirectory() {
		hdDir = null;
		PlatformUI.getWorkbench().getDisplay().syncExec(//
				new UpdateHDFigure(this, new Label(Messages.getString("pssync.directory_not_found")), false));
	}

	/**
	 * Opens a directory synchronously: it records the directory in hdDir, lists its non-empty .mp4
	 * files, stores their fingerprint, rebuilds the HD list without keeping selections, then shows
	 * the free space. A null or missing file falls back to noHDDirectory. Shown callers run it on
	 * the UI thread, which hdInfo.setFreeSpace needs.
	 */
	public void openHDDirectory(File file) {
		if (file != null && file.exists()) { 
			hdDir = file;
		} else {
			noHDDirectory();
			return;
		}
		List fileList = new ArrayList();
		String[] list = file.list(new MP4FilenameFilter());
		for (int i = 0; i < list.length; i++) {
			File mp4File = new File(file, list[i]);
			if (mp4File.length() > 0) {
				fileList.add(mp4File);
			}
		}
		
		File[] files = (File[]) fileList.toArray(new File[fileList.size()]);

		// Storing the fingerprint first means the HD poller sees no change and does not rebuild
		// the same list a second time.
		lastHDDirectoryInfo = toDirectoryInfo(file, files);

		updateHDFiles(file, files, false);

		try {
			hdInfo.setFreeSpace(FileSystemUtils.freeSpaceKb(file.getAbsolutePath()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the thumbnail path with FileNameUtils.getChangedExtensionName and asks
	 * ThumbnailManager to create the image when it is missing or empty. It falls back to noImage
	 * whenever loading or creation fails. Each returned image other than noImage belongs to its
	 * figure and is freed by disposeImages when the list is replaced.
	 */
	public Image loadMP4Image(File mp4) {
		Image img = noImage;
		try {
			File imgFile = new File(FileNameUtils.getChangedExtensionName(mp4, "jpg", true));

			if (imgFile.exists() && imgFile.length() > 0) {
				try {
					img = new Image(null, imgFile.getAbsolutePath());
				} catch (Exception e) {
					log.warn("unsupported image:" + imgFile);
					img = noImage;
				}
			} else {
				ThumbnailManager.makeThumbnail(mp4, 1, imgFile);
				if (imgFile.exists()) {
					try {
						img = new Image(null, imgFile.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
						log.warn("unsupported image:" + imgFile);
						img = noImage;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.warn(e.getMessage());
			img = noImage;
		}
		return img;
	}

	/**
	 * MP4ファイル、画像の更新をする。
	 */
	private void updatePSPFiles(File parent, File[] files, boolean keepselect) {
		log.trace(parent+","+keepselect);
		// Runs on the calling thread, normally the PSP poller, which loads every image and builds
		// the new figures; only the final swap goes through syncExec. pspDir and pspMP4Files are
		// set before the swap, so they already describe the new list.
		pspDir = parent;
		pspMP4Files = files;
		Figure tmpFigure = new Figure();
		tmpFigure.setLayoutManager(new CustomLayout(pspCanvas, pspFigure));
		for (int i = 0; i < files.length; i++) {
			Image img = loadMP4Image(files[i]);

			MP4ThumbnailFigure figure = new MP4ThumbnailFigure(this, files[i], img);

			tmpFigure.add(figure);
		}

		PlatformUI.getWorkbench().getDisplay().syncExec(new UpdatePSPFigure(this, tmpFigure, keepselect));
	}

	/**
	 * Returns a new array copied from the current children, or an empty array when there is no
	 * list yet.
	 */
	public MP4ThumbnailFigure[] getPSPMP4Figures() {
		if (pspListFigure != null) {
			return (MP4ThumbnailFigure[]) pspListFigure.getChildren().toArray(new MP4ThumbnailFigure[0]);
		}
		return new MP4ThumbnailFigure[0];
	}

	public MP4ThumbnailFigure[] getHDMP4Figure() {
		if (hdListFigure != null) {
			return (MP4ThumbnailFigure[]) hdListFigure.getChildren().toArray(new MP4ThumbnailFigure[0]);
		}
		return new MP4ThumbnailFigure[0];
	}

	/**
	 * Frees each figure's thumbnail except the shared noImage and any image already disposed.
	 */
	private void disposeImages(MP4ThumbnailFigure[] figures) {
		for (int i = 0; i < figures.length; i++) {
			Image img = figures[i].imageLabel.getIcon();
			if (img != null && img != noImage && !img.isDisposed()) {
				img.dispose();
			}
		}
	}

	/**
	 * MP4ファイル、画像の更新をする。
	 */
	private void updateHDFiles(File parent, File[] files, boolean keepSelection) {
		// Same as updatePSPFiles for the HD side, with each figure marked onHD and an
		// UpdateSelection after the swap. It does not change hdDir; callers set it beforehand.
		log.info("hd updated:" + parent);
		hdMP4Files = files;
		Figure tmpFigure = new Figure();
		tmpFigure.setLayoutManager(new CustomLayout(hdCanvas, hdFigure));

		for (int i = 0; i < files.length; i++) {
			Image img = loadMP4Image(files[i]);

			MP4ThumbnailFigure figure = new MP4ThumbnailFigure(this, files[i], img);
			// onHD decides the destination in toCommand, the default action, and which popup a
			// click updates.
			figure.setOnHD(true);

			tmpFigure.add(figure);
		}

		PlatformUI.getWorkbench().getDisplay().syncExec(new UpdateHDFigure(this, tmpFigure, keepSelection));

		PlatformUI.getWorkbench().getDisplay().syncExec(new UpdateSelection(this));

	}

	public void setFocus() {

	}

	/**
	 * Set by sync and cleared by cancel or SyncFinished. The pollers, Sync, the thumbnails' click
	 * handler and the sync button all read it.
	 */
	boolean executing;

	/**
	 * The command Sync is running or ran last, so cancel can flag it.
	 */
	PSPIOCommand currentCommand;

	IProgressMonitor progressMonitor;

	/**
	 * Runs on the UI thread, from the button or through SyncCanceled. It flags the running
	 * command, clears executing so Sync stops before its next command, rescans both sides without
	 * keeping selections, and restores the widgets. updatePSPDir gets the parent of pspDir because
	 * it expects the drive root and appends VIDEO itself.
	 */
	public void cancel() {
		if (currentCommand != null) {
			currentCommand.setCanceld(true);
		}
		executing = false;
		updatePSPDir(pspDir != null ? pspDir.getParentFile() : null, false);
		openHDDirectory(hdDir);
		enableWidgets();
	}

	/**
	 * The command list is taken when the button is pressed, so selection changes made afterwards
	 * do not alter the run.
	 */
	public void sync() {
		executing = true;
		disableWidgets();
		// asyncExec only queues the status bar reset; this method does not wait for it.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new ShowStatusProcessPrinter.ShowStatusBar(""));
		progressMonitor = ProgressMonitorUtils.getProgressMonitor();
		new Sync(this, getCommands()).start();
	}

	/**
	 * Free bytes of the folder's file system. A null or missing folder gives 0, which fails
	 * availableCommand for any non-overwrite copy or move of a non-empty file.
	 */
	public long getFreeSpace(File dir) throws IOException {
		if (dir == null || !dir.exists())
			return 0;

		return FileSystemUtils.freeSpaceKb(dir.getAbsolutePath()) * 1024;
	}

	/**
	 * Runs the commands in order on its own thread. Before each one it checks executing and the
	 * destination's current free space, then executes it. A cancel, missing space, an IOException
	 * or a non-zero result stops the run and hands control to SyncCanceled on the UI thread;
	 * finishing every command hands control to SyncFinished. The progress monitor advances one
	 * unit per finished command.
	 */
	public static class Sync extends Thread {
		PSPIOCommand[] commands;

		final PSPSyncView syncView;

		public Sync(PSPSyncView view_, PSPIOCommand[] commands) {
			syncView = view_;
			this.commands = commands;
		}

		public void run() {
			ProgressMonitorUtils.beginMonitor(syncView.progressMonitor, "", commands.length, false);
			for (int i = 0; i < commands.length; i++) {
				if (!syncView.executing) { /* キャンセルされたら終わり*/
					PlatformUI.getWorkbench().getDisplay().syncExec(new SyncCanceled(syncView));
					return;
				}
				try {
					if (commands[i].isPSPSrc()) {
						if (!syncView.availableCommand(commands[i], syncView.getFreeSpace(syncView.hdDir))) {
							log.warn("no space");
							PlatformUI.getWorkbench().getDisplay().syncExec(new SyncCanceled(syncView));
							return;
						}
					} else {
						if (!syncView.availableCommand(commands[i], syncView.getFreeSpace(syncView.pspDir))) {
							log.warn("no space");
							PlatformUI.getWorkbench().getDisplay().syncExec(new SyncCanceled(syncView));
							return;
						}
					}
				} catch (IOException e) {
					PlatformUI.getWorkbench().getDisplay().syncExec(new SyncCanceled(syncView));
					e.printStackTrace();
					return; //終わり
				}
				log.info(commands[i]);
				syncView.currentCommand = commands[i];
				// Checked again right before execution, so a cancel pressed during the space check
				// still stops the run before this command starts.
				if (!syncView.executing) { /* キャンセルされたら終わり*/
					PlatformUI.getWorkbench().getDisplay().syncExec(new SyncCanceled(syncView));
					return;
				}
				// Zero means success. Any other value is shown in the status bar, and the
				// remaining commands are not run.
				int result = commands[i].execCommand();
				log.info("done command");
				if (result != 0) {
					log.warn("execute faild:" + result);
					PlatformUI.getWorkbench().getDisplay().asyncExec(new ShowStatusProcessPrinter.ShowStatusBar("error:" + result));
					PlatformUI.getWorkbench().getDisplay().syncExec(new SyncCanceled(syncView));
					ProgressMonitorUtils.doneMonitor(syncView.progressMonitor, false);
					return;
				}
				ProgressMonitorUtils.workedMonitor(syncView.progressMonitor, 1, false);
			}
			ProgressMonitorUtils.doneMonitor(syncView.progressMonitor, false);
			/* UIスレッドで終わり通知*/
			PlatformUI.getWorkbench().getDisplay().syncExec(new SyncFinished(syncView));
			return;
		}
	}

	public static class SyncCanceled extends Thread {
		final PSPSyncView syncView;

		public SyncCanceled(PSPSyncView view_) {
			syncView = view_;
		}

		/**
		 * Calls cancel on the UI thread, which also restores the widgets and rescans both sides.
		 */
		public void run() {
			log.info("canceled");
			syncView.cancel();
		}
	}

	public static class SyncFinished extends Thread {
		final PSPSyncView syncView;

		public SyncFinished(PSPSyncView view_) {
			syncView = view_;
		}

		/**
		 * Rescans the PSP side only if its folder still exists, reopens the HD directory, and
		 * clears executing last so the pollers stay paused until both lists have been refreshed.
		 */
		public void run() {
			log.info("finished");
			if (syncView.pspDir != null && syncView.pspDir.exists()) {
				syncView.updatePSPDir(syncView.pspDir.getParentFile(), false);
			}
			syncView.openHDDirectory(syncView.hdDir);
			syncView.enableWidgets();
			syncView.executing = false;
		}
	}

	/**
	 * Only the button caption, the combo and the PSP path button change. The canvases stay active,
	 * but a thumbnail click returns before touching the selection while executing is set.
	 */
	public void disableWidgets() {
		syncButton.setText(Messages.getString("pspsync.cancel"));
		directoryPaths.setEnabled(false);
		pspDirPath.setEnabled(false);
	}

	public void enableWidgets() {
		syncButton.setText(Messages.getString("pspsync.exec"));
		directoryPaths.setEnabled(true);
		pspDirPath.setEnabled(true);
	}

	/**
	 * An inner rather than static class, so the static HD poller creates it with syncView.new.
	 */
	public class MP4FilenameFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			if (name.toLowerCase().endsWith(".mp4")) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Compares bare file names ignoring case, so a.MP4 on one side matches a.mp4 on the other
	 * whatever their folders.
	 */
	public static boolean existFile(File target, File[] list) {
		for (int i = 0; i < list.length; i++) {
			if (target.getName().toLowerCase().equals(list[i].getName().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One thumbnail: an image label with an action caption stacked over it, a title below, and a
	 * green border while selected. It holds the selection, the chosen action and whether the file
	 * is on the HD side. Each setAction call recomputes the view's totals and the sync button.
	 */
	public static class MP4ThumbnailFigure extends Panel {
		/**
		 * Always this; it lets the anonymous mouse listener reach the figure.
		 */
		MP4ThumbnailFigure self;
		Label titleLabel;
		Label imageLabel;
		boolean selection;
		LineBorder lineBorder;
		MarginBorder marginBorder;
		File mp4File;
		private int action;
		CutomLabel actionLabel;
		boolean onHD;
		final PSPSyncView syncView;

		public long getFileSize() {
			return mp4File.length();
		}

		/**
		 * Keeps the first 16 characters for display, so a_very_long_video_name.mp4 becomes
		 * a_very_long_vide; shorter names are unchanged.
		 */
		public String trimTitle(String name) {
			// 表示上まとめるように
			return name.substring(0, Math.min(16, name.length()));
		}

		/**
		 * Applies only while no action is set and the other side has a folder. On the HD side it
		 * picks an overwriting copy when the PSP already has a same-named file, and a plain copy
		 * otherwise. On the PSP side it picks delete when the HD folder already has that name, and
		 * a move to the HD side otherwise.
		 */
		public void setDefaultAction() {
			if (onHD) {
				if (action == ACTION_NONE && syncView.isPSPDirectoryAvailable()) {
					if (existFile(self.mp4File, syncView.pspMP4Files)) {
						setAction(ACTION_COPY_OVERWRITE);
					} else {
						setAction(ACTION_COPY);
					}
				}
			} else {
				if (action == ACTION_NONE && syncView.isHDDirectoryAvailable()) {
					if (existFile(self.mp4File, syncView.hdMP4Files)) {
						setAction(ACTION_DELETE);
					} else {
						setAction(ACTION_MOVE);
					}
				}
			}
		}

		/**
		 * Does nothing when the state is unchanged. Deselecting hides the caption but keeps the
		 * action, so selecting again restores the earlier action instead of a default.
		 */
		public void setSelection(boolean bool) {
			if (this.selection != bool) {
				this.selection = bool;
				if (this.selection) {
					self.setDefaultAction();
					actionLabel.setVisible(true);
					self.setBorder(lineBorder);
				} else {
					actionLabel.setVisible(false);
					self.setBorder(marginBorder);
				}
				repaint();
			}
		}

		public boolean isSelection() {
			return this.selection;
		}

		public void turnSelection() {
			setSelection(!this.selection);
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

		public MP4ThumbnailFigure(PSPSyncView view_, File mp4File, Image img) {
			syncView = view_;
			this.self = this;

			this.mp4File = mp4File;
			setLayoutManager(new FlowLayout(false));
			imageLabel = new Label(img);
			imageLabel.setToolTip(new Label(toTooltip()));
			// StackLayout on the image label makes the action caption cover the whole image, and
			// CutomLabel then draws its band across the middle.
			imageLabel.setLayoutManager(new StackLayout());
			add(imageLabel);

			actionLabel = new CutomLabel(view_);
			actionLabel.setVisible(false);
			imageLabel.add(actionLabel);

			titleLabel = new Label(trimTitle(mp4File.getName()));
			add(titleLabel);

			// クリックで選択を切り替え、ポップアップの項目を設定する
			this.addMouseListener(new org.eclipse.draw2d.MouseListener() {

				public void mousePressed(org.eclipse.draw2d.MouseEvent mouseEvent) {

				}

				// The popup items are prepared for this figure before the executing check, so a
				// click during a sync still retargets the popup but enables no file action. After
				// that, a left click with Ctrl, or without Shift, toggles the selection; Shift
				// alone leaves it as it is.
				public void mouseReleased(org.eclipse.draw2d.MouseEvent mouseEvent) {
					if (self.isOnHD()) {
						syncView.hdMovieActionPopup.setTargetFigure(self);
						syncView.hdMovieActionPopup.setPlayEnabled(true);

						if (syncView.executing) {
							syncView.hdMovieActionPopup.setCopyEnabled(false);
							syncView.hdMovieActionPopup.setMoveEnabled(false);
							syncView.hdMovieActionPopup.setCopyOverwriteEnabled(false);
							syncView.hdMovieActionPopup.setMoveOverwriteEnabled(false);
							syncView.hdMovieActionPopup.setDeleteEnabled(false);
						} else {

							// When the other side already has a same-named file, only the
							// overwriting variants are offered; otherwise only the plain ones.
							// Delete is offered in every case, even when the other side has no
							// folder.
							if (syncView.isPSPDirectoryAvailable()) { //あったとき
								if (existFile(self.mp4File, syncView.pspMP4Files)) {
									syncView.hdMovieActionPopup.setCopyEnabled(false);
									syncView.hdMovieActionPopup.setMoveEnabled(false);
									syncView.hdMovieActionPopup.setCopyOverwriteEnabled(true);
									syncView.hdMovieActionPopup.setMoveOverwriteEnabled(true);
									syncView.hdMovieActionPopup.setDeleteEnabled(true);
								} else {
									syncView.hdMovieActionPopup.setCopyEnabled(true);
									syncView.hdMovieActionPopup.setMoveEnabled(true);
									syncView.hdMovieActionPopup.setCopyOverwriteEnabled(false);
									syncView.hdMovieActionPopup.setMoveOverwriteEnabled(false);
									syncView.hdMovieActionPopup.setDeleteEnabled(true);
								}
							} else {
								syncView.hdMovieActionPopup.setCopyEnabled(false);
								syncView.hdMovieActionPopup.setMoveEnabled(false);
								syncView.hdMovieActionPopup.setCopyOverwriteEnabled(false);
								syncView.hdMovieActionPopup.setMoveOverwriteEnabled(false);
								syncView.hdMovieActionPopup.setDeleteEnabled(true);
							}
						}
					} else {
						syncView.pspMovieActionPopup.setTargetFigure(self);
						syncView.pspMovieActionPopup.setPlayEnabled(true);

						if (syncView.executing) {
							syncView.pspMovieActionPopup.setCopyEnabled(false);
							syncView.pspMovieActionPopup.setMoveEnabled(false);
							syncView.pspMovieActionPopup.setCopyOverwriteEnabled(false);
							syncView.pspMovieActionPopup.setMoveOverwriteEnabled(false);
							syncView.pspMovieActionPopup.setDeleteEnabled(false);
						} else {

							if (syncView.isHDDirectoryAvailable()) { //あったとき
								if (existFile(self.mp4File, syncView.hdMP4Files)) {
									syncView.pspMovieActionPopup.setCopyEnabled(false);
									syncView.pspMovieActionPopup.setMoveEnabled(false);
									syncView.pspMovieActionPopup.setCopyOverwriteEnabled(true);
									syncView.pspMovieActionPopup.setMoveOverwriteEnabled(true);
									syncView.pspMovieActionPopup.setDeleteEnabled(true);
								} else {
									syncView.pspMovieActionPopup.setCopyEnabled(true);
									syncView.pspMovieActionPopup.setMoveEnabled(true);
									syncView.pspMovieActionPopup.setCopyOverwriteEnabled(false);
									syncView.pspMovieActionPopup.setMoveOverwriteEnabled(false);
									syncView.pspMovieActionPopup.setDeleteEnabled(true);
								}
							} else {
								syncView.pspMovieActionPopup.setCopyEnabled(false);
								syncView.pspMovieActionPopup.setMoveEnabled(false);
								syncView.pspMovieActionPopup.setCopyOverwriteEnabled(false);
								syncView.pspMovieActionPopup.setMoveOverwriteEnabled(false);
								syncView.pspMovieActionPopup.setDeleteEnabled(true);
							}
						}
					}
					if (syncView.executing) {
						return;
					}
					if (mouseEvent.button == 1) {
						if ((mouseEvent.getState() & SWT.CTRL) > 0) {
							turnSelection();
						} else if ((mouseEvent.getState() & SWT.SHIFT) <= 0) {
							turnSelection();
						}
					}
					// Runs after every click that gets past the executing check, even a
					// Shift-click that toggled nothing.
					unselectOposite();
					syncView.updateSelection();
				}

				public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent arg0) {
				}
			});

			lineBorder = new LineBorder();
			lineBorder.setColor(ColorConstants.green);
			lineBorder.setWidth(2);

			marginBorder = new MarginBorder(2);
			self.setBorder(marginBorder);
		}

		/**
		 * Shows the full path, the size in whole kilobytes, and the modification time in the
		 * platform's locale format. The size uses integer division, so 1,500,000 bytes shows as
		 * 1464 KBytes.
		 */
		public String toTooltip() {
			int kbyte = (int) (mp4File.length() / 1024);
			String label = mp4File.getAbsolutePath();
			label += "\n\n" + kbyte + " KBytes\n";
			label += new Date(mp4File.lastModified()).toLocaleString();
			return label;
		}

		/**
		 * When this figure is selected with a copy or move, it deselects the selected figure for
		 * the same name on the other side. Delete and no action leave the other side alone.
		 */
		public void unselectOposite() {
			if (self.isSelection() && self.getAction() != ACTION_NONE && self.getAction() != ACTION_DELETE) { //なにかする場合は反対側にある場合は選択解除。
				if (self.isOnHD()) {
					if (existFile(self.mp4File, syncView.pspMP4Files)) {
						// The counterpart is found by joining the other folder with this file's
						// name; findPSPFigure and findHDFigure compare paths ignoring case.
						MP4ThumbnailFigure other = syncView.findPSPFigure(new File(syncView.pspDir, self.getMp4File().getName()));
						if (other != null && other.isSelection())
							other.setSelection(false);
					}
				} else {
					if (existFile(self.mp4File, syncView.hdMP4Files)) {
						MP4ThumbnailFigure other = syncView.findHDFigure(new File(syncView.hdDir, self.getMp4File().getName()));
						if (other != null && other.isSelection())
							other.setSelection(false);
					}
				}
			}
		}

		/**
		 * Builds the same text as toTooltip() but starts with the bare file name instead of the
		 * full path; the path argument is not read.
		 */
		public String toTooltip(String path) {
			int kbyte = (int) (mp4File.length() / 1024);
			String label = mp4File.getName();
			label += "\n\n" + kbyte + " KBytes\n";
			label += new Date(mp4File.lastModified()).toLocaleString();
			return label;
		}

		public int getAction() {
			return action;
		}

		/**
		 * Stores the action and sets the caption, black except for red on delete; ACTION_NONE and
		 * unknown values leave the previous caption text. Every call, even with an unchanged
		 * action, deselects the counterpart and refreshes the view's totals and button.
		 */
		public void setAction(int action) {
			this.action = action;
			actionLabel.setForegroundColor(ColorConstants.black);
			switch (action) {
			case ACTION_COPY:
				actionLabel.setText(LABEL_ACTION_COPY);
				break;
			case ACTION_MOVE:
				actionLabel.setText(LABEL_ACTION_MOVE);
				break;
			case ACTION_COPY_OVERWRITE:
				actionLabel.setText(LABEL_ACTION_COPY_OVERWRITE);
				break;
			case ACTION_MOVE_OVERWRITE:
				actionLabel.setText(LABEL_ACTION_MOVE_OVERWRITE);
				break;
			case ACTION_DELETE:
				actionLabel.setForegroundColor(ColorConstants.red);
				actionLabel.setText(LABEL_ACTION_DELETE);
				break;
			default:
				break;
			}
			unselectOposite();
			syncView.updateSelection();
		}

		public boolean isOnHD() {
			return onHD;
		}

		public void setOnHD(boolean onHD) {
			this.onHD = onHD;
		}

		public File getMp4File() {
			return mp4File;
		}

		public void setMp4File(File mp4File) {
			this.mp4File = mp4File;
		}

	}

	//==============================================================================
	public class CustomLayout implements LayoutManager {
		/**
		 * control is the canvas root figure whose client area sets the wrap width and the height
		 * that decides on a second pass; canvas is asked whether its vertical bar is enabled.
		 */
		Figure control;

		FigureCanvas canvas;

		public CustomLayout(FigureCanvas canvas_, Figure control_) {
			super();
			this.canvas = canvas_;
			this.control = control_;
		}

		public Object getConstraint(IFigure figure) {
			return null;
		}

		public Dimension getMinimumSize(IFigure container, int wHint, int hHint) {
			return getPreferredSize(container, wHint, hHint);
		}

		/**
		 * Lays the children out first, then reports the bottom of the lowest child as the height.
		 */
		public Dimension getPreferredSize(IFigure container, int wHint, int hHint) {
			layout(container); //layoutで配置してから高さを求める
			Figure[] figures = (Figure[]) container.getChildren().toArray(new Figure[0]);
			int my = 0;
			for (int i = 0; i < figures.length; i++) {
				my = Math.max(my, figures[i].getLocation().y + figures[i].getSize().height);
			}

			return new Dimension(control.getClientArea().x, my);
		}

		public void invalidate() {

		}

		/**
		 * Places children left to right with a 1-pixel gap and starts a new row when the next
		 * child would pass the client width minus a reserve. If the rows end below the client
		 * area, the whole layout runs again with the 16-pixel reserve always applied. A root that
		 * has no size yet is not laid out.
		 */
		public void layout(IFigure container) {
			Figure[] figures = (Figure[]) container.getChildren().toArray(new Figure[0]);
			int space = 1;
			int dx = 0;
			int dy = 0;
			int preHeight = 0;

			if (control.getSize().width == 0 && control.getSize().height == 0) {
				return;
			}

			for (int i = 0; i < figures.length; i++) {
				Dimension d = figures[i].getPreferredSize();
				// The first child is placed without a width check, so even one wider than the area
				// sits at x 0.
				if (dx == 0) {
					figures[i].setLocation(new Point(dx, dy));
					figures[i].setSize(d.width, d.height);
					dx += d.width + space;
					// The row step is the height of the last child placed plus the gap, so rows
					// line up only when the children share a height.
					preHeight = d.height + space;
				} else {
					int sc = 0;
					// 16 pixels are kept free only while the canvas's vertical bar is not enabled.
					// With 500 pixels of client width and 120-pixel children, the limit is 484:
					// children sit at x 0, 121, 242 and 363, and the fifth wraps because 484 + 120
					// exceeds 484.
					if (!canvas.getVerticalBar().isEnabled()) {
						sc = 16;
					}

					if (dx + d.width > control.getClientArea().width - sc) {
						dx = 0;
						dy = dy + preHeight;
					}
					figures[i].setLocation(new Point(dx, dy));
					figures[i].setSize(d.width, d.height);
					dx += d.width + space;
					preHeight = d.height + space;
				}
			}
			// 縦方向に収まらない場合

			int my = 0;
			for (int i = 0; i < figures.length; i++) {
				my = Math.max(my, figures[i].getLocation().y + figures[i].getSize().height);
			}

			// In the second pass the reserve is always 16, even when the first pass ran with none
			// because the bar was enabled.
			if (my > control.getClientArea().height) {
				dx = 0;
				dy = 0;
				preHeight = 0;
				for (int i = 0; i < figures.length; i++) {
					Dimension d = figures[i].getPreferredSize();
					if (dx == 0) {
						figures[i].setLocation(new Point(dx, dy));
						figures[i].setSize(d.width, d.height);
						dx += d.width + space;
						preHeight = d.height + space;
					} else {
						int sc = 16;
						if (dx + d.width > control.getClientArea().width - sc) {
							dx = 0;
							dy = dy + preHeight;
						}
						figures[i].setLocation(new Point(dx, dy));
						figures[i].setSize(d.width, d.height);
						dx += d.width + space;
						preHeight = d.height + space;
					}
				}
			}
		}

		public void remove(IFigure figure) {

		}

		public void setConstraint(IFigure figure, Object obj) {

		}

	}

	/**
	 * Caption drawn over a thumbnail: a band 20 pixels high, filled with the current background
	 * colour across the middle of its bounds, with the text centred on it. An empty text paints
	 * nothing.
	 */
	public static class CutomLabel extends Figure {

		private String text;

		final PSPSyncView syncView;

		public CutomLabel(PSPSyncView view_) {
			syncView = view_;
			text = "";
		}

		/**
		 * A TextLayout is created and disposed on each paint, so no SWT resource stays with the
		 * figure between paints.
		 */
		protected void paintFigure(Graphics graphics) {
			if (text.length() > 0) {
				Rectangle rect = getBounds();
				TextLayout layout = new TextLayout(null);
				layout.setText(text);

				int textHeight = 20;
				int cy = rect.height / 2;
				graphics.fillRectangle(rect.x, rect.y + cy - textHeight / 2, rect.width, textHeight);
				layout.setWidth(rect.width);
				layout.setAlignment(SWT.CENTER);
				// The text starts 8 pixels above the vertical centre, inside the band that spans
				// 10 pixels on either side of it.
				graphics.drawTextLayout(layout, rect.x, rect.y + cy - 8);
				layout.dispose();
			}
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
			repaint();
		}

	}

	/**
	 * Context menu for one canvas. Each file item selects the target figure set by the last
	 * thumbnail click and then applies its own action, so that action replaces whatever default
	 * the selection applied.
	 */
	public class MovieActionPopup {
		private Menu rootMenu;
		private MP4ThumbnailFigure targetFigure;
		private MenuItem copyItem;
		private MenuItem moveItem;
		private MenuItem copyOverwriteItem;
		private MenuItem moveOverwriteItem;
		private MenuItem deleteItem;
		private MenuItem playItem;
		private boolean hdDirectory;
		private MenuItem openItem;

		public void setCopyEnabled(boolean bool) {
			copyItem.setEnabled(bool);
		}

		public void setPlayEnabled(boolean bool) {
			playItem.setEnabled(bool);
		}

		public void setOpenEnabled(boolean bool) {
			openItem.setEnabled(bool);
		}

		public void setMoveEnabled(boolean bool) {
			moveItem.setEnabled(bool);
		}

		public void setCopyOverwriteEnabled(boolean bool) {
			copyOverwriteItem.setEnabled(bool);
		}

		public void setMoveOverwriteEnabled(boolean bool) {
			moveOverwriteItem.setEnabled(bool);
		}

		public void setDeleteEnabled(boolean bool) {
			deleteItem.setEnabled(bool);
		}

		public MovieActionPopup(Control control) {
			rootMenu = new Menu(control);
			copyItem = new MenuItem(rootMenu, SWT.PUSH);
			copyItem.setText(LABEL_ACTION_COPY);
			copyItem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					targetFigure.setSelection(true);
					targetFigure.setAction(ACTION_COPY);
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			moveItem = new MenuItem(rootMenu, SWT.PUSH);
			moveItem.setText(LABEL_ACTION_MOVE);
			moveItem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					targetFigure.setSelection(true);
					targetFigure.setAction(ACTION_MOVE);
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			copyOverwriteItem = new MenuItem(rootMenu, SWT.PUSH);
			copyOverwriteItem.setText(LABEL_ACTION_COPY_OVERWRITE);
			copyOverwriteItem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					targetFigure.setSelection(true);
					targetFigure.setAction(ACTION_COPY_OVERWRITE);
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			moveOverwriteItem = new MenuItem(rootMenu, SWT.PUSH);
			moveOverwriteItem.setText(LABEL_ACTION_MOVE_OVERWRITE);
			moveOverwriteItem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					targetFigure.setSelection(true);
					targetFigure.setAction(ACTION_MOVE_OVERWRITE);
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			new MenuItem(rootMenu, SWT.SEPARATOR); //セパレータ
			
			deleteItem = new MenuItem(rootMenu, SWT.PUSH);
			deleteItem.setText(LABEL_ACTION_DELETE);
			deleteItem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					targetFigure.setSelection(true);
					targetFigure.setAction(ACTION_DELETE);
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			
			new MenuItem(rootMenu, SWT.SEPARATOR); //セパレータ
			
			playItem = new MenuItem(rootMenu, SWT.PUSH);
			playItem.setText(LABEL_ACTION_PLAY);
			playItem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					// Plays the target with the program registered for the .mp4 extension; nothing
					// happens when none is registered.
					Program p = Program.findProgram(".mp4");
					if (p != null) {
						p.execute(targetFigure.getMp4File().getAbsolutePath()); //mp4に関連付けられたプログラムで再生
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			
			
			
			openItem = new MenuItem(rootMenu, SWT.PUSH);
			openItem.setText(LABEL_ACTION_OPEN);
			openItem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					File dir;
					// Opens the folder of the side this popup belongs to; the canvas's mouseDown
					// handler enables this item only while that folder exists.
					if (isHdDirectory()) {
						dir = hdDir;
					} else {
						dir = pspDir;
					}
					
					Program.launch(dir.getAbsolutePath());
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}

		public Menu getRootMenu() {
			return rootMenu;
		}

		public void setRootMenu(Menu rootMenu) {
			this.rootMenu = rootMenu;
		}

		public MP4ThumbnailFigure getTargetFigure() {
			return targetFigure;
		}

		public void setTargetFigure(MP4ThumbnailFigure targetFigure) {
			this.targetFigure = targetFigure;
		}

		public boolean isHdDirectory() {
			return hdDirectory;
		}

		public void setHdDirectory(boolean hdDirectory) {
			this.hdDirectory = hdDirectory;
		}
	}

	public class ResizeMonitor implements ControlListener {
		Figure figure;

		public ResizeMonitor(Figure figure) {
			this.figure = figure;
		}

		public void controlMoved(ControlEvent e) {

		}

		/**
		 * Revalidating makes the canvas ask CustomLayout for a new layout and preferred size after
		 * every resize.
		 */
		public void controlResized(ControlEvent e) {
			figure.revalidate();
		}

	}

	/**
	 * Clearing the flags ends both pollers after their current pass. Removing the preference
	 * listener stops it from refilling the combo of a closed view.
	 */
	public void dispose() {
		monitorPSPDirectory = false;
		monitorHDDirectory = false;
		if (settingMonitor != null) {
			Akj_betasPlugin.getDefault().getPluginPreferences().removePropertyChangeListener(settingMonitor);
		}
		super.dispose();
	}

	private void updateExplorerPaths() {
		String paths = Akj_betasPlugin.getDefault().getPreferenceStore().getString("explorer.paths");
		// The preference holds paths joined by the path separator (PathEditor). The listener is removed while items
		// are refilled and selected, so this does not reopen the directory. A current hdDir
		// missing from the list is added and selected.
		String[] path = paths.split(File.pathSeparator);
		directoryPaths.removeAll();
		// When the separator is ';', a stored value "A;B" gives the entries A and B, in that
		// order.
		for (int i = 0; i < path.length; i++) {
			directoryPaths.add(path[i]);
		}
		directoryPaths.removeSelectionListener(explorerPathChange);
		if (hdDir != null) {
			boolean find = false;
			for (int i = 0; i < path.length; i++) {
				if (path[i].equals(hdDir.getAbsolutePath())) {
					directoryPaths.select(i);
					find = true;
					break;
				}
			}
			if (!find && hdDir != null) {
				directoryPaths.add(hdDir.getAbsolutePath());
				directoryPaths.select(directoryPaths.getItemCount() - 1);
			}
		} else {
			// With no directory open yet, the first entry is selected, and createPartControl then
			// opens it.
			directoryPaths.select(0);
		}
		directoryPaths.addSelectionListener(explorerPathChange);
	}

	ExplorerPathChange explorerPathChange;

	SettingMonitor settingMonitor;

	/**
	 * Opens the chosen entry on the UI thread; the previous HD selections are dropped because
	 * openHDDirectory does not keep them.
	 */
	public class ExplorerPathChange implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			String dir = directoryPaths.getItem(directoryPaths.getSelectionIndex());
			openHDDirectory(new File(dir));
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	public class SettingMonitor implements IPropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			log.info(event.getProperty());
			// Only changes to explorer.paths refill the combo; every other property change is just
			// logged.
			if (event.getProperty().equals("explorer.paths")) {
				updateExplorerPaths();
			}
		}
	}
}
