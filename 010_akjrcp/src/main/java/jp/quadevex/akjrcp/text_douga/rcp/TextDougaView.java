/*
 * An Eclipse view where the user edits a text script, saves it, and renders it to an AVI file; a
 * log pane sits beside the editor. A run has three stages. beforeExecute copies the output path,
 * the editor text and the current file into outer fields. inExecute parses that snapshot into a
 * DougaSystem and writes JPEG frames and PCM audio into a working "sequence" folder. It then runs
 * ffmpeg to mux them into a temporary file and renames that file to the chosen output.
 * Cancellation reaches the parser, the audio stream and the ffmpeg process through fields held on
 * TextDougaExecute.
 */
package jp.quadevex.akjrcp.text_douga.rcp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quadevex.akjrcp.ffmpeg.FFMpegCommandUtil;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.ffmpeg.SimpleCommandExecuter;
import jp.quadevex.akjrcp.text_douga.DougaLogger;
import jp.quadevex.akjrcp.text_douga.DougaSystem;
import jp.quadevex.akjrcp.text_douga.VideoOutInfo;
import jp.quadevex.akjrcp.text_douga.parser.ParserUtils;
import jp.quadevex.akjrcp.text_douga.parser.SimpleParser;
import jp.quadevex.akjrcp.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.FileDirChoicer.FileStatusChangeEvent;
import jp.quadevex.akjrcp.ui.FileDirChoicer.FileStatusChangeListener;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.ui.RCPFileApplication;
import jp.quadevex.akjrcp.util.ClipboardUtil;
import jp.quadevex.akjrcp.util.DropFileListener;
import jp.quadevex.akjrcp.util.DropFileMonitor;
import jp.quadevex.akjrcp.util.ExecutingControler;
import jp.quadevex.akjrcp.util.ExecutingControler.ExecutingControlButton;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.PrintWriterPrinter;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class TextDougaView extends ViewPart {
	/**
	 * Shared by every nested class here for console and file logging, separate from the on-screen
	 * log pane.
	 */
	public static Log log = LogFactory.getLog(TextDougaView.class);
	public static final String ID = TextDougaView.class.getName();

	private TextDougaExecute textDougaExecute;
	private TextDougaApplication textDougaApplication;

	/**
	 * Folder names under user.dir: frames and audio go to temporary\sequence, and
	 * temporary\downloaded is passed to the parser.
	 */
	public static final String SEQUENCE_DIR = "sequence";
	public static final String WORKING_DIR = "temporary";
	public static final String DOWNLOADED_DIR = "downloaded";

	/**
	 * Registered with DougaSystem in inExecute so that messages from parsing and rendering appear
	 * in the log pane.
	 */
	private DougaLogger dougaLogger = new DougaLoggerImp();
	/**
	 * outputPath, dText and iFile are written by beforeExecute and read by inExecute, so the run
	 * uses a snapshot instead of reading the widgets directly.
	 */
	private String outputPath;
	private String dText;
	private File iFile;

	/**
	 * Each level writes to the commons log, then appends a localized prefix, the text and CRLF to
	 * the log pane through syncExec. The append runs on the display thread whichever thread logs,
	 * and the caller waits until it is done.
	 */
	public class DougaLoggerImp implements DougaLogger {
		public void info(final String logText) {
			log.info(logText);
			PlatformUI.getWorkbench().getDisplay().syncExec(
					new AddText(jp.quadevex.akjrcp.text_douga.Messages.getString("log.info")
							+ logText + "\r\n"));
		}

		public void trace(final String logText) {
			log.trace(logText);
			PlatformUI.getWorkbench().getDisplay().syncExec(
					new AddText(jp.quadevex.akjrcp.text_douga.Messages.getString("log.trace")
							+ logText + "\r\n"));
		}

		public void warn(final String logText) {
			log.warn(logText);
			PlatformUI.getWorkbench().getDisplay().syncExec(
					new AddText(jp.quadevex.akjrcp.text_douga.Messages.getString("log.warn")
							+ logText + "\r\n"));
		}

		public void error(final String logText) {
			log.error(logText);
			PlatformUI.getWorkbench().getDisplay().syncExec(
					new AddText(jp.quadevex.akjrcp.text_douga.Messages.getString("log.error")
							+ logText + "\r\n"));
		}
	}

	/**
	 * Only its run method is used, as the Runnable handed to syncExec; nothing in this view starts
	 * it as a thread.
	 */
	public class AddText extends Thread {
		private String text;

		public AddText(final String text) {
			this.text = text;
		}

		@Override
		public void run() {
			// Replaces the whole text, then selects the appended part. For example, with 10 old
			// characters and a 15-character message the selection is 10..25, which scrolls the
			// pane to the new output.
			String oldText = logText.getText();
			logText.setText(oldText + text);
			int last = oldText.length();
			logText.setSelection(last, logText.getText().length());
		}
	}

	private FileDirChoicer outputFileChooser;
	private Text dougaText;
	private Text logText;
	private Button saveButton;

	private Text fileNameText;

	/**
	 * Builds a two-column grid: action buttons and a "Log" label on top, the script editor and the
	 * log pane in the middle, and the export controls spanning both columns at the bottom.
	 */
	public void createPartControl(final Composite parent) {
		textDougaExecute = new TextDougaExecute();
		textDougaApplication = new TextDougaApplication();
		// The open dialog offers one filter covering both extensions, while the save dialog lists
		// them as separate choices.
		textDougaApplication.setOpenFilterExtensions(new String[] { "*.txtd;*.txt" });
		textDougaApplication
				.setSaveFilterExtensions(new String[] { "*.txtd", "*.txt" });
		parent.setLayout(new GridLayout(2, false));

		Composite dougaPanel = new Composite(parent, SWT.NONE);
		dougaPanel.setLayout(new GridLayout(6, false));
		createDougaActionButtons(dougaPanel);

		Composite logPanel = new Composite(parent, SWT.NONE);
		logPanel.setLayout(new FillLayout());
		Label label = new Label(logPanel, SWT.NONE);
		label.setText("Log");

		Composite dougaTextMix = new Composite(parent, SWT.NONE);
		dougaTextMix.setLayoutData(new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		dougaTextMix.setLayout(new GridLayout());
		fileNameText = new Text(dougaTextMix, SWT.BORDER | SWT.READ_ONLY);
		fileNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		dougaText = new Text(dougaTextMix, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		dougaText.setLayoutData(new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		// Any edit, whether typed, pasted or loaded, marks the document dirty and re-evaluates
		// canExecute, so the save and exec controls follow the content.
		dougaText.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				textDougaApplication.setNeedSave(true);
				textDougaExecute.updateControlSwitch();
			}
		});
		// Among dropped files the first .txt or .txtd file is opened and replaces the editor
		// content, and the other dropped files are ignored. Only when there is no script file is
		// each file whose ParserUtils type is 1, 2 or 5 inserted as a path line.
		new DropFileMonitor(dougaText, new DropFileListener() {
			public void dropFile(final String[] files) {
				File file = null;
				for (int i = 0; i < files.length; i++) {
					File tmp = new File(files[i]);
					if (tmp.isFile()
							&& (tmp.getName().toLowerCase().endsWith(".txt") || tmp
									.getName().toLowerCase().endsWith(".txtd"))) {
						file = tmp;
						break;
					}
				}
				if (file == null) {
					for (int i = 0; i < files.length; i++) {
						File tmp = new File(files[i]);
						if (tmp.isFile()) {
							int type = ParserUtils.getFileType(tmp.getName());

							if (type == 2
									|| type == 5
									|| type == 1) {
								insertFilePathLine(tmp);
							}
						}
					}
				} else {
					textDougaApplication.openFile(file);
				}
			}
		});

		logText = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP
				| SWT.V_SCROLL);
		// The log pane keeps a width hint of 200 pixels and fills vertically; the editor takes the
		// remaining space.
		GridData gdata = new GridData(GridData.FILL_VERTICAL);
		gdata.widthHint = 200;
		logText.setLayoutData(gdata);

		Composite exportPanel = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		exportPanel.setLayoutData(gridData);
		exportPanel.setLayout(new GridLayout(4, false));
		createDougaExportButtons(textDougaExecute, exportPanel);
		// With the editor still empty, canExecute is false, so execution starts out disabled.
		textDougaExecute.updateControlSwitch();

		// ディスク空き容量チェック
		try {
			String dir = System.getProperty("user.dir");
			// freeSpaceKb returns kilobytes, so 1*1024*1024 KB means a warning appears below about
			// 1 GB free in the working directory.
			long check = 1 * 1024 * 1024;
			long kbyte = FileSystemUtils.freeSpaceKb(dir);
			if (kbyte < check) {
				dougaLogger.warn(Messages.getString("log.more_freespace"));
			}
		} catch (IOException e) {
			// A failed free-space query is only printed; the view still opens.
			e.printStackTrace();
		}
	}

	private void createDougaExportButtons(final TextDougaExecute executer,
			final Composite composite) {
		// Built with the executer, which it calls to start or cancel; it shows the exec or cancel
		// label accordingly.
		ExecutingControlButton execButton = new ExecutingControlButton(
				composite, SWT.NONE, executer, Messages
						.getString("textdouga.exec"), Messages
						.getString("textdouga.cancel"));

		outputFileChooser = new FileDirChoicer(composite, SWT.BORDER, 2, Messages.getString("textdouga.outputfile"));
		outputFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		outputFileChooser.setFilterExtensions(new String[] { "*.avi" });
		// Each path change re-checks whether execution is possible and also asks about overwriting
		// an existing file.
		outputFileChooser.addFileListChangeListener(new FileSelected());
		outputFileChooser.addFileListChangeListener(new OverwriteCheck());
		// The default output goes into user.dir, joined with a backslash.
		outputFileChooser.setFilePath(System.getProperty("user.dir") + "\\" + Messages.getString("textdouga.default_export_video"));
		// The chooser and the play button are registered with the executer alongside the exec
		// button.
		executer.addControl(outputFileChooser);

		Button openDir = new Button(composite, SWT.NONE);
		openDir.setImage(AbstractUIPlugin.imageDescriptorFromPlugin(
				"text_movie", "icons/showin.gif").createImage());
		openDir.setToolTipText(Messages.getString("textdouga.tooltip_opendir"));
		openDir.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			public void widgetSelected(final SelectionEvent event) {
				// Does nothing when no output file is chosen; otherwise it launches "explorer" on
				// the output file's parent folder.
				if(outputFileChooser.getFile() == null) return;
				Runtime runtime = Runtime.getRuntime();
				try {
					runtime.exec(new String[] { "explorer",
							outputFileChooser.getFile().getParentFile()
									.getAbsolutePath() });
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		Button play = new Button(composite, SWT.NONE);
		play.setImage(AbstractUIPlugin.imageDescriptorFromPlugin("text_movie",
				"icons/play.gif").createImage());
		play.setToolTipText(Messages.getString("textdouga.tooltip_play"));
		play.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			public void widgetSelected(final SelectionEvent event) {
				// Playback only starts once the output file exists; it opens with the system's
				// associated program.
				if ((outputFileChooser.getFile() == null)
						|| (outputFileChooser.getFile().exists() == false)) {
					return;
				}
				Program.launch(outputFileChooser
						.getAbsoluteFilePath());
			}
		});
		executer.addControl(play);
	}

	/**
	 * Keeps the exec button's state in line with whether an output path is set.
	 */
	public class FileSelected implements FileStatusChangeListener {
		public void addList(final FileStatusChangeEvent event) {
			textDougaExecute.updateControlSwitch();
		}

		public void removeList(final FileStatusChangeEvent event) {
			textDougaExecute.updateControlSwitch();
		}
	}

	/**
	 * When an existing file is chosen as output, asks the user whether to overwrite it. If they
	 * refuse, the path is removed from the chooser, which then fires removeList on FileSelected.
	 */
	public class OverwriteCheck implements FileStatusChangeListener {
		public void addList(final FileStatusChangeEvent event) {
			File file = new File(event.getFilePath());
			if (file.exists()) {
				FileOverwriteControler controler = new FileOverwriteControler(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getShell(),
						1);
				boolean canOverwrite = controler.canOverwrite(file);
				System.out.println(canOverwrite);
				if (canOverwrite == false) {
					((FileDirChoicer) event.getSource()).removePath();
				}
			}
		}

		public void removeList(final FileStatusChangeEvent event) {
		}

	}

	/**
	 * Supplies the editor-specific actions behind the inherited newFile, openFile, saveFile and
	 * saveAsFile calls; getFile is the document's current file.
	 */
	public class TextDougaApplication extends RCPFileApplication {
		@Override
		protected void execNew() {
			// setText fires the modify listener, which marks the document dirty, so the flag is
			// cleared afterward.
			dougaText.setText("");
			textDougaApplication.setNeedSave(false);
			fileNameText.setText("");
		}

		@Override
		protected void execOpen() {
			File file = getFile();
			try {
				String text;
				// Reads the whole file with the platform default charset.
				text = IOUtils.toString(new FileInputStream(file));
				dougaText.setText(text);
				// Clears the dirty flag that the setText call just set through the modify
				// listener.
				textDougaApplication.setNeedSave(false);
				fileNameText.setText(file.getName());
				// Proposes an output next to user.dir with the same base name. For example,
				// story.txtd becomes user.dir\story.avi.
				String name = FileNameUtils.getChangedExtensionName(file
						.getName(), "avi");
				File newFile = new File(System.getProperty("user.dir"),name);
				outputFileChooser.setFile(newFile);
				textDougaExecute.updateControlSwitch();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void execSave() throws IOException {
			String text = dougaText.getText();
			File file = getFile();
			try {
				FileUtils.writeStringToFile(file, text);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}

		@Override
		protected void saveStatusChanged() {
			System.out.println("status:" + isNeedSave());
			saveButton.setEnabled(isNeedSave());
		}
	}

	/**
	 * Replaces the entire editor content instead of inserting at the caret; when the clipboard
	 * holds no text, the editor is unchanged.
	 */
	private void pasteClipboard() {
		String text = ClipboardUtil.getCurrentText(PlatformUI.getWorkbench()
				.getDisplay());
		if (text != null) {
			dougaText.setText(text);
		}

	}

	private void createDougaActionButtons(final Composite composite) {
		Button newButton = new Button(composite, SWT.NONE);
		newButton.setImage(AbstractUIPlugin.imageDescriptorFromPlugin(
				"text_movie", "icons/text_new.gif").createImage());
		newButton.setToolTipText(Messages.getString("textdouga.tooltip_new"));
		newButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			public void widgetSelected(final SelectionEvent e) {
				textDougaApplication.newFile();
			}
		});

		Button openButton = new Button(composite, SWT.NONE);
		openButton.setImage(AbstractUIPlugin.imageDescriptorFromPlugin(
				"text_movie", "icons/opendir.gif").createImage());
		openButton.setToolTipText(Messages.getString("textdouga.tooltip_open"));
		openButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			public void widgetSelected(final SelectionEvent e) {
				textDougaApplication.openFile();
			}
		});

		Button pasteButton = new Button(composite, SWT.NONE);
		pasteButton.setImage(AbstractUIPlugin.imageDescriptorFromPlugin(
				"text_movie", "icons/text_paste.gif").createImage());
		pasteButton
				.setToolTipText(Messages.getString("textdouga.tooltip_paste"));
		pasteButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			public void widgetSelected(final SelectionEvent e) {
				pasteClipboard();
			}
		});

		saveButton = new Button(composite, SWT.NONE);
		saveButton.setImage(AbstractUIPlugin.imageDescriptorFromPlugin(
				"text_movie", "icons/text_save.gif").createImage());
		saveButton.setToolTipText(Messages.getString("textdouga.tooltip_save"));
		saveButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			public void widgetSelected(final SelectionEvent e) {
				boolean result = textDougaApplication.saveFile();
				log.info(result);
			}
		});
		// Stays disabled until an edit, paste or drop sets the dirty flag through
		// saveStatusChanged.
		saveButton.setEnabled(false);

		Button saveasButton = new Button(composite, SWT.NONE);
		saveasButton.setImage(AbstractUIPlugin.imageDescriptorFromPlugin(
				"text_movie", "icons/text_saveas.gif").createImage());
		saveasButton.setToolTipText(Messages
				.getString("textdouga.tooltip_saveas"));
		saveasButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			public void widgetSelected(final SelectionEvent e) {
				boolean result = textDougaApplication.saveAsFile();
				log.info(result);
			}
		});
	}

	/**
	 * Carries out one render run. It holds references to the active parser, audio stream and
	 * ffmpeg runner so that cancelExecuting can stop whichever stage is running.
	 */
	public class TextDougaExecute extends ExecutingControler {
		private SimpleCommandExecuter simpleExecuter;
		private SimpleParser parser;
		private BufferedOutputStream bout;
		private File exportDir;
		/**
		 * afterExecute clears the sequence folder only when this is true; it starts as false.
		 */
		private boolean deleteSequences = false;

		public TextDougaExecute() {
		}

		@Override
		public void afterExecute() {
			// Drops the per-run references so that a later cancel does not act on objects from a
			// finished run.
			simpleExecuter = null;
			parser = null;
			bout = null;
			log.info("delete workdir" + exportDir);
			if(deleteSequences){
				clearExportDir();
			}
		}

		@Override
		public void beforeExecute() {
			outputPath = outputFileChooser.getAbsoluteFilePath();
			dText = dougaText.getText();

			iFile = textDougaApplication.getFile();
			log.info(iFile);
			log.info(dText);
		}

		/**
		 * A run needs both a non-empty output path and a non-empty script.
		 */
		public boolean canExecute() {
			if (outputFileChooser.getAbsoluteFilePath().equals("")
					|| dougaText.getText().length() <= 0) {
				return false;
			}
			return true;
		}

		@Override
		public void cancelExecuting() {
			// Sets the static DougaSystem flag and the parser's own flag. Closing bout makes a
			// pending audio write fail with an IOException, which inExecute treats as a cancel,
			// and destroying the process ends ffmpeg.
			DougaSystem.cancelling = true;
			if (parser != null)
				parser.setCancelling(true);
			if (bout != null) {
				try {
					bout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (simpleExecuter != null) {
				Process process = simpleExecuter.getProcess();
				if (process != null) {
					process.destroy();
				}
			}
		}

		/**
		 * Deletes only the .jpg and .pcm files in the sequence folder; other files and subfolders
		 * stay. list() returns null when the folder does not exist.
		 */
		public void clearExportDir(){
			if(exportDir != null){
				String[] names = exportDir.list();
				if(names != null){
					for (int i = 0; i < names.length; i++) {
						if(names[i].endsWith(".jpg") || names[i].endsWith(".pcm")){
							new File(exportDir,names[i]).delete();
						}
					}
				}
			}
		}

		@Override
		public void inExecute() {
			DougaSystem.setDougaLogger(dougaLogger);
			// This may return a different binary than getFFmpeg. When it does, the codecs are
			// checked: an unsupported video codec aborts the run, while an unsupported audio codec
			// only warns.
			String ffmpegPath = FFMpegUI.getFFmpegOrPureFFMpeg();
			if (ffmpegPath == null) {
				dougaLogger.error(Messages.getString("log.no_ffmpeg"));
				dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
				return;
			}
			String trueFFMpegPath = FFMpegUI.getFFmpeg();
			String videoCodec = Activator.getDefault().getPreferenceStore()
					.getString("textdouga.avisetting.video");
			String audioCodec = Activator.getDefault().getPreferenceStore()
					.getString("textdouga.avisetting.audio");
			log.info(videoCodec);
			log.info(audioCodec);
			if (!ffmpegPath.equals(trueFFMpegPath)) {
				boolean error = false;
				if (!FFMpegUI.isPureFFMpegSupportedVideoCodec(videoCodec)) {
					dougaLogger.warn(Messages.getString("log.not_supported_video"));
					error = true;
				}
				if (!FFMpegUI.isPureFFMpegSupportedAudioCodec(audioCodec)) {
					dougaLogger.warn(Messages.getString("log.not_supported_audio"));
				}
				if (error) {
					DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
					return;
				}
			}
			String fpsv = Activator.getDefault().getPreferenceStore().getString(
					"textdouga.video_fps");
			// Defaults to 30 fps when the preference is empty; a non-numeric value makes
			// parseDouble throw NumberFormatException.
			double fps = 30.0;
			if (!fpsv.equals("")) {
				fps = Double.parseDouble(fpsv);
			}
			String size = Activator.getDefault().getPreferenceStore().getString(
					"textdouga.video_size");
			// Index 0 is the width and index 1 the height, as applied to the preferences below.
			int[] widthHeight = FFMpegUtils.sizeToWidthHeight(size);
			String youtubeDLPath = PlatformUI.getPreferenceStore().getString(
					"youtubedl.path_youtubedl.exe");
			String youtubeDLPyPath = PlatformUI.getPreferenceStore().getString(
					"youtubedl.path_youtubedl.py");
			String pythonPath = PlatformUI.getPreferenceStore().getString(
					"youtubedl.path_python");
			// Warns when neither the executable path nor both the script and python paths are set,
			// then continues anyway.
			if (youtubeDLPath.equals("")
					&& (youtubeDLPyPath.equals("") || pythonPath.equals(""))) {
				dougaLogger.warn(Messages.getString("log.no_youtubedl"));
			}
			String dir = System.getProperty("user.dir") + "\\" + WORKING_DIR;
			File downloaded = new File(dir, DOWNLOADED_DIR);
			exportDir = new File(dir, SEQUENCE_DIR);
			// Creates the sequence folder and empties it of earlier frames and audio before
			// anything new is written.
			exportDir.mkdirs();
			clearExportDir();

			File pcm = new File(exportDir, "audio.pcm");
			File wav = new File(exportDir, "audio.wav");

			File outputFile = new File(outputPath);
			// The temporary output sits in the same folder under a seconds prefix. For example,
			// with seconds 1234 the name output.avi becomes 1234_output.avi, which the final
			// renameTo moves onto the real name.
			long seconds = System.currentTimeMillis() / 1000;
			File tmpOutput = new File(outputFile.getParent(), seconds + "_"
					+ outputFile.getName());
			log.info(outputFile);
			// Deletes the old output first; if it still exists afterward, the run stops before any
			// work.
			outputFile.delete();
			if (outputFile.exists()) {
				dougaLogger.error("Delete faild:" + outputPath);
				return;
			}
			FileOutputStream fout;
			try {
				// Creating the empty temporary file confirms that the output folder is writable
				// before rendering starts.
				FileUtils.touch(tmpOutput);
			} catch (IOException e1) {
				dougaLogger.error("write faild:" + outputPath);
				e1.printStackTrace();
				return;
			}
			String fpath = "";
			parser = new SimpleParser(ffmpegPath, downloaded, null,
					youtubeDLPath);
			File inputDir = new File(System.getProperty("user.dir"));
			// The script's folder is passed as the parse base directory when the script has a
			// file; otherwise user.dir is used.
			if (iFile != null) {
				inputDir = iFile.getParentFile();
				fpath = iFile.getAbsolutePath();
			}
			try {
				DougaSystem.setDougaLogger(dougaLogger);
				dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.start_text_douga")+" " + fpath);
				DougaSystem system = parser.parseTextDouga(dText, inputDir);
				// A script that yields no video data stops the run with an error.
				if (system.getVideoSytem().getVideoDatas().length == 0) {
					dougaLogger.error(jp.quadevex.akjrcp.text_douga.Messages.getString("log.novideo"));
					DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
					return;
				}
				// The fps and size preferences override whatever the parse produced.
				system.getVideoSytem().getDougaPreference().setFps(fps);
				system.getVideoSytem().getDougaPreference().setWidth(
						widthHeight[0]);
				system.getVideoSytem().getDougaPreference().setHeight(
						widthHeight[1]);
				// A cancel is checked between each stage so that no later stage starts once
				// cancelling is set.
				if (isCanceling() == true) {
					DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages
							.getString("log.cancelled"));
					return;
				}
				dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.create_video_sequence"));
				// The VideoOutInfo array from writing the frames is what writeItemAndEffect needs
				// to overlay items and effects.
				VideoOutInfo[] infos = system.getVideoSytem().writeDatas(
						exportDir);
				if (isCanceling() == true) {
					DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages
							.getString("log.cancelled"));
					return;
				}
				dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.insert_item_and_effect"));
				system.getVideoSytem().writeItemAndEffect(exportDir, infos);
				if (isCanceling() == true) {
					DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages
							.getString("log.cancelled"));
					return;
				}
				dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.create_audio_sequence"));
				// Stored in the bout field so that cancelExecuting can close it during the audio
				// write.
				fout = new FileOutputStream(pcm);
				bout = new BufferedOutputStream(fout);
				system.getAudioSystem().writeDatas(bout);
				if (isCanceling() == true) {
					DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages
							.getString("log.cancelled"));
					return;
				}
			} catch (IOException e) {
				dougaLogger.error(e.getMessage());
				e.printStackTrace();
				if (isCanceling() == false) {
					return;
				}
			}
			if (isCanceling() == true) {
				DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages
						.getString("log.cancelled"));
				return;
			}
			dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.muxing_videos"));
			IPreferenceStore store = Activator.getDefault()
					.getPreferenceStore();
			// Bitrates take a k suffix, so a stored "1200" becomes "1200k"; the sample rate and
			// channel count are passed as stored.
			String[] options = new String[] {
					"-b",
					store.getString("textdouga.video_bitrate") + "k",
					"-ab",
					store.getString("textdouga.audio_bitrate") + "k",
					"-ar",
					store.getString("textdouga.audio_samplerate"),
					"-ac",
					store.getString("textdouga.audio_channel"),
			};
			// Reads the .jpg sequence from the sequence folder at the chosen fps, with the PCM
			// file as audio and the chosen codecs and options, and writes to the temporary file.
			String[] ffcommand = FFMpegCommandUtil.makeJpegInputCommand(
					ffmpegPath, exportDir.getAbsolutePath(), "", 5,
					".jpg", fps + "", pcm.getAbsolutePath(),
					videoCodec, audioCodec, options, tmpOutput
							.getAbsolutePath());
			// Prints the quoted command line to stdout for diagnosis.
			for (int i = 0; i < ffcommand.length; i++) {
				System.out.print("\"" + ffcommand[i] + "\"" + " ");
			}
			PrintWriterPrinter printer = new PrintWriterPrinter(System.out);
			simpleExecuter = new SimpleCommandExecuter(ffcommand);
			simpleExecuter.setPrinter(printer);
			simpleExecuter.execute();
			// If the ffmpeg process was destroyed by a cancel, the temporary file is not renamed.
			if (isCanceling() == true) {
				DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages
						.getString("log.cancelled"));
				return;
			}
			dougaLogger
					.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.finished") + "\r\n");
			// The output name is replaced only after a successful run; if the rename fails, the
			// temporary file stays in place and an error is logged.
			boolean renamed = tmpOutput.renameTo(outputFile);
			if (renamed == false) {
				dougaLogger.error(jp.quadevex.akjrcp.text_douga.Messages.getString("log.rename_faild")
						+ ":" + tmpOutput);
				return;
			}
		}
	}

	public void setFocus() {
	}

	private void insertFilePathLine(final File file) {
		// Inserts the absolute path and CRLF at the caret, giving one line per dropped file.
		dougaText.insert(file.getAbsolutePath() + "\r\n");
	}
}
