/*
 * Shows a dialog that extracts frames from a video with ffmpeg into a shared temporary folder,
 * lists them as selectable thumbnails, and saves the chosen frames as resized JPEGs, an
 * ImageMagick montage sheet or an animated GIF. When the dialog area is built, the folder is
 * emptied. One thread then runs ffmpeg while a second polls the folder for numbered frames,
 * shrinks each one and hands it to the UI thread for the list. Each save handler maps the selected
 * labels back to the full-size frames through the file name stored on each label. The executer
 * field holds whichever external command was started last, and the Close button cancels it and
 * empties the folder.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.akj_betas.imagemagick.ImageMagickCommandUtils;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.ffmpeg.FFMpegCommandUtil;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFileInfomation;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import com.galtazo.lib.standards.process.SimpleCommandExecuter;
import jp.quadevex.akjrcp.util.image.ImageUtils;

import org.apache.commons.io.FileUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class ThumnailPreviewWindow extends Dialog {

	/**
	 * Input video for ffmpeg; the save handlers also derive their output file names from it.
	 */
	private String videoPath;

	/**
	 * Assigned near the end of createDialogArea, after the save and key listeners that read it;
	 * those listeners only run on later user actions, by which time it is set.
	 */
	private SelectableFigureList explorerFigure;

	/**
	 * Shared by the ffmpeg thread and all three save handlers, so each new command replaces the
	 * previous reference and Close can cancel only the most recent one.
	 */
	private SimpleCommandExecuter executer;

	public ThumnailPreviewWindow(Shell parentShell, String videoPath) {
		super(parentShell);
		this.videoPath = videoPath;
	}

	/**
	 * Builds the save controls and the thumbnail canvas first and starts the extraction threads
	 * last, so the list exists before the first frame is posted to it.
	 */
	protected Control createDialogArea(Composite parent) {
		getShell().setText("");

		// This layout data is applied to the canvas further down, not to root, giving the
		// thumbnail area a 680x400 size hint.
		GridData data = new GridData();
		data.heightHint = 400;
		data.grabExcessVerticalSpace = true;
		data.widthHint = 680;
		data.grabExcessHorizontalSpace = true;
		Composite root = (Composite) super.createDialogArea(parent);
		root.setLayout(new GridLayout(1, false));

		Composite controls = new Composite(root, SWT.NONE);
		controls.setLayout(new RowLayout());

		Group saveSingleGroup = new Group(controls, SWT.NONE);
		saveSingleGroup.setLayout(new GridLayout(2, false));
		saveSingleGroup
				.setText(Messages.getString("explorer.saveSingleImage"));
		Button saveSingleButton = new Button(saveSingleGroup, SWT.NONE);
		saveSingleButton.setText(Messages.getString("explorer.save"));
		saveSingleButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each label's name locates the full-size frame in baseDir; the 160x120 thumbnail
				// shown on screen is not what gets saved.
				Figure[] figures = explorerFigure.getSelectionFigures();
				for (int i = 0; i < figures.length; i++) {
					LabelAndName label = (LabelAndName) figures[i];

					try {
						BufferedImage base = ImageIO.read(new File(baseDir,
								label.getName()));
						// The combo text is split into width and height, e.g. "320x240" gives
						// {320, 240}.
						int[] w_h = FFMpegUtils.sizeToWidthHeight(sizeSingleCombo
								.getText());

						BufferedImage saveImage = ImageUtils.resizeImage(base,
								w_h[0], w_h[1]);
						// Dropping the reference lets the full-size frame be garbage collected
						// before the resized copy is encoded.
						base = null;

						String path = FileNameUtils.getChangedExtensionName(
								new File(videoPath), "jpg", false);
						ImageIO.write(ImageUtils.toRGB(saveImage), "jpg",
								new File(path));
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}

			}
		});

		sizeSingleCombo = new CCombo(saveSingleGroup, SWT.NONE);
		sizeSingleCombo.add("320x240");
		sizeSingleCombo.add("640x480");
		sizeSingleCombo.add("160x80");
		sizeSingleCombo.add("125x125");

		sizeSingleCombo.select(0);

		Group saveListGroup = new Group(controls, SWT.NONE);
		saveListGroup.setLayout(new GridLayout(4, false));
		saveListGroup.setText(Messages.getString("explorer.saveList"));
		Button saveList = new Button(saveListGroup, SWT.NONE);
		saveList.setText(Messages.getString("explorer.save"));
		// Montage saving needs the ImageMagick montage path from the preferences; an empty path
		// leaves the button disabled.
		if (Akj_betasPlugin.getDefault()
				.getPluginPreferences()
				.getString("imagetools.imagemagick_montage")
				.equals("")) {
			saveList.setEnabled(false);
		}
		saveList.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {

				String montagePath = Akj_betasPlugin.getDefault()
						.getPluginPreferences().getString(
								"imagetools.imagemagick_montage");

				Figure[] figures = explorerFigure.getSelectionFigures();
				// With nothing selected the handler returns before creating a temp file or
				// starting a process.
				if (figures.length == 0) {
					return;
				}
				String output = FileNameUtils.getChangedExtensionName(new File(
						videoPath), "jpg", false);

				File tmp = null;
				try {
					// montage writes into a temporary file first, and the result is moved next to
					// the video after the command finishes.
					tmp = File.createTempFile("thums", ".jpg");
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}

				
				List<String> inputs = new ArrayList<String>();

				for (int i = 0; i < figures.length; i++) {
					LabelAndName label = (LabelAndName) figures[i];

					// Input paths are the thumbnail directory plus the name stored on each label.
					inputs.add(new File(baseDir, label.getName()).getAbsolutePath());
				}

				String size = sizeListCombo.getText();
				int[] w_h = FFMpegUtils.sizeToWidthHeight(size);
				// Column and row counts come from editable combos, so Integer.parseInt throws if
				// the user types text that is not a number.
				int cols = Integer.parseInt(sizeListXCombo.getText());
				int rows = Integer.parseInt(sizeListYCombo.getText());
				
				String[] command = ImageMagickCommandUtils.makeMontageCommand(
						montagePath, inputs.toArray(new String[inputs.size()]),
						tmp.getAbsolutePath(), w_h[0], w_h[1], cols, rows);

				// The command line is echoed to the plugin's process printer before running, and
				// the process output is sent to the same printer.
				executer = new SimpleCommandExecuter(command);
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(
						FFMpegUtils.toPrintCommand(command) + "\n");
				executer.setPrinter(Akj_betasPlugin.getDefault()
						.getProcessPrinter());
				executer.execute();
				
				// montage writes numbered files when the images span several pages
				int page = inputs.size() / (cols * rows);
				if ( inputs.size() % (cols * rows) > 0 ) {
					page ++;
				}
				System.out.println(page);				
				// One page: the temp file itself becomes the output file.
				if (page == 1) {
					tmp.renameTo(new File(output));
				} else {
					// Several pages: for a temp file thums123.jpg, montage's pages are looked up
					// as thums123-0.jpg, thums123-1.jpg and so on. Each one that exists is renamed
					// to the output's base name plus "-i.jpg".
					String baseName = FileNameUtils.getRemovedExtensionName( tmp.getName() );
					for (int i = 0; i < page; i++) {
						File pageFile = new File( tmp.getParent() ,
								baseName + "-" + i +"." + FileNameUtils.getExtension(tmp.getName()));
						if ( pageFile.exists() ) {
							String outBaseName = FileNameUtils.getRemovedExtensionName(output);
							pageFile.renameTo(new File( outBaseName + "-" + i + ".jpg" ));
						}
					}
				}

			}
		});
		sizeListCombo = new CCombo(saveListGroup, SWT.NONE);
		sizeListCombo.add("160x120");
		sizeListCombo.add("320x240");
		sizeListCombo.add("100x75");
		sizeListCombo.add("80x40");
		sizeListCombo.add("160x90");

		sizeListCombo.select(0);
		// A stored size preference replaces the default selection even if it is not one of the
		// listed entries.
		String listSize = Akj_betasPlugin.getDefault().getPluginPreferences()
				.getString("explorer.image_list_size");
		if (listSize.length() > 0) {
			sizeListCombo.setText(listSize);
		}
		
		int cols = Akj_betasPlugin.getDefault().getPluginPreferences().getInt("explorer.image_list_w");
		int rows = Akj_betasPlugin.getDefault().getPluginPreferences().getInt("explorer.image_list_h");
		sizeListXCombo = new CCombo(saveListGroup, SWT.NONE);
		// The stored count picks the matching entry, e.g. 4 selects index 3 ("4"). A stored value
		// of 0 or above 10 leaves index 0 ("1").
		int selectCols = 0;
		for (int i  = 1 ; i <=10 ; i++) {
			sizeListXCombo.add("" + i);
			if (i == cols) {
				selectCols = i - 1;
			}
		}
		sizeListXCombo.select(selectCols);
		
		sizeListYCombo = new CCombo(saveListGroup, SWT.NONE);
		int selectRows = 0;
		for (int i  = 1 ; i <=10 ; i++) {
			sizeListYCombo.add("" + i);
			if (i == rows) {
				selectRows = i - 1;
			}
		}		
		sizeListYCombo.select(selectRows);
		
		
		Group saveGifGroup = new Group(controls, SWT.NONE);
		saveGifGroup.setLayout(new GridLayout(7, false));
		saveGifGroup.setText(Messages.getString("explorer.saveGif"));
		Button saveGif = new Button(saveGifGroup, SWT.NONE);
		saveGif.setText(Messages.getString("explorer.save"));
		saveGif.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {

				String convertPath = Akj_betasPlugin.getDefault()
						.getPluginPreferences().getString(
								"imagetools.imagemagick_convert");

				Figure[] figures = explorerFigure.getSelectionFigures();
				if (figures.length == 0) {
					return;
				}
				String output = FileNameUtils.getChangedExtensionName(new File(
						videoPath), "gif", false);

				File tmp = null;
				try {
					tmp = File.createTempFile("thums", ".gif");
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}

				List<String> inputs = new ArrayList<String>();
				
				for (int i = 0; i < figures.length; i++) {
					LabelAndName label = (LabelAndName) figures[i];
					inputs.add(new File(baseDir, label.getName()).getAbsolutePath());
				}

				String size = sizeGifCombo.getText();
				int[] w_h = FFMpegUtils.sizeToWidthHeight(size);
				// As with the montage counts, both values must be whole numbers, since they are
				// parsed from editable combos.
				int loop = Integer.parseInt(sizeGifLoopCombo.getText());
				int wait = Integer.parseInt(sizeGifWaitCombo.getText());
				
				String [] command = ImageMagickCommandUtils.makeGifAnimeCommand(convertPath, inputs.toArray(new String[inputs.size()]),
						tmp.getAbsolutePath(), w_h[0], w_h[1], wait, loop );

				executer = new SimpleCommandExecuter (command);
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(FFMpegUtils.toPrintCommand(command) + "\n");
				executer.setPrinter(Akj_betasPlugin.getDefault()
						.getProcessPrinter());				
				executer.execute();

				// The GIF is moved from the temp folder to the video's path with a gif extension
				// once execute returns.
				tmp.renameTo(new File(output));
			}
		});
		// GIF saving needs the ImageMagick convert path; with it empty the button stays disabled.
		if (Akj_betasPlugin.getDefault()
				.getPluginPreferences()
				.getString("imagetools.imagemagick_convert")
				.equals("")) {
			saveGif.setEnabled(false);
		}


		
		FigureCanvas canvas = new FigureCanvas(root);
		canvas.setLayoutData(data);

		Figure rootFigure = new Figure();
		rootFigure.setLayoutManager(new StackLayout());

		canvas.setContents(rootFigure);

		// Ctrl+A selects every thumbnail only when Ctrl is the sole modifier, because stateMask is
		// compared for equality.
		canvas.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {

			}

			public void keyReleased(KeyEvent e) {
				if (e.stateMask == SWT.CTRL && e.keyCode == 'a') {
					explorerFigure.selectAll();
				}
			}
		});

		// The canvas context menu offers the same select-all action as Ctrl+A.
		Menu canvasPopup = new Menu(canvas);
		canvas.setMenu(canvasPopup);

		MenuItem selectAll = new MenuItem(canvasPopup, SWT.PUSH);
		selectAll.setText(Messages.getString("explorer.select_all")); //$NON-NLS-1$
		selectAll.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				explorerFigure.selectAll();
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		sizeGifCombo = new CCombo (saveGifGroup, SWT.NONE);
		sizeGifCombo.add("320x240");
		sizeGifCombo.add("160x120");
		sizeGifCombo.add("100x75");
		sizeGifCombo.add("80x40");
		sizeGifCombo.add("640x480");
		sizeGifCombo.add("160x90");
		
		sizeGifCombo.select(0);
		String animeSize = Akj_betasPlugin.getDefault().getPluginPreferences()
				.getString("explorer.gifanime_size");
		if (animeSize.length() > 0) {
			sizeGifCombo.setText(animeSize);
		}
		
		int loop = Akj_betasPlugin.getDefault().getPluginPreferences()
				.getInt("explorer.gifanime_loop");
		int wait = Akj_betasPlugin.getDefault().getPluginPreferences()
				.getInt("explorer.gifanime_wait");
		
		WidgetBuilder.createLabel(saveGifGroup, Messages.getString("explorer.loop"));
		sizeGifLoopCombo = new CCombo(saveGifGroup, SWT.NONE);
		// Loop entries are 0 to 3, so a stored loop count maps directly to its index; any other
		// value selects 0.
		int selectLoop = 0;
		for (int i = 0 ; i <= 3; i++) {
			sizeGifLoopCombo.add(""+ i );
			if ( i == loop ) {
				selectLoop = i;
			}
		}
		sizeGifLoopCombo.select(selectLoop);
		WidgetBuilder.createLabel(saveGifGroup, Messages.getString("explorer.wait"));		
		sizeGifWaitCombo = new CCombo(saveGifGroup, SWT.NONE);
		int selectWait = 0;
		// Wait entries are 0, 50, ... 250; a stored wait of 100 selects index 2, and a value that
		// is not one of these selects index 0.
		for (int i = 0 ; i <= 5; i++) {
			sizeGifWaitCombo.add(""+ (i*50) );		
			if ( (i*50) == wait ) {
				selectWait = i;
			}
		}
		sizeGifWaitCombo.select(selectWait);
		
		explorerFigure = new SelectableFigureList();
		explorerFigure.setBackgroundColor(ColorConstants.white);
		explorerFigure.setLayoutManager(new ExplorerView.CustomFlowLayout(canvas, rootFigure));
		rootFigure.add(explorerFigure);

		// The frame folder is created and emptied before the threads start, so the checker never
		// picks up frames left over from an earlier video under the same names.
		File dir = new File(baseDir);
		dir.mkdirs();
		try {
			FileUtils.cleanDirectory(dir);
			System.out.println(dir.list().length);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The creator thread is started before the checker is handed to it; the checker polls on
		// its own schedule, so this order does not block either thread.
		VideoThumbsCreater videoThumbs = new VideoThumbsCreater();
		videoThumbs.start();

		ImageChecker imageChecker = new ImageChecker();
		videoThumbs.setImageChecker(imageChecker);
		imageChecker.start();

		canvas.setFocus();

		return root;
	}

	/**
	 * Lets the frame producer tell a poller that no more files will arrive; ImageChecker
	 * implements it with a flag.
	 */
	public static interface IImageChecker {
		void setDone(boolean done);
	}

	/**
	 * Keeps selection state in each child's border: a child is selected exactly when its border is
	 * the shared selectedBorder instance, and unselected children get the margin border.
	 */
	public static class SelectableFigureList extends Panel {

		LineBorder selectedBorder = new LineBorder();

		MarginBorder notSelectedBorder;

		Figure lastSelected;

		public SelectableFigureList() {
			super();
			selectedBorder.setColor(ColorConstants.green);
			selectedBorder.setWidth(2);

			notSelectedBorder = new MarginBorder(2);
			this.setBorder(notSelectedBorder);

			this.addMouseListener(new MouseListener.Stub() {

				public void mousePressed(MouseEvent me) {

					// A click on the list's empty area hits the list itself, which clears the
					// whole selection.
					Figure selected = (Figure) findFigureAt(me.getLocation());
					if (selected == SelectableFigureList.this) {
						unselectAll();
						return;
					}
					// Dispatches on the exact modifier and button state: a plain click selects one
					// figure, and a right click keeps an existing selection if the figure is
					// already in it. Ctrl toggles one figure and Shift extends from the last
					// clicked figure; any other combination is ignored.
					switch (me.getState()) {
					case 0:
					case MouseEvent.BUTTON1:
						unselectAll();
						setSelection(selected, true);
						lastSelected = selected;
						break;
					case MouseEvent.BUTTON3:
						if (!isSelection(selected)) {
							unselectAll();
							setSelection(selected, true);
							lastSelected = selected;
						}
						break;
					case MouseEvent.CONTROL:
						setSelection(selected, !isSelection(selected));
						lastSelected = selected;
						break;
					case MouseEvent.CONTROL | MouseEvent.BUTTON3:
						if (!isSelection(selected)) {
							setSelection(selected, true);
							lastSelected = selected;
						}
						break;
					case MouseEvent.SHIFT:
						if (selected == lastSelected) {
							return;
						}
						selectBetween(selected);
						break;
					case MouseEvent.SHIFT | MouseEvent.BUTTON3:
						if (selected == lastSelected) {
							return;
						}
						selectBetween(selected);
						break;
					default:
						return;
					}

					repaint();
				}
			});
		}

		/**
		 * Selects every child between the last clicked figure and this one by their index in the
		 * child list, inclusive, without clearing other selections. With no earlier click
		 * lastIndex stays 0, so the range starts at the first thumbnail.
		 */
		final void selectBetween(Figure selected) {

			int lastIndex = 0;
			int selectedIndex = 0;
			List list = getChildren();
			for (int i = 0; i < list.size(); i++) {
				Figure figure = (Figure) list.get(i);
				if (figure == selected) {
					selectedIndex = i;
				}
				if (lastSelected != null && figure == lastSelected) {
					lastIndex = i;
				}
			}
			int start, end;
			if (lastIndex > selectedIndex) {
				start = selectedIndex;
				end = lastIndex;
			} else {
				start = lastIndex;
				end = selectedIndex;
			}

			for (int i = start; i <= end; i++) {
				setSelection((Figure) list.get(i), true);
			}
		}

		final void unselectAll() {
			List list = getChildren();
			for (int i = 0; i < list.size(); i++) {
				Figure figure = (Figure) list.get(i);
				setSelection(figure, false);
			}
		}

		public void selectAll() {
			List list = getChildren();
			for (int i = 0; i < list.size(); i++) {
				Figure figure = (Figure) list.get(i);
				setSelection(figure, true);
			}
		}

		/**
		 * Returns the selected children in list order, which is the frame order because figures
		 * are appended as frames are found.
		 */
		public Figure[] getSelectionFigures() {

			List<Figure> list = new ArrayList<Figure>();
			Figure[] figures = (Figure[]) getChildren().toArray(new Figure[0]);
			for (int i = 0; i < figures.length; i++) {
				if (isSelection(figures[i])) {
					list.add(figures[i]);
				}
			}

			return list.toArray(new Figure[0]);
		}

		/**
		 * New figures start unselected so isSelection has a border to compare against.
		 */
		public void addFigure(Figure figure) {
			setSelection(figure, false);
			add(figure);
			repaint();
		}

		/**
		 * Selection is an identity check against this list's own selectedBorder, so a border from
		 * another list never counts.
		 */
		public boolean isSelection(Figure figure) {
			if (figure.getBorder() != null
					&& figure.getBorder() == selectedBorder) {
				return true;
			}
			return false;
		}

		public void setSelection(Figure figure, boolean selected) {
			if (selected) {
				figure.setBorder(selectedBorder);
			} else {
				figure.setBorder(notSelectedBorder);
			}
			figure.repaint();
		}
	}

	/**
	 * Polls baseDir for frames named baseName + a five-digit index + extension, counting up from
	 * 1, and posts each frame found to the list. Polling stops when cancelled, when done is set
	 * and no next file exists, or when no new frame has appeared for the timeout.
	 */
	public class ImageChecker extends Thread implements IImageChecker {

		private boolean done;

		private boolean cancelled;

		/**
		 * Next frame number expected; it only advances when that file exists, so frames are added
		 * strictly in order.
		 */
		private int index = 1;

		/**
		 * 600000 ms, i.e. ten minutes, measured from the last frame found.
		 */
		private long timeout = 600000;

		public void run() {

			// The display is fetched once, because SWT widgets may only be touched from the UI
			// thread and each figure is added through syncExec.
			Display display = getShell().getDisplay();

			long lasttime = System.currentTimeMillis();
			while (!cancelled) {
				String numStr = FileNameUtils.digited(index, 5);
				String fileName = baseName + numStr + "." + extension;
				File file = new File(baseDir, fileName);

				if (file.exists()) {

					// The full frame is loaded, shrunk to 160x120 and then disposed, so only the
					// thumbnail image stays alive in the label.
					Image img = new Image(null, file.getAbsolutePath());
					LabelAndName label = new LabelAndName(ImageUtils
							.createThumbnail(img, 160, 120));
					label.setName(fileName);

					img.dispose();

					// syncExec blocks this thread until the UI thread has added the figure, so
					// figures are added one at a time in frame order.
					display.syncExec(new AddFigure(explorerFigure, label));

					index++;

					lasttime = System.currentTimeMillis();
					continue;
				}

				// The timeout is checked before done, so a long gap ends polling even if done is
				// never set.
				if (lasttime + timeout < System.currentTimeMillis()) {
					break;
				} else if (done) {

					System.out.println("done");
					break;
				}

				// A 250 ms pause between checks while waiting for ffmpeg to write the next frame.
				try {
					Thread.sleep(250);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}

		public boolean isDone() {
			return done;
		}

		public void setDone(boolean done) {
			this.done = done;
		}

	}

	/**
	 * Used only as the Runnable passed to syncExec; its run executes on the UI thread and the
	 * thread itself is never started.
	 */
	public static class AddFigure extends Thread {

		private SelectableFigureList parent;

		private Figure figure;

		public AddFigure(SelectableFigureList parent, Figure figure) {
			super();
			this.parent = parent;
			this.figure = figure;
		}

		public void run() {
			parent.addFigure(figure);
			parent.revalidate();
		}

	}

	/**
	 * Relative to the process working directory and static, so every open dialog shares the same
	 * frame folder.
	 */
	public static String baseDir = "temporary/thumbs/";

	private String baseName = "videothumbs";

	private String extension = "jpg";

	/**
	 * Runs ffmpeg once to write frames into baseDir under the name pattern the checker polls. If
	 * no ffmpeg executable is configured it returns without producing frames.
	 */
	public class VideoThumbsCreater extends Thread {

		private IImageChecker imageChecker;

		public void run() {

			String ffmpeg = FFMpegUI.getFFmpegOrPureFFMpeg();
			if (ffmpeg == null) {
				return;
			}
			FFMpegFLVParser parser = new FFMpegFLVParser(ffmpeg);

			FFMpegFileInfomation info = parser
					.parseFile(new File(videoPath));

			// extract about 30 frames over the whole video, at least 0.5 per second
			double time = FFMpegUtils.timeToDouble(info.getDuration());
			// A 60 s video gives 30/60 = 0.5 fps, about 30 frames. A 120 s video gives 0.25,
			// raised to 0.5 for about 60 frames. An unknown or zero duration keeps 1 fps.
			double fps = 1;
			if (time > 0) {
				fps = 30 / time;
			}
			if (fps < 0.5) {
				fps = 0.5;
			}
			String[] rates = { "-r", "" + fps };
			// The frame rate is passed as extra "-r" arguments, and the output pattern combines
			// baseDir, baseName, a %5d counter and the extension.
			executer = new SimpleCommandExecuter(FFMpegCommandUtil
					.makeJpegOutputFileCommand(ffmpeg, videoPath,
							ThumnailPreviewWindow.baseDir + baseName
									+ "%5d" + "." + extension, rates));
			executer.setPrinter(Akj_betasPlugin.getDefault()
					.getProcessPrinter());
			executer.execute();
		}

		public IImageChecker getImageChecker() {
			return this.imageChecker;
		}

		public void setImageChecker(IImageChecker imageChecker) {
			this.imageChecker = imageChecker;
		}
	}

	/**
	 * A thumbnail label that also remembers the frame's file name within baseDir, so the save
	 * handlers can reopen the full-size image.
	 */
	public class LabelAndName extends Label {

		private String name;

		public LabelAndName(Image createThumbnail) {
			super(createThumbnail);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * The button bar holds only a Close button, created as the default button.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID,
				IDialogConstants.CLOSE_LABEL, true);
	}

	private CCombo sizeSingleCombo;
	private CCombo sizeListCombo;
	private CCombo sizeListXCombo;
	private CCombo sizeListYCombo;
	private CCombo sizeGifCombo;
	private CCombo sizeGifWaitCombo;
	private CCombo sizeGifLoopCombo;

	/**
	 * On Close, any running command is cancelled before the frame folder is emptied, then the
	 * dialog closes.
	 */
	protected void buttonPressed(int id) {
		if (id == IDialogConstants.CLOSE_ID) {
			setReturnCode(id);

			if (executer != null) {
				executer.cancel();
			}
			try {
				// Deleting can fail while a process still holds frame files; the error is only
				// printed, and the dialog still closes.
				FileUtils.cleanDirectory(new File(baseDir));
			} catch (IOException e) {
				System.out
						.println("sometime happen when process still doing");
				e.printStackTrace();
			}
			close();

		}
		super.buttonPressed(id);
	}
}
