/*
 * Lets the user edit a text video script and render it with FFmpeg into one of three outputs: an
 * AVI file, separate video and audio files, or a JPEG folder plus an audio file.
 * TextDougaApplication handles new, open and save for the script. TextDougaExecute runs the
 * export: beforeExecute copies widget values into fields, inExecute parses the script, renders
 * frames and PCM through one of three convert methods, encodes or muxes the result, and moves
 * timestamped temporary files onto their final names. DougaLoggerImp echoes progress into the log
 * pane through the display thread. The radio buttons reach the run only through exportType and the
 * defaultProcess flags.
 */
package jp.quadevex.akjrcp.text_douga.rcp;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quadevex.akjrcp.ffmpeg.FFMpegCommandUtil;
import jp.quadevex.akjrcp.ffmpeg.FFMpegJpegPipeWriter;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.ffmpeg.ProcessListener;
import com.galtazo.lib.standards.process.SimpleCommandExecuter;
import jp.quadevex.akjrcp.text_douga.DougaLogger;
import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.DougaSystem;
import jp.quadevex.akjrcp.text_douga.VideoOutInfo;
import jp.quadevex.akjrcp.text_douga.parser.ParserUtils;
import jp.quadevex.akjrcp.text_douga.parser.SimpleParser;
import jp.quadevex.akjrcp.text_douga.video.DirectoryVideoWriter;
import jp.quadevex.akjrcp.text_douga.video.PipedVideoWriter;
import jp.quadevex.akjrcp.ui.FileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer.FileStatusChangeEvent;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer.FileStatusChangeListener;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.ui.RCPFileApplication;
import com.galtazo.lib.swt.util.ClipboardUtil;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Holds both the widgets and the run state. The inner classes read the widget fields directly, so
 * they can only work after createPartControl has created those widgets.
 */
public class TextDougaView extends ViewPart {

	/**
	 * Shared commons-logging log. DougaLoggerImp also writes every message here before echoing it
	 * to the log pane.
	 */
	public static Log log = LogFactory.getLog( TextDougaView.class );

	/**
	 * The view id is the fully qualified class name.
	 */
	public static final String ID = TextDougaView.class.getName();
	
	private TextDougaExecute textDougaExecute;

	private TextDougaApplication textDougaApplication;

	/**
	 * Frames and PCM are rendered into user.dir/temporary/sequence, and clearExportDir empties
	 * that folder of .jpg and .pcm files.
	 */
	public static final String SEQUENCE_DIR = "sequence";
	
	public static final String WORKING_DIR = "temporary";
	
	/**
	 * user.dir/temporary/downloaded is handed to the SimpleParser constructor as its downloaded
	 * folder.
	 */
	public static final String DOWNLOADED_DIR = "downloaded";

	/**
	 * Installed into DougaSystem at the start of each run, so the parser and the writers report
	 * through the log pane.
	 */
	private DougaLogger dougaLogger = new DougaLoggerImp();
	
	/**
	 * Effective flags for one run. inExecute copies them from the defaults and clears each one
	 * whose data list in the parsed script is empty.
	 */
	private boolean processVideo = true;
	
	private boolean processAudio = true;
	
	/**
	 * These codes also match the radio order used by setExportType: 0 AVI, 1 video plus audio, 2
	 * images plus audio.
	 */
	private static final int AVI = 0;
	private static final int VIDEO_AUDIO = 1;
	private static final int IMAGE_AUDIO = 2;
	
	/**
	 * Starts at 0, which is AVI, matching the AVI radio selected at startup. setSelection fires no
	 * listener, so only this default keeps the two in step.
	 */
	private int exportType;
	
	/**
	 * Set by the mux, video-only and audio-only radios. Mux sets both to true, and each
	 * single-stream radio sets the other one to false.
	 */
	private boolean defaultProcessAudio = true;
	
	private boolean defaultProcessVideo = true;
	
	/**
	 * Snapshots taken in beforeExecute, so inExecute works from these copies and never reads the
	 * widgets.
	 */
	private String outputPath;

	private String dText;

	private File iFile;
	
	/**
	 * Each level writes to the commons-logging log and then appends a localized prefix, the
	 * message and CRLF to the log pane. syncExec makes the calling thread wait until the pane is
	 * updated.
	 */
	public class DougaLoggerImp implements DougaLogger
	{
		public void info(String logText)
		{
			log.info(logText);
			PlatformUI.getWorkbench().getDisplay().syncExec(
					new AddText(jp.quadevex.akjrcp.text_douga.Messages.getString("log.info")+logText+"\r\n")
				);
		}
		
		public void trace(String logText)
		{
			log.trace(logText);
			PlatformUI.getWorkbench().getDisplay().syncExec(
					new AddText(jp.quadevex.akjrcp.text_douga.Messages.getString("log.trace")+logText+"\r\n")
				);
		}		
		
		public void warn(String logText)
		{
			log.warn(logText);
			PlatformUI.getWorkbench().getDisplay().syncExec(
					new AddText(jp.quadevex.akjrcp.text_douga.Messages.getString("log.warn")+logText+"\r\n")
				);
		}

		public void error(String logText)
		{
			log.error(logText);
			PlatformUI.getWorkbench().getDisplay().syncExec(
					new AddText(jp.quadevex.akjrcp.text_douga.Messages.getString("log.error")+logText+"\r\n")
				);
		}
	}

	private FileDirChoicer outputFileChooser;
	
	private Text dougaText;
	
	private Text logText;
	
	private Button saveButton;
	
	private Text fileNameText;
	
	private Text baseName;
	
	private Button imageAudioRadio;
	private Button videoAudioRadio;
	private Button aviRadio;
	private Button muxRadio;
	private Button videoRadio;
	private Button audioRadio;

	private Button playButton;
	
	/**
	 * Used only as a Runnable handed to syncExec, so run executes on the display thread.
	 */
	public class AddText extends Thread
	{
		private String text;
		
		public AddText(String text)
		{
			this.text = text;
		}
		
		@Override
		public void run()
		{			
			// Rewrites the whole log and selects the appended tail, which scrolls the pane to it.
			// For example, with 10 existing characters and "ok\r\n" appended, the selection is 10
			// to 14.
			String t = logText.getText();
			logText.setText(t+text);
			int last = t.length();
			logText
				.setSelection(last, logText.getText().length());			
		}
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		// 現在の設定を読む
		Akj_betasPlugin.getDefault().getPreferenceStore().getString("init");

		// Created before any widget because the listeners and createDougaExportButtons register
		// controls with this executer.
		textDougaExecute = new TextDougaExecute();
		
		textDougaApplication = new TextDougaApplication();
		// The open dialog uses one combined pattern entry, while the save dialog lists each
		// extension separately.
		textDougaApplication.setOpenFilterExtensions(new String[]{"*.txt;*.txtd"});
		textDougaApplication.setSaveFilterExtensions(new String[]{"*.txt","*.txtd"});
		
		// Two columns give three rows: action buttons beside the "Log" label, the script area
		// beside the log pane, and an export panel spanning both columns.
		parent.setLayout(new GridLayout(2, false));
		
		Composite dougaPanel = new Composite(parent, SWT.NONE);
		dougaPanel.setLayout(new GridLayout(6, false));
		
		createDougaActionButtons(dougaPanel);

		//ログ見出し
		Composite logPanel = new Composite(parent, SWT.NONE);
		logPanel.setLayout(new FillLayout());

		Label label = new Label(logPanel, SWT.NULL);
		label.setText("Log");
		
		//テキスト部分
		Composite dougaTextMix = new Composite(parent, SWT.NONE);
		dougaTextMix.setLayoutData(new GridData(GridData.FILL_BOTH));
		dougaTextMix.setLayout(new GridLayout());
		
		fileNameText = new Text(dougaTextMix, SWT.BORDER|SWT.READ_ONLY);
		fileNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		dougaText = new Text(dougaTextMix, SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL);

		dougaText.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Fires for programmatic setText as well as for typing. For that reason execNew and
		// execOpen clear the need-save flag only after setting the text.
		dougaText.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e)
			{
				textDougaApplication.setNeedSave(true);
				textDougaExecute.updateControlSwitch();
			}
		});
		// The first pass opens the first dropped .txt or .txtd file, matched case-insensitively,
		// and ignores everything else.
		new DropFileMonitor(dougaText, new DropFileListener(){
			public void dropFile(String[] files) {
				File file = null;
				for ( int i = 0 ; i < files.length ; i++ )
				{
					File tmp = new File(files[i]);
					
					if ( tmp.isFile() &&
							( tmp.getName().toLowerCase().endsWith(".txt") || tmp.getName().toLowerCase().endsWith(".txtd") ) )
					{
						file = tmp;
						break;
					}
				}
				// No script was dropped, so each entry is checked and its path may be inserted as
				// a script line at the caret.
				if ( file == null )
				{
					for ( int i = 0 ; i < files.length ; i++ )
					{
						File tmp = new File(files[i]);
						if ( tmp.isFile() )
						{
							int type = ParserUtils.getFileType(tmp.getName());
							
							// Only files whose ParserUtils type is one of these four codes get
							// inserted.
							if ( ( type == 2 ) ||
									( type == 5 ) ||
									( type == 1 ) ||
									( type == 6 ) )
							{
								insertFilePathLine(tmp);
							}
						} else {
							// Entries that are not plain files, such as directories or missing
							// paths, are inserted without a type check.
							insertFilePathLine(tmp);
						}
					}
					return;
				}
				// Reached only when the first pass found a script, so the other dropped entries
				// are not inserted.
				textDougaApplication.openFile(file);
			}

		});
		
		//ログ
		logText = new Text(parent,SWT.BORDER|SWT.V_SCROLL|SWT.WRAP|SWT.MULTI);

		GridData gdata = new GridData(GridData.FILL_VERTICAL);
		// The log pane keeps a fixed 200-pixel width and fills the height, while the script area
		// takes the remaining space.
		gdata.widthHint = 200;
		logText.setLayoutData(gdata);
		
		//出力関係
		Composite exportPanel = new Composite(parent, SWT.NONE);
		GridData g2 = new GridData(GridData.FILL_HORIZONTAL);
		// Spans both columns of the parent grid.
		g2.horizontalSpan = 2;
		exportPanel.setLayoutData(g2);
		
		exportPanel.setLayout(new GridLayout(1, false));
		
		createDougaExportButtons(textDougaExecute, exportPanel);

		// Sets the first enabled state after all the controls exist. At that point the script is
		// empty.
		textDougaExecute.updateControlSwitch();
		
		try
		{
			String dir = System.getProperty("user.dir");
			//1GB
			long check = 1024L*1024L;
			// freeSpaceKb reports kilobytes, so the check of 1024 × 1024 = 1,048,576 KB warns when
			// less than that is free in user.dir, where the temporary folders live.
			long kbyte = FileSystemUtils.freeSpaceKb(dir);
	
			if ( kbyte < check )
			{
				dougaLogger.warn(Messages.getString("log.more_freespace"));
			}
		}catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Builds three rows: the run button with the stream radios, the base name with the output
	 * folder and its buttons, and the three export-type radios.
	 */
	private void createDougaExportButtons(TextDougaExecute executer, Composite composite)
	{
		//グループ1
		Composite muxRow = new Composite(composite, SWT.NONE);
		muxRow.setLayout(new GridLayout(4, false));
		
		ExecutingControlButton exec = new ExecutingControlButton(
				muxRow,SWT.NONE,
				executer,
				Messages.getString("textdouga.exec"),
				Messages.getString("textdouga.cancel"));
		GridData execData = new GridData();
		execData.widthHint = 150;
		exec.setLayoutData(execData);
		
		// Mux asks for both streams and re-enables the type radios that audio-only disables.
		muxRadio = new Button(muxRow, SWT.RADIO);
		muxRadio.setText(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.mux"));
		muxRadio.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				defaultProcessAudio = true;
				defaultProcessVideo = true;
				aviRadio.setEnabled(true);
				imageAudioRadio.setEnabled(true);
				videoAudioRadio.setEnabled(true);
			}
		});
		muxRadio.setSelection(true);

		videoRadio = new Button(muxRow, SWT.RADIO);
		videoRadio.setText(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.video_only"));
		videoRadio.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				defaultProcessAudio = false;
				defaultProcessVideo = true;
				aviRadio.setEnabled(true);
				imageAudioRadio.setEnabled(true);
				videoAudioRadio.setEnabled(true);
			}
		});

		audioRadio = new Button(muxRow, SWT.RADIO);
		audioRadio.setText(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.audio_only"));
		audioRadio.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				// Disabling the type radios does not change exportType. With processVideo false
				// every export type ends in the branch that encodes only the PCM into the audio
				// file.
				defaultProcessAudio = true;
				defaultProcessVideo = false;
				aviRadio.setEnabled(false);
				imageAudioRadio.setEnabled(false);
				videoAudioRadio.setEnabled(false);
			}
		});
		
		//グループ2
		Composite exportRow = new Composite(composite, SWT.NONE);
		exportRow.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		exportRow.setLayout(new GridLayout(4, false));
		
		//名前	
		Group textGroup = new Group(exportRow,SWT.NONE);

		GridData textData = new GridData(GridData.FILL_VERTICAL);
		textData.widthHint = 100;
		textGroup.setLayoutData(textData);

		textGroup.setText(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.baseName"));
		textGroup.setToolTipText(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.baseName_tooltip"));
		textGroup.setLayout(new FillLayout());
		
		baseName = new Text(textGroup, SWT.NONE);
		baseName.setToolTipText(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.baseName_tooltip"));
		// Default base name. It is replaced by the script's file name without its extension on
		// open or save.
		baseName.setText( Messages.getString("textdouga.default_export_video"));
		// The play button's target file depends on the base name, so every edit rechecks whether
		// that AVI exists.
		baseName.addModifyListener(new ModifyListener(){
			
			public void modifyText(ModifyEvent e)
			{
				updatePlayButton();
			}
		});
		
		outputFileChooser = new FileDirChoicer(exportRow,SWT.BORDER,1,Messages.getString("textdouga.outputfile"));
		GridData fdata = new GridData(GridData.FILL_HORIZONTAL);
		outputFileChooser.setLayoutData(fdata);
		// The output folder starts as the process's current directory.
		outputFileChooser.setFilePath(System.getProperty("user.dir"));
		outputFileChooser.addFileListChangeListener(new FileSelected());

		
		textDougaExecute.addControl(outputFileChooser);
		
		
		Button openDir = new Button(exportRow,SWT.NONE);
		openDir.setImage(AbstractUIPlugin.
				imageDescriptorFromPlugin(Akj_betasPlugin.PLUGIN_ID, "icons/showin.gif").createImage());
		openDir.setToolTipText(Messages.getString("textdouga.tooltip_opendir"));

		openDir.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent event) {
				// Does nothing until an output folder has been chosen. Otherwise the folder is
				// opened with the operating system's associated program.
				if(outputFileChooser.getFile() == null) return;
				
				Program.launch(outputFileChooser.getFile().getAbsolutePath());
			}
		});
		
		playButton = new Button(exportRow,SWT.NONE);
		playButton.setImage(AbstractUIPlugin.
				imageDescriptorFromPlugin(Akj_betasPlugin.PLUGIN_ID, "icons/play.gif").createImage());
		playButton.setToolTipText(Messages.getString("textdouga.tooltip_play"));

		playButton.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent event)
			{
				// Rechecks at click time: the folder must still exist and <folder>/<baseName>.avi
				// must exist, for example out/movie.avi for the base name movie.
				if ( ( outputFileChooser.getFile() == null ) || ( ! outputFileChooser.getFile().exists() ) )
				{
					//inactive
				}else{				
					String aviPath = 
						outputFileChooser.getAbsoluteFilePath()+File.separator+
						baseName.getText()+".avi";
					if ( ! new File(aviPath).exists() )
					{
						return;
					}
	
					Program.launch(aviPath);
				}
			}
			
		});
		textDougaExecute.addControl(playButton);
		
		//グループ3 type
		Composite typeRow = new Composite(composite, SWT.NONE);
		typeRow.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Three columns of equal width, one per export type.
		typeRow.setLayout(new GridLayout(3, true));
		
		aviRadio = new Button(typeRow, SWT.RADIO);
		aviRadio.setText(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.export_avi"));
		aviRadio.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				exportType = AVI;
			}
		});

		videoAudioRadio = new Button(typeRow, SWT.RADIO);
		videoAudioRadio.setText(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.export_video_audio"));
		videoAudioRadio.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				exportType = VIDEO_AUDIO;
			}
		});
		
		imageAudioRadio = new Button(typeRow, SWT.RADIO);
		imageAudioRadio.setText(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.export_image_audio"));
		imageAudioRadio.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				exportType = IMAGE_AUDIO;
			}
		});
		
		// Fires no listener, so exportType relies on its field default of AVI.
		aviRadio.setSelection(true);
		// Disables play at startup unless a matching AVI already exists in user.dir.
		updatePlayButton();
	}
	
	/** 0 mux, 1 video only, 2 audio only */
	public void setExportMode(int mode)
	{
		// Mode 0 is mux, 1 is video only and 2 is audio only. The matching radio's listener
		// updates the default process flags.
		selectRadio(new Button[]{muxRadio, videoRadio, audioRadio}, mode);
	}

	/** 0 AVI, 1 video+audio, 2 images+audio */
	public void setExportType(int type)
	{
		// Passes through the type radio's listener, so exportType changes as if the user had
		// clicked.
		selectRadio(new Button[]{aviRadio, videoAudioRadio, imageAudioRadio}, type);
	}

	/**
	 * index must lie within radios. Every other button is deselected, so exactly one stays
	 * selected.
	 */
	private void selectRadio(Button[] radios, int index)
	{
		for ( int i = 0 ; i < radios.length ; i++ )
		{
			radios[i].setSelection(i == index);
		}
		// setSelection does not fire Selection events, so the listener is called explicitly. For
		// example, setExportType(2) selects imageAudioRadio and sets exportType to IMAGE_AUDIO.
		radios[index].notifyListeners(SWT.Selection, new Event());
	}

	public void setText(String text)
	{
		// Goes through the modify listener, so the script is marked as needing a save.
		dougaText.setText(text);
	}

	/** the script text keeps no undo history */
	public void updateUndoRedo()
	{
	}

	private void pasteClipboard()
	{
		// Replaces the whole script with the clipboard text. If the clipboard holds no text
		// (null), the script stays unchanged.
		String text = ClipboardUtil.getCurrentText(PlatformUI.getWorkbench().getDisplay());
		if ( text != null )
		{
			dougaText.setText(text);
		}		
	}
	
	/**
	 * Six icon buttons in the six-column action row: new, open, paste, save, save as, plus no
	 * sixth button here.
	 */
	private void createDougaActionButtons(Composite composite)
	{
		//Text新規
		Button newButton = new Button(composite, SWT.NONE);
		newButton.setImage(AbstractUIPlugin.
				imageDescriptorFromPlugin(Akj_betasPlugin.PLUGIN_ID, "icons/text_new.gif").createImage());
		newButton.setToolTipText(Messages.getString("textdouga.tooltip_new"));
		newButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e){
				textDougaApplication.newFile();
			}
		});
		
		//Text Load
		Button openButton = new Button(composite, SWT.NONE);
		openButton.setImage(AbstractUIPlugin.
				imageDescriptorFromPlugin(Akj_betasPlugin.PLUGIN_ID, "icons/opendir.gif").createImage());
		openButton.setToolTipText(Messages.getString("textdouga.tooltip_open"));
		openButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e){
				textDougaApplication.openFile();
			}
		});
		
		//Text paste
		Button pasteButton = new Button(composite, SWT.NONE);
		pasteButton.setImage(AbstractUIPlugin.
				imageDescriptorFromPlugin(Akj_betasPlugin.PLUGIN_ID, "icons/text_paste.gif").createImage());
		pasteButton.setToolTipText(Messages.getString("textdouga.tooltip_paste"));
		pasteButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e){
				pasteClipboard();
			}
		});

		//Text Save
		saveButton = new Button(composite, SWT.NONE);
		saveButton.setImage(AbstractUIPlugin.
				imageDescriptorFromPlugin(Akj_betasPlugin.PLUGIN_ID, "icons/text_save.gif").createImage());

		saveButton.setToolTipText(Messages.getString("textdouga.tooltip_save"));
		saveButton.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				// The save outcome is only logged. The save button's enabled state follows
				// saveStatusChanged instead.
				boolean result = textDougaApplication.saveFile();
				log.info(result);
			}
			
		});
		// Starts disabled. saveStatusChanged enables it once the script needs saving.
		saveButton.setEnabled(false);

		//Text Save as
		Button saveasButton = new Button(composite, SWT.NONE);
		saveasButton.setImage(AbstractUIPlugin.
				imageDescriptorFromPlugin(Akj_betasPlugin.PLUGIN_ID, "icons/text_saveas.gif").createImage());
		saveasButton.setToolTipText(Messages.getString("textdouga.tooltip_saveas"));
		saveasButton.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				boolean result = textDougaApplication.saveAsFile();
				log.info(result);
			}
			
		});
	
	
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
	}

	/**
	 * Keeps the parser, the PCM stream and the command executer in fields while they are in use,
	 * so cancelExecuting can stop whichever one is active.
	 */
	public class TextDougaExecute extends ExecutingControler
	{
		private SimpleCommandExecuter simpleExecuter;
		private SimpleParser parser;
		private BufferedOutputStream bout;
		private File workingDir;
		/**
		 * Set to true here, and nothing in this class changes it, so afterExecute clears the
		 * sequence folder after each run.
		 */
		private boolean deleteSequences = true;
		private String baseFileName;
	
		/**
		 * Drops the helpers so that a later cancel finds nothing to stop, then clears the rendered
		 * frames and PCM and refreshes play, since a new AVI may now exist.
		 */
		public void afterExecute()
		{
			simpleExecuter = null;
			parser = null;
			bout = null;
			
			log.info(new StringBuilder("delete workdir").append(workingDir).toString());
			if ( deleteSequences )
			{
				clearExportDir();
			}
			
			updatePlayButton();
		}

		/**
		 * Copies the base name, output folder, script text and script file into fields, so that
		 * inExecute and the convert methods never read the widgets.
		 */
		public void beforeExecute()
		{
			log.info("beforeExecute");
			baseFileName = baseName.getText();
			outputPath = outputFileChooser.getAbsoluteFilePath();

			dText = dougaText.getText();
			iFile = textDougaApplication.getFile();
			
			log.info(iFile);
			log.info(dText);			
		}

		/**
		 * A run needs both a non-empty output folder path and a non-empty script.
		 */
		public boolean canExecute()
		{
			if ( ( outputFileChooser.getAbsoluteFilePath().equals("") ) ||
					( dougaText.getText().length() <= 0 ) )
			{
				return false;
			}
			return true;
		}		
		
		/**
		 * Stops every stage that may be active: it sets the global cancel flag, tells the parser
		 * to stop, closes the PCM stream written by convertQualityBased, and destroys any running
		 * FFmpeg process.
		 */
		public void cancelExecuting()
		{
			DougaSystem.cancelling = true;
			if ( parser != null )
			{
				parser.setCancelling(true);
			}
			if ( bout != null )
			{
				try {
					bout.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
			if ( simpleExecuter != null )
			{
				Process process = simpleExecuter.getProcess();
				if ( process != null )
				{
					process.destroy();
				}
			}
		}

		/**
		 * Deletes only .jpg and .pcm entries from the sequence folder. video.avi and subfolders
		 * are left in place. A missing folder gives a null list and nothing happens.
		 */
		public void clearExportDir()
		{
			if ( workingDir != null )
			{
				String [] v = workingDir.list();

				if ( v != null )
				{
					for ( int i = 0 ; i < v.length ; i++ )
					{
						if ( v[i].endsWith(".jpg") || v[i].endsWith(".pcm") )
						{
							new File(workingDir,v[i]).delete();
						}
					}
				}
			}			
		}

		/**
		 * Set by the pipe writer's process listener while convertSpeedBased polls them. Both are
		 * reset at the start of each run.
		 */
		boolean encodeStarted;
		boolean encodeFinished;
		
		@Override
		public void inExecute()
		{
			encodeFinished = false;
			encodeStarted = false;
			
			long startTime = System.currentTimeMillis();

			DougaSystem.setDougaLogger(dougaLogger);
			String finalReport = "";
			
			// getFFmpegOrPureFFMpeg may return the fallback binary. When it finds no binary at
			// all, the run ends at once.
			String ffmpegPath = FFMpegUI.getFFmpegOrPureFFMpeg();
			
			if ( ffmpegPath == null )
			{
				dougaLogger.error(Messages.getString("log.no_ffmpeg"));
				dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
				return;
			}
			String trueFFMpegPath = FFMpegUI.getFFmpeg();
			
			//avi setting
			String videoCodec = Akj_betasPlugin.
				getDefault().getPreferenceStore().getString("textdouga.avisetting.video");
			
			String audioCodec = Akj_betasPlugin.
				getDefault().getPreferenceStore().getString("textdouga.avisetting.audio");
			// today's ffmpeg has xvid as libxvid and no msmpeg4v1 encoder
			if ( videoCodec.equals("xvid") ) videoCodec = "libxvid";
			if ( videoCodec.equals("msmpeg4v1") ) videoCodec = "msmpeg4v2";

			log.info(videoCodec);
			log.info(audioCodec);
			
			// When the binary in use is not the one returned by getFFmpeg, the codecs are checked
			// against the fallback's support list. An unsupported video codec ends the run, while
			// an unsupported audio codec only warns.
			if ( ! ffmpegPath.equals(trueFFMpegPath) )
			{
				boolean error = false;
				
				if ( ! FFMpegUI.isPureFFMpegSupportedVideoCodec(videoCodec) )
				{
					dougaLogger.warn(Messages.getString("log.not_supported_video"));
					error = true;
				}
				if ( ! FFMpegUI.isPureFFMpegSupportedAudioCodec(audioCodec) )
				{
					dougaLogger.warn(Messages.getString("log.not_supported_audio"));
				}
				
				if ( error )
				{
					DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
					return;
				}
			}
			
			//fps
			String fpsv =
				Akj_betasPlugin.
					getDefault().getPreferenceStore().getString("textdouga.video_fps");
			// 30 fps is used when the preference is empty or does not parse. The "other" choice
			// sends the lookup to a second key, so "other" plus "29.97" gives 29.97.
			double fps = 30.0;
			
			if ( ! fpsv.equals(""))
			{
				if ( fpsv.equals("textdouga.video_fps.other"))
				{
					fpsv =
						Akj_betasPlugin.
							getDefault().getPreferenceStore().getString("textdouga.video_fps.other");
				}
				
				try
				{
					fps = Double.parseDouble(fpsv);
				}catch(Exception e)
				{
					DougaSystem.dougaLogger.warn(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga_wrong_fps"));
					fps = 30.0;
				}
			}

			// The size preference uses the same "other" redirection as fps.
			String size =
				Akj_betasPlugin.
					getDefault().getPreferenceStore().getString("textdouga.video_size");
			
			if ( size.equals("textdouga.video_size.other"))
			{
				size =
					Akj_betasPlugin.
						getDefault().getPreferenceStore().getString("textdouga.video_size.other");
			}
			

			//video size
			int [] w_h = null;
			// Any parse exception leaves w_h null, which falls back to 320x240 below with a
			// warning.
			try
			{
				w_h = FFMpegUtils.sizeToWidthHeight(size);
			}catch(Exception e){
				//not support
			}

			if ( w_h == null )
			{
				DougaSystem.dougaLogger.warn(jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga_wrong_size"));
				w_h = new int[]	{ 320, 240 };
			}
			
			String youtubeDLPath =
				PlatformUI.getPreferenceStore().getString("youtubedl.path_youtubedl.exe");
			String youtubeDLPyPath =
				PlatformUI.getPreferenceStore().getString("youtubedl.path_youtubedl.py");
			String pythonPath =
				PlatformUI.getPreferenceStore().getString("youtubedl.path_python");
		
			// Only warns, and the run goes on. The warning appears when there is no executable
			// path and either the script path or the interpreter path is missing.
			if ( youtubeDLPath.equals("") && ((youtubeDLPyPath.equals("") ) || pythonPath.equals("")))
			{
				dougaLogger.warn(Messages.getString("log.no_youtubedl"));
			}
			
			// The working area is fixed under the process's current directory, not the output
			// directory.
			String dir = System.getProperty("user.dir")+File.separator+WORKING_DIR;
			File downloaded = new File(dir,DOWNLOADED_DIR);
			
			workingDir = new File(dir,SEQUENCE_DIR);
			// Creates user.dir/temporary/sequence and its parents before anything is rendered into
			// it.
			workingDir.mkdirs();

			//既存ファイル削除
			clearExportDir();
					
			// Both are intermediates in the sequence folder. workingAvi receives the high-speed
			// encoder output.
			File pcm = new File(workingDir,"audio.pcm");
			File workingAvi = new File(workingDir,"video.avi");

			// An empty base name falls back to the localized default name, so the outputs are
			// never named ".avi".
			if ( baseFileName.equals("") )
			{
				baseFileName = Messages.getString("textdouga.default_export_video");
			}

			File outputVideo = new File(outputPath,
					baseFileName+".avi"
					);
			
			// The audio file's extension comes from the codec. An unknown codec ends the run
			// before any rendering.
			String audioExtension = FFMpegUtils.audioCodecToExtension(audioCodec);

			if ( audioExtension == null )
			{
				log.warn("invalid audioCodec:"+audioCodec);
				DougaSystem.dougaLogger.info("invalid audioCodec:"+audioCodec);
				DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
				return;
			}
			
			File outputAudio = new File(outputPath,
					baseFileName+"."+audioExtension
					);
			
			// Epoch seconds make the temporary names. For example, 12345 turns movie.avi into
			// 12345_movie.avi in the output folder, and the audio file follows the same pattern.
			long timestamp = System.currentTimeMillis() / 1000;

			//作成中ファイル
			File tmpVideoOutput = 
				new File(outputVideo.getParent(),timestamp+"_"+outputVideo.getName());
			File tmpAudioOutput = 
				new File(outputVideo.getParent(),timestamp+"_"+outputAudio.getName());

			//各種設定値
			DougaPreference dougaPreference = new DougaPreference();
			dougaPreference.setFps(fps);
			dougaPreference.setWidth(w_h[0]);
			dougaPreference.setHeight(w_h[1]);
			dougaPreference.setFfmpegPath(ffmpegPath);
			
			log.info("wh="+dougaPreference.getWidth()+","+dougaPreference.getHeight());

			String fpath = "";

			// Kept in a field so that cancelExecuting can call setCancelling on it during parsing.
			parser = new SimpleParser(ffmpegPath, downloaded, null,youtubeDLPath);

			// The parser's base folder is the script's folder when a file is attached. Otherwise
			// it is the current directory, and the log then shows an empty path.
			File inputDir = new File(System.getProperty("user.dir"));
			if ( iFile != null )
			{
				inputDir = iFile.getParentFile();
				fpath = iFile.getAbsolutePath();
			}
				
			DougaSystem.setDougaLogger(dougaLogger);
			
			dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.start_text_douga")+" "+fpath);
			
			DougaSystem system = null;

			try{
				// A null system or an IOException ends the run as cancelled, before any output
				// folder is touched.
				system = parser.parseTextDouga(dText,inputDir,dougaPreference);

				if ( system == null )
				{
					log.info("System is null");
					DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
					return;
				}

				// From here on the run uses the fps held by the parsed system, not the preference
				// value.
				fps = system.getVideoSystem().getDougaPreference().getFps();
			} catch (IOException e1) {
				DougaSystem.dougaLogger.warn(e1.getMessage());

				e1.printStackTrace();
				DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
				return;
			}
			
			log.info(
					"parse finished: fps="+fps+",w="+system.getVideoSystem().getDougaPreference().getWidth()+" height="+system.getVideoSystem().getDougaPreference().getHeight() );
			
			// Starts from the user's stream choice, then drops each stream whose data list in the
			// script is empty.
			processVideo = defaultProcessVideo;
			processAudio = defaultProcessAudio;
			
			if ( system.getVideoSystem().getVideoDatas().length == 0 )
			{
				dougaLogger.warn(jp.quadevex.akjrcp.text_douga.Messages.getString("log.novideo"));
				processVideo = false;
			}
			if ( system.getAudioSystem().getAudioDatas().length == 0 )
			{
				dougaLogger.warn(jp.quadevex.akjrcp.text_douga.Messages.getString("log.noaudio"));
				processAudio = false;
			}

			// If both streams are off, for example an audio-only choice on a script with no audio,
			// the run logs that there is nothing to do and returns.
			if ( ! processVideo && ! processAudio )
			{
				DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.nothing_todo"));
				return;
			}
			
			IPreferenceStore store = Akj_betasPlugin.getDefault().getPreferenceStore();			
			
			if ( isCanceling() )
			{
				DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
				return;
			}
			
			ConvertResult convertResult = null;				

			// Image mode writes JPEG frames straight into <output>/<baseName>, so an existing
			// folder of that name is first renamed to an unused name.
			if ( exportType == IMAGE_AUDIO )
			{
				//画像とwav
				File imageExportDir = new File(outputPath,baseFileName);
				
				if ( processVideo )
				{
					File oldDir = new File(outputPath,baseFileName);
					
					if ( oldDir.exists() )
					{
						String newName = FileNameUtils.getNotFoundFileName(oldDir);
						
						boolean r = oldDir.renameTo(new File(newName));
						if ( ! r )
						{
							DougaSystem.dougaLogger.warn(jp.quadevex.akjrcp.text_douga.Messages.getString("log.dir_rename_faild"));
						}
					}
					
					// The run ends if the folder still does not exist after mkdir. A failed rename
					// above only warns.
					imageExportDir.mkdir();
					if ( ! imageExportDir.exists() )
					{
						log.info("can't make dir "+imageExportDir);
						DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
						return;						
					}
					
					finalReport += 
						jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.image_dir")+":"+imageExportDir.getName()+"\r\n";
				}
				
				convertResult = convertImageBased(
						system, ffmpegPath, pcm,
						fps, videoCodec, audioCodec, imageExportDir, store);
				// Any null or unsuccessful result from a convert method is reported as a
				// cancellation.
				if ( convertResult == null )
				{
					DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
					return;						
				}
				if ( ! convertResult.isSuccessed() )
				{
					log.info("image faild");
					DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
					return;						
				}
			}else{
				// High speed pipes frames to a running FFmpeg that writes workingAvi. Quality mode
				// renders every frame to JPEG in the sequence folder first.
				boolean highSpeed = 
					Akj_betasPlugin.
					getDefault().getPreferenceStore().getBoolean("textdouga.use_high_speed");
				
				if ( highSpeed )
				{
					convertResult = convertSpeedBased(
							system, ffmpegPath, pcm,
							fps, videoCodec, audioCodec, workingAvi, store);

					if ( convertResult == null )
					{
						DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
						return;						
					}
					
					if ( ! convertResult.isSuccessed() )
					{
						log.info("high speed faild");
						DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
						return;						
					}
				}else{
					convertResult = convertQualityBased(
							system, ffmpegPath, pcm,
							fps, videoCodec, audioCodec, tmpVideoOutput);
				
					if ( convertResult == null )
					{
						DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
						return;						
					}
					if ( ! convertResult.isSuccessed() )
					{
						log.info("quality faild");
						DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
						return;						
					}
				}
			}

			log.info("convertResult:video="+convertResult.getVideoPath());
			log.info("convertResult:audio="+convertResult.getAudioPath());

			// A missing video path with an audio path only happens when processVideo is off. In
			// that case only the PCM is encoded, straight into the temporary audio file.
			if ( ( convertResult.getVideoPath() == null ) &&
					( convertResult.getAudioPath() != null ) )
			{
				//image-audio
				if ( convertResult.getAudioPath() != null )
				{
					encodeAudio(ffmpegPath, convertResult.getAudioPath(),
							audioCodec, store, tmpAudioOutput);
				}
			}else
			{
				String [] ffcommand = null;
			
				if ( exportType == AVI )
				{
					// mux pcm and video
					File file = new File(convertResult.getVideoPath());
					

					// A plain file means the high-speed path produced an encoded AVI. A folder
					// means the quality path left JPEG frames to encode.
					if ( file.isFile() )
					{
						if ( convertResult.getAudioPath() == null )
						{
							boolean r = false;
							// The rename is tried up to 120 times with a 250 ms pause after each
							// try, so it waits about 30 seconds at most. Each success still costs
							// one pause.
							for ( int i = 0 ; i < 120 ; i++ )
							{
								r = workingAvi.renameTo(tmpVideoOutput);
								log.info("tried rename:"+(i+1));
								
								try
								{
									Thread.sleep(250);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								if ( r ) break;
							}
							if ( ! r )
							{
								log.warn("avi:rename faild:"+tmpVideoOutput);
								DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
								return;
							}
						}else
						{
							dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.muxing_videos"));
							
							// Muxes with the video stream copied, so only the PCM is encoded into
							// the final AVI.
							ffcommand =
								FFMpegCommandUtil.makeMuxPCMAndVideoCommand(
									ffmpegPath, convertResult.getVideoPath(),
										convertResult.getAudioPath(),
										"copy",
										audioCodec,
										new String[]{ "-ab", store.getString("textdouga.audio_bitrate")+"k",
											"-ar", store.getString("textdouga.audio_samplerate"),
											"-ac", store.getString("textdouga.audio_channel")},
									tmpVideoOutput.getAbsolutePath());
						}
					}else{
						// The frames in the sequence folder and the PCM are encoded together into
						// a single AVI.
						final String [] options3;
						
						dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.muxing_videos"));

						// libxvid output gets the XVID tag through -vtag, as in convertSpeedBased.
						if ( videoCodec.equals("libxvid"))
						{
							options3 = new String[]
									{ "-b", store.getString("textdouga.video_bitrate")+"k",
										"-vtag", "XVID",
										"-ab", store.getString("textdouga.audio_bitrate")+"k",
									  "-ar", store.getString("textdouga.audio_samplerate"),
									  "-ac", store.getString("textdouga.audio_channel")};
						}else{
							options3 = new String[]
									{ "-b", store.getString("textdouga.video_bitrate")+"k",
									  "-ab", store.getString("textdouga.audio_bitrate")+"k",
									  "-ar", store.getString("textdouga.audio_samplerate"),
									  "-ac", store.getString("textdouga.audio_channel")};
						}
						ffcommand = 
							FFMpegCommandUtil.makeJpegInputCommand(
								ffmpegPath, convertResult.getVideoPath(),
									"",5,".jpg",
										""+fps,
										convertResult.getAudioPath(),
										videoCodec, audioCodec,
										options3,
									tmpVideoOutput.getAbsolutePath());
					}
					// ffcommand stays null when the rename branch already produced the AVI.
					if ( ffcommand != null )
					{

						// The quoted command is echoed to standard output so it can be rerun by
						// hand.
						for ( int i = 0 ; i < ffcommand.length ; i++ )
						{
							System.out.print("\""+ffcommand[i]+"\" ");
						}

						
						PrintWriterPrinter printer = new PrintWriterPrinter(System.out);
						// Stored in the field so that cancelExecuting can destroy the running
						// process.
						simpleExecuter = new SimpleCommandExecuter(ffcommand);						
						simpleExecuter.setPrinter(printer);
						simpleExecuter.execute();
					}

				}else if ( exportType == VIDEO_AUDIO )
				{
					// Video and audio become separate files. The video is either the renamed
					// high-speed AVI or frames encoded without audio.
					File file = new File(convertResult.getVideoPath());
					ffcommand = null;
				
					if ( file.isFile() )
					{
						boolean r = false;
						for ( int i = 0 ; i < 120 ; i++ )
						{
							r = workingAvi.renameTo(tmpVideoOutput);
							log.info("tried rename:"+(i+1));
							
							try
							{
								Thread.sleep(250);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							if ( r ) break;
						}
						if ( ! r )
						{
							log.warn("video_audio:rename faild:"+tmpVideoOutput);
							DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
							return;
						}

						if ( convertResult.getAudioPath() != null )
						{
							encodeAudio(ffmpegPath, convertResult.getAudioPath(),
									audioCodec, store, tmpAudioOutput);
						}
					}else{

						dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.muxing_videos"));

						final String [] options2 = new String[]
								{ "-b", store.getString("textdouga.video_bitrate")+"k",
								  "-ab", store.getString("textdouga.audio_bitrate")+"k",
								  "-ar", store.getString("textdouga.audio_samplerate"),
								  "-ac", store.getString("textdouga.audio_channel")};

						// A null audio path gives a video-only encode. The PCM is handled by
						// encodeAudio afterwards.
						ffcommand = 
							FFMpegCommandUtil.makeJpegInputCommand(
								ffmpegPath, convertResult.getVideoPath(),
									"",5,".jpg",
										""+fps,
										null,
										videoCodec, audioCodec,
										options2,
									tmpVideoOutput.getAbsolutePath());

						for ( int i = 0 ; i < ffcommand.length ; i++ )
						{
							System.out.print("\""+ffcommand[i]+"\" ");
						}

						
						PrintWriterPrinter printer = new PrintWriterPrinter(System.out);
						simpleExecuter = new SimpleCommandExecuter(ffcommand);						
						simpleExecuter.setPrinter(printer);
						simpleExecuter.execute();
					}

					// A cancel during video encoding stops the run before the audio encode starts.
					if ( isCanceling() )
					{
						DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
						return;
					}

					if ( convertResult.getAudioPath() != null )
					{
						encodeAudio(ffmpegPath, convertResult.getAudioPath(),
								audioCodec, store, tmpAudioOutput);
					}
				} else if ( exportType == IMAGE_AUDIO )
				{
					//画像とwav
					if ( convertResult.getAudioPath() != null )
					{
						//音声だけエンコード
						encodeAudio(ffmpegPath, convertResult.getAudioPath(),
								audioCodec, store, tmpAudioOutput);
					}
				}
			}

			// Checked before the final renames, so a cancelled run leaves its timestamped files in
			// place instead of overwriting outputs.
			if ( isCanceling() )
			{
				DougaSystem.dougaLogger.info(jp.quadevex.akjrcp.text_douga.Messages.getString("log.cancelled"));
				return;
			}
			
			dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.finished")+"\r\n");
			
			//出力
			boolean faild = false;
			
			// Image mode has no video file to move, since its frames are already in the export
			// folder.
			if ( processVideo && ( exportType != IMAGE_AUDIO ) )
			{
				// An older output is renamed to an unused name rather than deleted.
				if ( outputVideo.exists() )
				{
					String newName = FileNameUtils.getNotFoundFileName(outputVideo);
					
					outputVideo.renameTo(new File(newName));
				}
				boolean b = tmpVideoOutput.renameTo(outputVideo);					
				// If the move fails, the report names the timestamped file so the user can still
				// find the result.
				if ( ! b )
				{
					dougaLogger.error(jp.quadevex.akjrcp.text_douga.Messages.getString("log.rename_faild")+":"+tmpVideoOutput);
					faild = true;
					finalReport += jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.video_file")+":"+tmpVideoOutput.getName()+"\r\n";
				}else{
					finalReport += jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.video_file")+
						":"+outputVideo.getName()+"\r\n";			
				}
			}
			
			// A separate audio file exists in video-plus-audio and image modes, or in AVI mode
			// when there is no video. AVI mode with video has its audio muxed inside the AVI.
			if ( processAudio && ( ( exportType != AVI ) || ( ! processVideo ) ) )
			{
				//output audio
				if ( outputAudio.exists() )
				{
					String newName = FileNameUtils.getNotFoundFileName(outputAudio);
					
					outputAudio.renameTo(new File(newName)); 
				}
				boolean b = tmpAudioOutput.renameTo(outputAudio);					
				if ( ! b )
				{
					dougaLogger.error(jp.quadevex.akjrcp.text_douga.Messages.getString("log.rename_faild")+":"+tmpAudioOutput);
					faild = true;
					finalReport += jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.audio_file")+":"+tmpAudioOutput.getName()+"\r\n";
				}else{
					finalReport += jp.quadevex.akjrcp.text_douga.Messages.getString("textdouga.audio_file")+
					":"+outputAudio.getName()+"\r\n";			
				}
			}
			
			dougaLogger.trace(finalReport);

			long end = System.currentTimeMillis();

			// Elapsed time is truncated to whole seconds. For example, 65,400 ms is reported as 65
			// sec.
			int sec = (int)((end - startTime) / 1000);
			
			dougaLogger.info(Messages.getString("textdouga.complete")+" time: "+sec+" sec"+"\r\n");

			if ( faild )
			{
				return;
			}
		}
		
		/**
		 * Encodes the PCM file with the preferred bitrate in kbit/s, sample rate and channel
		 * count. The executer is stored in the field so a cancel can destroy the process.
		 */
		private void encodeAudio(String ffmpegPath, String pcmPath,
				String audioCodec, IPreferenceStore store, File finalOutput)
		{
			String [] ffcommand;
			final String [] options = new String[]
					{ "-ab", store.getString("textdouga.audio_bitrate")+"k",
					  "-ar", store.getString("textdouga.audio_samplerate"),
					  "-ac", store.getString("textdouga.audio_channel")};
			ffcommand =
				FFMpegCommandUtil.makePCMInputCommand(
						ffmpegPath,
						pcmPath,
						audioCodec,
						options,
						finalOutput.getAbsolutePath());

			PrintWriterPrinter printer = new PrintWriterPrinter(System.out);
			simpleExecuter = new SimpleCommandExecuter(ffcommand);						
			simpleExecuter.setPrinter(printer);
			simpleExecuter.execute();
		}
		
		/**
		 * Returns null on cancel or I/O failure, after calling canceldExecute. Video frames are
		 * piped to an FFmpeg process on its own thread, which writes tmpOutput without audio. PCM
		 * is then written separately.
		 */
		private ConvertResult convertSpeedBased(
				DougaSystem system,
				String ffmpegPath,
				File pcm,
				double fps,
				String videoCodec,
				String audioCodec,
				File tmpOutput,
				IPreferenceStore store)
		{
			log.info("start convertSpeedBased");
			
			ConvertResult converResult = new ConvertResult();

			log.warn("encodeStarted:"+encodeStarted);
			
			try{
				if ( processVideo )
				{
					dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.create_video_sequence"));

					final String [] options;
					
					if ( videoCodec.equals("libxvid"))
					{
						options = new String[]
								{ "-vcodec", videoCodec,
								  "-b", store.getString("textdouga.video_bitrate")+"k",
								  "-vtag", "XVID",
								  //no audio
								  "-an"};
					}else{
						options = new String[]
								{ "-vcodec", videoCodec,
								  "-b", store.getString("textdouga.video_bitrate")+"k",
								  //no audio
								  "-an"};
					}
						
					// The -r input option makes FFmpeg read the piped JPEGs at the run's frame
					// rate.
					final FFMpegJpegPipeWriter ffwriter = new FFMpegJpegPipeWriter( ffmpegPath, true,
							new String[]{"-r",""+fps},
							options,
							tmpOutput.getAbsolutePath());

					// The callbacks set the shared flags that the two wait loops below poll.
					ffwriter.setProcessListener( new ProcessListener(){

						public void finished()
						{	
							encodeFinished = true;
						}

						public void started()
						{
							encodeStarted = true;
						}});
					
					new Thread(ffwriter).start();

					long waitStart1 = System.currentTimeMillis();
					
					//wait start
					while( ! encodeStarted )
					{
						try{
							Thread.sleep(100);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						
						if ( System.currentTimeMillis() >
							( waitStart1 + ( 30*1000 )) )
						{
							log.warn("faild started");
							break;
						}
						
						log.info("wait start");
					}
					
					log.info("video write");
				
					// Renders each frame with items and effects applied and sends it into the
					// encoder's JPEG pipe. The sequence folder serves as its working folder.
					final PipedVideoWriter videoWriter = new PipedVideoWriter(system.getVideoSystem().getDougaPreference(),ffwriter.getJpegPipeWriter(),workingDir);
					videoWriter.setItemDatas(system.getVideoSystem().getSortedItemDatas());
					videoWriter.setEffectDatas(system.getVideoSystem().getEffectDatas());
					
					system.getVideoSystem().writeDatas(videoWriter);
					// The path is recorded before the encoder finishes. The waits below give the
					// file time to appear.
					converResult.setVideoPath(tmpOutput.getAbsolutePath());
					
					long maxwait = 30*1000;
					long waitStart = System.currentTimeMillis();
					
					// Polls every 250 ms for the finished callback, for up to 30 seconds, and
					// returns null as soon as a cancel is seen.
					while( ! encodeFinished )
					{
						if ( isCanceling() ) return null;

						try{
							Thread.sleep(250);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						
						log.info("wait finish");
						if ( ( waitStart + maxwait) < System.currentTimeMillis() )
						{
							log.warn("over time wait finish:maybe cancelled");
							break;
						}
					}

					//maybe finished
					while( ! tmpOutput.exists() )
					{
						if ( isCanceling() ) return null;

						try{
							Thread.sleep(100);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						
						log.info("wait finish file");
						if ( ( waitStart + maxwait) < System.currentTimeMillis()  )
						{
							log.warn("over time wait finish:maybe cancelled");
							break;
						}
					}
				}

				if ( processAudio )
				{
					if ( isCanceling() )
					{
						return null;
					}

					//output pcm
					dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.create_audio_sequence"));

					// PCM always goes to sequence/audio.pcm. Its path is what encodeAudio or the
					// mux command later reads.
					FileOutputStream aout = new FileOutputStream(pcm);
					//write PCM
					system.getAudioSystem().writeDatas(aout);

					converResult.setAudioPath(pcm.getAbsolutePath());
				}				
			}catch(IOException e)
			{
				e.printStackTrace();
				canceldExecute();
				return null;
			}

			// Resets the start flag so the next run's wait loop cannot see a stale true.
			encodeStarted = false;
			converResult.setSuccessed(true);
			return converResult;
		}

		/**
		 * Writes frames straight into exportDir, overlays items and effects on them, then writes
		 * the PCM into the sequence folder. The video path it returns is the export folder itself.
		 */
		private ConvertResult convertImageBased(
				DougaSystem system,
				String ffmpegPath,
				File pcm,
				double fps,
				String videoCodec,
				String audioCodec,
				File exportDir,
				IPreferenceStore store)
		{
			ConvertResult converResult = new ConvertResult();
			try {
				if ( processVideo )
				{
					//output jpeg
					final DirectoryVideoWriter videoWriter = new DirectoryVideoWriter(exportDir,workingDir );
					
					dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.create_video_sequence"));
					
					VideoOutInfo [] infos = system.getVideoSystem().writeDatas(videoWriter);
					dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.insert_item_and_effect"));
					// The overlay pass works on the JPEGs already written, using the per-frame
					// info returned by writeDatas.
					system.getVideoSystem().writeItemAndEffect(videoWriter.getExportDir(),infos);
					converResult.setVideoPath(exportDir.getAbsolutePath());
				}
				
				if ( processAudio )
				{

					//output pcm
					dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.create_audio_sequence"));

					FileOutputStream aout = new FileOutputStream(pcm);
					//write PCM
					system.getAudioSystem().writeDatas(aout);

					converResult.setAudioPath(pcm.getAbsolutePath());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}	
			encodeStarted = false;
			converResult.setSuccessed(true);
			return converResult;
		}
		
		/**
		 * A null videoPath or audioPath means that stream was not produced. successed false tells
		 * inExecute to report a cancellation.
		 */
		public class ConvertResult
		{
			private String videoPath;
			private String audioPath;
			private boolean successed;
			
			public String getAudioPath()
			{
				return audioPath;
			}
			public void setAudioPath(String audioPath)
			{
				this.audioPath = audioPath;
			}
			public boolean isSuccessed()
			{
				return successed;
			}
			public void setSuccessed(boolean successed)
			{
				this.successed = successed;
			}
			public String getVideoPath()
			{
				return videoPath;
			}
			public void setVideoPath(String videoPath)
			{
				this.videoPath = videoPath;
			}
		}
		
		/**
		 * Renders all frames into the sequence folder, overlays items and effects, then writes
		 * PCM. On cancel or I/O error it returns the result unsuccessful instead of null.
		 */
		private ConvertResult convertQualityBased(DougaSystem system,
				String ffmpegPath, File pcm, double fps, String videoCodec,
				String audioCodec, File tmpOutput)
		{
			ConvertResult converResult = new ConvertResult();
			
			try {
				if ( processVideo )
				{
					//output jpeg
					dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.create_video_sequence"));
					
					VideoOutInfo [] infos = system.getVideoSystem().writeDatas(workingDir);
					
					if ( isCanceling() )
					{
						// Returned before setSuccessed, so inExecute treats the run as cancelled.
						return converResult;
					}
					
					//IN RENDERING
					dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.insert_item_and_effect"));
					system.getVideoSystem().writeItemAndEffect(workingDir,infos);

					if ( isCanceling() )
					{
						return converResult;
					}

					converResult.setVideoPath(workingDir.getAbsolutePath());
				}

				if ( processAudio )
				{
					//output pcm
					dougaLogger.trace(jp.quadevex.akjrcp.text_douga.Messages.getString("log.create_audio_sequence"));

					// Kept in the field so that cancelExecuting can close the stream while audio
					// is being written.
					bout = new BufferedOutputStream(new FileOutputStream(pcm));
					//write PCM
					system.getAudioSystem().writeDatas(bout);

					if ( isCanceling() )
					{
						return converResult;
					}
					converResult.setAudioPath(pcm.getAbsolutePath());
				}

			} catch (IOException e) {

				// The error text reaches the log pane, and the unsuccessful result makes inExecute
				// stop.
				dougaLogger.error(e.getMessage());
				e.printStackTrace();
				return converResult;
			}
			
			if ( isCanceling() )
			{
				return converResult;
			}
			
			converResult.setSuccessed(true);
			return converResult;
		}
		
	}
	
	/**
	 * When a chosen path already exists, the user is asked whether it may be overwritten. If the
	 * answer is no, the path is removed from the chooser that raised the event.
	 */
	public class OverwriteCheck implements FileStatusChangeListener
	{

		public void addList(FileStatusChangeEvent event)
		{
			//overwrite check
			File f = new File(event.getFilePath());
			if ( f.exists() )
			{
				FileOverwriteControler controler = new FileOverwriteControler(PlatformUI.getWorkbench().getActiveWorkbenchWindow().
		                getShell(),1);

				boolean r = controler.canOverwrite(f);
				System.out.println(r);
				if ( ! r ) ((FileDirChoicer)(event.getSource())).removePath();
			}
		}

		public void removeList(FileStatusChangeEvent event) {
		}
	}
	
	/**
	 * Any change of output folder may change both whether a run is possible and whether the AVI to
	 * play exists.
	 */
	public class FileSelected implements FileStatusChangeListener
	{
		public void addList(FileStatusChangeEvent event)
		{
			textDougaExecute.updateControlSwitch();
			updatePlayButton();
		}

		public void removeList(FileStatusChangeEvent event)
		{
			textDougaExecute.updateControlSwitch();
			updatePlayButton();
		}
	}
	
	/**
	 * Play is enabled only when the output folder exists and <folder>/<baseName>.avi exists, for
	 * example out/movie.avi.
	 */
	public void updatePlayButton()
	{
		//play button
		boolean status = true;
		if ( ( outputFileChooser.getFile() == null ) || ( ! outputFileChooser.getFile().exists() ) )
		{
			//inactive
			status = false;
		}

		String aviPath = 
			outputFileChooser.getAbsoluteFilePath()+File.separator+
			baseName.getText()+".avi";
		if ( ! new File(aviPath).exists() )
		{
			status = false;
		}
		log.trace(""+status+","+aviPath);
		playButton.setEnabled(status);
	}
	
	/**
	 * Binds the generic file commands to the script widgets. The base name follows the file name
	 * on open and save.
	 */
	public class TextDougaApplication extends RCPFileApplication
	{

		@Override
		protected void execNew()
		{
			dougaText.setText("");
			// Must come after setText, because the modify listener has just marked the script
			// dirty.
			textDougaApplication.setNeedSave(false);
			fileNameText.setText("");
			baseName.setText(Messages.getString("textdouga.default_export_video"));
		}

		@Override
		protected void execOpen()
		{
			File file = getFile();

			try
			{
				// Reads the whole file with the platform default charset. On an I/O error the
				// trace is printed and the editor keeps its previous text.
				String text = IOUtils.toString(
						new FileInputStream(file));
				dougaText.setText(text);
				textDougaApplication.setNeedSave(false);
				fileNameText.setText(file.getName());
				// The base name becomes the file name without its extension, so opening story.txtd
				// sets it to story.
				String name = FileNameUtils.getRemovedExtensionName(file.getName());
				baseName.setText(name);
				textDougaExecute.updateControlSwitch();
			}catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void execSave() throws IOException
		{
			String text = dougaText.getText();
			File file = getFile();

			try
			{
				// Writes with the platform default encoding, matching how execOpen reads the file.
				FileUtils.writeStringToFile(file,text);

			}catch(FileNotFoundException e)
			{
				e.printStackTrace();
				// Rethrown so that the caller knows the save failed. The base name is then left
				// unchanged.
				throw e;
			}catch(IOException e)
			{
				e.printStackTrace();
				throw e;
			}
			// The export base name follows the saved file name without its extension.
			String name = FileNameUtils.getRemovedExtensionName(file.getName());
			baseName.setText(name);
		}

		@Override
		protected void saveStatusChanged()
		{
			log.info("status:"+isNeedSave());
			// The save button is enabled exactly while the script has unsaved changes.
			saveButton.setEnabled(isNeedSave());
		}
	}

	/**
	 * Inserts the absolute path and CRLF at the caret, replacing any selected text, so each
	 * dropped entry lands on its own line.
	 */
	private void insertFilePathLine(File file)
	{
		//insert
		dougaText.insert(file.getAbsolutePath()+"\r\n");
	}


}
