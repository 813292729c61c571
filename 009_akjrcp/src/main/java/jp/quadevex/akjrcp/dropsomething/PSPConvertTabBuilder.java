/*
 * Builds a tab that converts dropped or chosen video files into PSP MP4 files by running ffmpeg.
 * createTab adds a tab item that hosts PSPConvertTab and creates the overwrite controller that
 * FFMpegMonitor consults when an output already exists. PSPConvertTab loads movie settings from
 * the plugin preference store into a table and up to four shortcut buttons, and stores the
 * selected row and checkbox states back there. beforeConvert turns the selected row into an ffmpeg
 * preference through toPreference and configures a fresh FFMpegExecuter. FFMpegMonitor receives
 * that executer's callbacks and uses the outer fields startTime and progressedKByte to drive the
 * progress bar and the time estimate.
 */
package jp.quadevex.akjrcp.dropsomething;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ffmpeg.FFMpegExecuter;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.ffmpeg.FLVInfomation;
import jp.quadevex.akjrcp.flvtools.explorer.ThumbnailManager;
import jp.quadevex.akjrcp.ffmpeg.PSPFFMpegPreference;
import jp.quadevex.akjrcp.psp.PSPMovieSetting;
import jp.quadevex.akjrcp.psp.PSPMovieSettingTableViewer;
import jp.quadevex.akjrcp.psp.PSPUtils;
import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.StatusBarUtils;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class PSPConvertTabBuilder implements IDropSomething{

	/**
	 * Assigned at the end of createTab, after the tab control is built, so it is null until
	 * createTab finishes. askOverwrite hands it to FileOverwriteControler.
	 */
	private FileOverwriteControler fileOverwriteControler;
	/**
	 * Suffix joined to the preference key prefix, giving "pspconvert.type_select".
	 */
	public static final String TYPE_SELECT    = "type_select";

	public static final String AVISYNTH    = "avisynth";
	public static final String TWO_PASS    = "twopass";
	/**
	 * Prefix for this tab's preference keys, set in createControls; the checkbox keys become
	 * "pspconvert.avisynth" and "pspconvert.twopass".
	 */
	public static final String PSPCONVERT= "pspconvert";
	/**
	 * Paths relative to the plugin root, resolved through imageDescriptorFromPlugin when a
	 * shortcut button is built.
	 */
	private static String icon_xvid      = "icons/psp_xvid1.png";
	private static String icon_xvid_hq   = "icons/psp_xvid3.png";
	private static String icon_h264      = "icons/psp_h2641.png";
	private static String icon_h264_hq   = "icons/psp_h2643.png";
	/**
	 * Set when each file starts converting; updateInfoText measures elapsed time from it.
	 */
	private long startTime;
	/**
	 * Last output size in kilobytes parsed from an ffmpeg progress line; it is the divisor of the
	 * time extrapolation.
	 */
	private int progressedKByte;


	public void createTab(ViewPart part, CTabFolder tab) {
		CTabItem tabItem1 = new CTabItem( tab, SWT.NONE );
		tabItem1.setText( Messages.getString("pspconvert.tab") );

		DropsomethingTab dtab = new PSPConvertTab( tab,  SWT.NONE );
		dtab.setViewPart(part);
		tabItem1.setControl( dtab );

		fileOverwriteControler = new FileOverwriteControler( tab.getShell() );
	}

	public class PSPConvertTab extends DirectoryBasedDropSomething {
		private FFMpegExecuter ffmpegExecuter;
		private Label dragHere;
		private String currentTarget;
		private Button avisynth;
		private Button twoPass;
		private List settingList;
		private PSPMovieSettingTableViewer tableViewer;
		private Button fileChooser;

		public PSPConvertTab(Composite parent, int style) {
			super(parent, style);
		}

		public Composite createControls(Composite parent) {
			settingList                 = new ArrayList();
	        // Must run before any getPreferenceKey call, because every per-tab key below is built
	        // from this prefix.
	        setPreferenceKey( PSPCONVERT );
			SavePreferenceStore savePreference = new SavePreferenceStore();

			Composite composite = new Composite( parent, SWT.NONE );
			composite.setLayout( new GridLayout( 1, true ) );

	        Composite pspDirectoryPanel = new Composite( composite, SWT.NONE );
			pspDirectoryPanel.setLayout( new GridLayout( 2, false ) );

			Button pspFolder               = new Button( pspDirectoryPanel, SWT.PUSH );
			pspFolder.setText( "PSPビデオフォルダーへ出力" );
			pspFolder.addSelectionListener( new SetPSPDir() );
	        createDirectoryInfo( composite  );

	        Composite typeGroup = new Composite( composite, SWT.NONE );
	        typeGroup.setLayout( new GridLayout( 4, false ) );

	        // The whole settings list is parsed from one string preference. The table and the
	        // shortcut buttons are fed the same list, so shortcut i always maps to table row i.
	        List list = PSPMovieSettingTableViewer.loadList( getPreferenceStore().getString("pspsetting.movie_settings") );
System.out.println( list.size() );
			// At most four shortcuts are made: a list of 6 gives 4, a list of 2 gives 2. The
			// non-short-circuit & gives the same result here because both sides are plain
			// comparisons.
			for( int i = 0; i < 4 & i < list.size(); i++ ){
	        	PSPSettingComposite setting = new PSPSettingComposite( typeGroup, SWT.NONE, (PSPMovieSetting)list.get( i ), i );
	        	settingList.add( setting );
	        }
	        
	        
            GridData gd = new GridData(GridData.FILL_BOTH);
		    tableViewer = new PSPMovieSettingTableViewer( composite );
		    tableViewer.getTable().setLayoutData( gd );
            tableViewer.setMovieSettingList( list );
            // This key must stay identical to the one StoreSelect writes. An unset or stale index
            // reads as the first row.
            int defaultSelect = getPreferenceStore().getInt("pspsetting.movie_settings_index");
            if( defaultSelect < 0 || defaultSelect >= list.size() ) defaultSelect = 0;
            tableViewer.getTable().setSelection( defaultSelect );
            // Registered after the saved row is restored, so every later selection change is
            // written back under the key read above.
            tableViewer.addSelectionChangedListener( new StoreSelect() );

	        // The checkbox is hidden, but its state is still restored and stored under
	        // "pspconvert.twopass".
	        twoPass                 = new Button( composite, SWT.CHECK );
	        twoPass.setText( Messages.getString("mpegconvert.twopass") );
	        twoPass.setToolTipText( Messages.getString("mpegconvert.twopass_tooltip") );
	        twoPass.addSelectionListener( savePreference );
	        twoPass.setVisible( false );
			
	        // Its state is persisted through SavePreferenceStore and read by beforeConvert to
	        // switch the executer's Avisynth mode.
	        avisynth                 = new Button( composite, SWT.CHECK );
	        avisynth.setText( Messages.getString("pspconvert.use_avisynth") );
	        avisynth.setToolTipText( Messages.getString("pspconvert.use_avisynth_tooltip") );
	        avisynth.addSelectionListener( savePreference );


	        Composite dragHereComposite = new Composite( composite, SWT.NONE );
	        dragHereComposite.setLayout( new GridLayout( 2, false ) );
	        dragHereComposite.setLayoutData( new GridData(GridData.FILL_HORIZONTAL ));

	        dragHere = new Label( dragHereComposite, SWT.NONE );
	        dragHere.setLayoutData( new GridData(GridData.FILL_HORIZONTAL ));

	        fileChooser = new Button( dragHereComposite, SWT.NONE );
	        fileChooser.setText( Messages.getString("dropsomething.or_select_file") );
	        fileChooser.addSelectionListener( new SelectionListener(){
					public void widgetDefaultSelected(SelectionEvent e) { }
					public void widgetSelected(SelectionEvent e) {
						// With SWT.MULTI, open returns null on cancel. getFileNames returns bare
						// names, so each one is joined to getFilterPath to form an absolute path.
						FileDialog dialog = new FileDialog(  PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),  SWT.MULTI );
						dialog.setFilterExtensions( new String[]{"*.avi;*.flv;*.mpg;*.wmv;*.avs;*.mp4;*.vob;*.mpeg",} );
						String path = dialog.open();
						if( path != null ){
							// Checked again at click time because ffmpeg may have become
							// unavailable since the button was last enabled.
							if( isCanConvert() ){
								String[] paths = dialog.getFileNames();
								for( int i = 0 ; i < paths.length ; i++ ){
									addDragAndDropFile( new File( dialog.getFilterPath(), paths[i] ).getAbsolutePath() );
								}
							}else{
								StatusBarUtils.showStatusBar( getCantConvertStatusbarMessage() );
							}
						}
					}
	        } );

	        IPreferenceStore store = getPreferenceStore();
	        // setDefault only changes what getString returns while the key is unset. A stored
	        // value takes precedence.
	        store.setDefault( getPreferenceKey()+"."+TYPE_SELECT  , "h2642_2" );
	        String typeSelected = store.getString( getPreferenceKey()+"."+TYPE_SELECT );
	        currentTarget  = typeSelected;
	        System.out.println(getPreferenceKey()+"."+TYPE_SELECT+","+currentTarget );
	        
	        // Restoring needs both checkboxes to exist, because restoreControl compares by
	        // identity and dereferences them.
	        restoreControl( avisynth );
	        restoreControl( twoPass );
	        // Runs last so that dragHere and fileChooser exist; before that, updateStatus skips
	        // the label and button updates.
	        updateStatus();

			// Listens on the workbench preference store, not on getPreferenceStore. Only a change
			// of "ffmpeg.ffmpeg_path" re-runs updateStatus.
			PlatformUI.getPreferenceStore().addPropertyChangeListener( new SettingMonitor() );
	        return composite;
		}

		public class SettingMonitor implements IPropertyChangeListener{
			public void propertyChange(PropertyChangeEvent event) {
				log.info(event.getProperty());
				if( event.getProperty().equals("ffmpeg.ffmpeg_path")){
					updateStatus();
				}
			}
		}

		public class StoreSelect implements ISelectionChangedListener{
			public void selectionChanged(SelectionChangedEvent event) {
				// The table reports -1 when nothing is selected. createControls then falls back to
				// row 0 on the next start.
				getPreferenceStore().setValue("pspsetting.movie_settings_index", tableViewer.getTable().getSelectionIndex() );
			}
		}

		public class SetPSPDir implements SelectionListener{

			public void widgetDefaultSelected(SelectionEvent e) { }
			public void widgetSelected(SelectionEvent e) {
		        File[] roots = PSPUtils.getRoots();
		        // VIDEO is looked up at the root beside PSP, not inside it. Each match overwrites
		        // the chooser, so the lowest matching root wins.
		        for ( int i = roots.length -1 ; i >= 0 ; i-- ) {
              		File tmp = new File( roots[i],  "PSP" );
              		if( tmp.exists() ){
                  		File videoFolder = new File( roots[i], "VIDEO" );
                  		if( videoFolder.exists() ){
                  			// Enabling the chooser and clearing samefolder makes beforeConvert use
                  			// this folder as the export directory. updateStatus then drops the
                  			// choose-folder error.
                  			directoryChooser.setEnabled( true );
                  			samefolder.setSelection( false );
                      		directoryChooser.setFile( videoFolder );
                      		updateStatus();
                  		}
              		}
        		}   
			}
		}


		/**
		 * A shortcut button whose icon reflects codec and quality, with a three-line summary
		 * beside it. Pressing it selects row tableIndex in the settings table.
		 */
		public class PSPSettingComposite extends Composite implements SelectionListener{
			private Button checkbox;
			private int tableIndex;

			public boolean getSlected(){
				return checkbox.getSelection();
			}

			public Button getButton(){
				return checkbox;
			}

			public PSPSettingComposite(Composite parent, int style, PSPMovieSetting setting, int tableIndex ) {
				super( parent, style );
				this.tableIndex = tableIndex;
				this.setLayout( new GridLayout( 3, false ) );
				checkbox = new Button( this, SWT.NONE );
				checkbox.addSelectionListener( this );

				// Codec 0 picks an xvid icon, and any other codec an h264 icon. High quality picks
				// the "3" variant, so codec 1 with high quality gives psp_h2643.png.
				String icon = null;
				// video codec 0 is xvid
				if( setting.getVideoCodec() == 0 ){
				
					if( setting.isHighQuality() ){
						icon = icon_xvid_hq;
					}else{
						icon = icon_xvid;
					}
				}else{
					if( setting.isHighQuality() ){
						icon = icon_h264_hq;
					}else{
						icon = icon_h264;
					}
				}
				checkbox.setImage( AbstractUIPlugin.imageDescriptorFromPlugin( Akj_betasPlugin.PLUGIN_ID , icon ).createImage() );

				Label infoLabel = new Label( this, SWT.NORMAL );
				String info = "";
				// Yields text such as "480x272 768k", then the audio rate and bitrate line, then
				// the setting's comment.
				info += setting.getVideoSize() + " " + setting.getVideoBitrate() + "k " + "\n";
				info += setting.getAudioRate() + "hz " + setting.getAudioBitrate() + "k" + "\n";
				info += setting.getComment();
				infoLabel.setText( info );
			}
			
			public void mouseReleased(MouseEvent e) { }
			public void mouseDoubleClick(MouseEvent e) { }
			public void mouseDown(MouseEvent e) { 

			}
			public void mouseUp(MouseEvent e) { }
			
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				// Moves the table selection to this shortcut's row so that beforeConvert converts
				// with it.
				tableViewer.getTable().setSelection( tableIndex );
				tableViewer.getTable().setFocus();
			}
		}

		/**
		 * Shared by both checkboxes. storeControl tells them apart by the event source.
		 */
		public class SavePreferenceStore implements SelectionListener {
			public void widgetDefaultSelected(SelectionEvent e) { }
			public void widgetSelected(SelectionEvent e) {
				storeControl( (Control)e.getSource()  );
			}
		}

		/**
		 * Matches by identity, so any other control is ignored. An unset boolean key reads as
		 * false.
		 */
		public void restoreControl( Control control ){
			IPreferenceStore store = getPreferenceStore();
			if( control == avisynth ){
				avisynth.setSelection( store.getBoolean( getPreferenceKey()+"."+AVISYNTH ) );
			}else if( control == twoPass ){
				twoPass.setSelection( store.getBoolean( getPreferenceKey()+"."+TWO_PASS ) );
			}
			
		}

		/**
		 * Selects the first item that equals value exactly. With no match, the current selection
		 * stays.
		 */
		public void selectCombo(CCombo combo, String value){
			int s = combo.getItemCount();
			for(int i = 0; i < s; i++){
				if(combo.getItem(i).equals(value))
				{
					combo.select(i);
					break;
				}
			}
		}
		
		public void storeControl( Control control ){
			IPreferenceStore store = getPreferenceStore();
			if( control == avisynth ){
				store.setValue( getPreferenceKey()+"."+AVISYNTH, avisynth.getSelection() );
			}else if( control == twoPass ){
				store.setValue( getPreferenceKey()+"."+TWO_PASS, twoPass.getSelection() );
			}
		}

		/**
		 * Treats bps as bits per second and maxMega as megabytes, and returns how long that size
		 * lasts as hh:mm:ss. Example: 1048576 bps gives 131072 bytes/s, and 100 MB gives 104857600
		 * / 131072 = 800 s, which prints "00:13:20". bps below 8 makes bytes 0, and the division
		 * throws ArithmeticException.
		 */
		public String toTime( long bps, long maxMega ){
			long bytes = bps / 8;
			long second = (maxMega * 1024 * 1024) / bytes;
			long hour = second / 3600;
			second = second % 3600;

			long min = second / 60;
			long sec = second % 60;
			
			String hstring = "" + hour;
			// Pads to two digits only; hours above 99 print in full.
			if( hstring.length() < 2 ) hstring = "0" + hstring;

			String mstring = "" + min;
			if( mstring.length() < 2 ) mstring = "0" + mstring;

			String sstring = "" + sec;
			if( sstring.length() < 2 ) sstring = "0" + sstring;

			return hstring + ":" + mstring + ":" + sstring;
		}

		public void inconvert(File file) {
			// Uses the executer built in beforeConvert, which must run first or this throws
			// NullPointerException.
			ffmpegExecuter.execute(new File[]{file});
		}

		public void beforeConvert() {
			// A new executer and monitor are built for every run, so settings changed between runs
			// take effect.
			ffmpegExecuter = new FFMpegExecuter();
			ffmpegExecuter.setExecuteListener( new FFMpegMonitor() );

			// With no row selected the first row is used.
			PSPMovieSetting setting = (PSPMovieSetting)tableViewer.getMovieSettingList().get( Math.max( 0, tableViewer.getTable().getSelectionIndex() ) );
			PSPFFMpegPreference preference = toPreference( setting );
			log.info(preference);

			// スレッド
	        boolean threads = FFMpegUI.isUseThread();
			// Uses two threads when the global ffmpeg UI option enables threading.
			if(threads)preference.setThreads(2);

			ffmpegExecuter.setFfmpegPreference( preference );
			ffmpegExecuter.setUseAvisynth( avisynth.getSelection() );
			ffmpegExecuter.setIgnoreAvisynthExtensions( new String[]{} );
			
			ffmpegExecuter.setSameDirectory( samefolder.getSelection() );
			ffmpegExecuter.setBackup( backup.getSelection() );
			// The export directory is passed only when output does not go beside the source.
			if( samefolder.getSelection() == false ){
				ffmpegExecuter.setExportDir( directoryChooser.getAbsoluteFilePath() );
			}
		}

		public void afterConvert() {
			
		}
		
		public class FFMpegMonitor implements DirectryBasedExecuterListener{

			public void beforeConvert() {}
			public void afterConvert() {
				// プログレス
				setProgress( 0 );
			}

			public void startConvert(File file) {
				setInfoText( "" );
		        setProgress( 0 );

		        // Reads the source file with the configured ffmpeg to get its duration for the
		        // size estimate.
		        FFMpegFLVParser parser = new FFMpegFLVParser( ffmpegExecuter.getFfmpegPreference().getFfmpegPath());
		        FLVInfomation info = parser.parseFile( file );
				// Estimates the output size in kilobytes from the duration and the summed video
				// and audio bitrates of the executer's preference.
				int guessSize = FFMpegPreference.toKBytes( info.getDuration(), ffmpegExecuter.getFfmpegPreference().getVideoBitrate() + ffmpegExecuter.getFfmpegPreference().getAudioBitrate());
				log.info( "guessSize:" + guessSize );
				// 誤差あり
				guessSize *= 1.1;
				setProgressMaxBytes( guessSize );
				startTime = System.currentTimeMillis();
			}


			public void endConvert( File file ) {
				setProgress( 100 );
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("[complete:psp]" + file.getAbsolutePath() + "\n\n");
				// The thumbnail is taken from the source file but saved beside the output, with
				// the output name changed to a jpg extension.
				String name = FileNameUtils.getChangedExtensionName( ffmpegExecuter.getCurrentOutputFile() , "jpg", true );

            	File jpegFile = new File( name );
            	ThumbnailManager.makeThumbnail(file, 3, jpegFile );

				setInfoText( "" );
			}
			
			public void faildConvert( File file, String message ){
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("[faild:psp]" + message + "," + file.getAbsolutePath() + "\n\n");
			}

			public void printProcess(String line) {
				// Every ffmpeg line is echoed to the process printer. Only lines FFMpegUtils
				// recognises as progress move the bar and the time text.
				Akj_betasPlugin.getDefault().getProcessPrinter().printError( line );
				if( FFMpegUtils.isProgressString( line )){
					progressedKByte = FFMpegUtils.getProgressSize( line );
					progressBytes( progressedKByte );
					updateInfoText();
				}
			}

			
			public boolean askOverwrite( File output ){
				return FileOverwriteControler.askOverwrite( fileOverwriteControler , output );
			}

			/**
			 * 情報を更新
			 *
			 */
			public void updateInfoText(){
				// Guards against a zero estimate, which would make the ratio below meaningless.
				if( getProgressMaxBytes() == 0 ){
					return;
				}
				String text = "";
				long totalTime = 0;
				long currentTime = System.currentTimeMillis() - startTime ;
				
				if( progressedKByte > 0){
					// Extrapolates linearly from the share done. With a 11000 KB estimate and 2750
					// KB written after 30000 ms, the ratio is 4, the total is 120000 ms and the
					// remaining time is 90000 ms.
					double ratio = (double)getProgressMaxBytes() / progressedKByte;
					totalTime = (long)(currentTime * ratio);
				}
				// Before the first progress line, progressedKByte is 0, totalTime stays 0 and the
				// previous text is kept.
				if( totalTime != 0 ){
					text += Messages.getString("dropsomething.remainTime") + " - ";
					text += FFMpegUtils.toTimeLabel( totalTime - currentTime);
					text += " ";
					text += Messages.getString("dropsomething.currentTime") + " - ";
					text += FFMpegUtils.toTimeLabel( currentTime );
					text += " ";
					text += Messages.getString("dropsomething.totalTime") + " - ";
					text += FFMpegUtils.toTimeLabel( totalTime );
					setInfoText( text );
				}
			}
			
		}

		public boolean isCanConvert() {
			// ffmpeg
			String ffmpegPath = FFMpegUI.getFFmpeg();
			// The ffmpeg check runs before the base-class checks and sets the status bar text that
			// the file chooser shows on refusal.
			if( FFMpegUtils.isFFMpegAvailable( ffmpegPath ) == false ){
				setCantConvertStatusbarMessage( Messages.getString("ffmpeg_statusbar.no_ffmpeg") );
				return false;
			}
	
			return super.isCanConvert();
		}
		public void cancelConvert() {
			// Valid only after beforeConvert has created the executer.
			ffmpegExecuter.cancel();
		}

		public void updateStatus() {
			// Output to a chosen folder needs a folder. Otherwise the tab is marked unable to
			// convert and shows the error in red.
			if( !samefolder.getSelection() && directoryChooser.getFile() == null ){
				setErrorMessage( Messages.getString("dropsomething.choose_folder") );
				setCantConvertStatusbarMessage( Messages.getString("dropsomething.choose_folder") );
				setCanConvert( false );
			}else{
				setMessage( Messages.getString("dropsomething.drag_folder"));
				setCanConvert( true );
			}

			// Overrides the label with an ffmpeg error but leaves the convert flag alone.
			// isCanConvert performs the ffmpeg check that blocks conversion.
			if( FFMpegUtils.isFFMpegAvailable( FFMpegUI.getFFmpeg() ) == false ){
				setErrorMessage( Messages.getString("dropsomething.setup_ffmpeg"));
			}

	        // fileChooser is null until createControls creates it, so earlier calls skip this
	        // step.
	        if(fileChooser != null){
	        	fileChooser.setEnabled( isCanConvert() );
	        }
		}

		public void setMessage( String text ){
			if(dragHere != null){
				// Green text marks the ready state; setErrorMessage uses red.
				dragHere.setForeground( new Color( null, 64,200,64 ) );
				dragHere.setText( text );
			}
			
		}

		public void setErrorMessage( String text ){
			if(dragHere != null){
				dragHere.setForeground( new Color( null, 255,0,0 ) );
				dragHere.setText( text );
			}
		}

		public IPreferenceStore getPreferenceStore() {
			// All keys of this tab, including the unprefixed "pspsetting.*" ones, live in the
			// plugin's own store.
			return Akj_betasPlugin.getDefault().getPreferenceStore();
		}

		public boolean setFocus() {
			return tableViewer.getTable().setFocus();
		}

	}

	/**
	 * Maps a table row to an ffmpeg preference for PSP MP4 output. The ffmpeg path comes from the
	 * global UI setting at call time.
	 */
	public static PSPFFMpegPreference toPreference( PSPMovieSetting setting ){
		PSPFFMpegPreference preference = new PSPFFMpegPreference();

		String ffmpegPath = FFMpegUI.getFFmpeg();
		preference.setFfmpegPath( ffmpegPath );

		preference.setFlags( new String[]{ "bitexact"  } );
		preference.setExtension( "mp4" );
		preference.setFormat( "psp" );
		preference.setCoder(1);
		// video codec 1 is h264
		if( setting.getVideoCodec() == 1 ){
			preference.setVideoCodec("h264");
			preference.setH264HQ( setting.isHighQuality() );
			// Level 21 applies to h264 but may be raised to 30 below by the frame size.
			preference.setLevel( 21 );
		}else{
			preference.setVtag( "mp4v" );
			preference.setVideoCodec("libxvid");
		}
		
		// The target bitrate sits 8 below the setting, while the max rate and buffer equal it: 768
		// gives 760, 768 and 768.
		preference.setVideoBitrate( setting.getVideoBitrate() - 8 );
		preference.setMaxRate( setting.getVideoBitrate() );
		preference.setBufSize( setting.getVideoBitrate() );

		if( setting.getVideoCodec() == 0 ){
		}
		preference.setVideoRate( setting.getVideoRate() );
		preference.setVideoSize( setting.getVideoSize() );
		// These four sizes force level 30 for either codec.
		if( setting.getVideoSize().equals("368x272") ){
			preference.setLevel( 30 );
		}else if( setting.getVideoSize().equals("720x480") ){
			preference.setLevel( 30 );
		}else if( setting.getVideoSize().equals("480x272") ){
			preference.setLevel( 30 );
		}else if( setting.getVideoSize().equals("352x480") ){
			preference.setLevel( 30 );
		}
		// At level 30, the two listed bitrates get larger max rate and buffer. For example,
		// 480x272 at 768 ends with bitrate 760, max rate 4000 and buffer 4000. Other bitrates keep
		// the values set above.
		if( preference.getLevel() == 30 ){
			if( setting.getVideoBitrate() == 768 ){
				preference.setMaxRate( 4000 );
				preference.setBufSize( 4000 );
			}else if( setting.getVideoBitrate() == 1536 ){
				preference.setMaxRate( 10000 );
				preference.setBufSize( 10000 );
			}
		}
		// Audio is always AAC; bitrate, rate and channel count come from the row.
		preference.setAudioCodec( "aac" );
		preference.setAudioBitrate( setting.getAudioBitrate() );
		preference.setAudioRate( setting.getAudioRate() );
		preference.setAudioChannel( setting.getAudioChannel() );
		return preference;
	}

	
}
