/*
 * Shows the files of one folder as a grid of thumbnail figures on a draw2d canvas, and offers a
 * context menu to play, convert, move, rename, seek-enable and select them. openDirectory is the
 * central path. It records the folder to go back to, clears the canvas and rebuilds the path
 * combo. Then it lists subfolders and video files, may rename extensionless FLV files to ".flv",
 * and starts a background thread that puts a thumbnail on each folder figure. File thumbnails load
 * on another thread, and each image is posted back to the UI thread with asyncExec.
 * createPartControl must run first because every other method uses the canvas, combos and menu
 * items it creates; the first openDirectory happens on the first paint, and currentDir,
 * currentFile, sortType and explorerFigure are shared by all the inner classes.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.FilePlayer;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.flvtools.basic.OpenDirectable;
import jp.quadevex.akjrcp.flvtools.basic.SimpleView;
import jp.quadevex.akjrcp.ui.DirectoryList;
import jp.quadevex.akjrcp.util.DropFileListener;
import jp.quadevex.akjrcp.util.DropFileMonitor;
import jp.quadevex.akjrcp.util.FLVChecker;
import jp.quadevex.akjrcp.util.image.ImageUtils;
import jp.quadevex.akjrcp.youtubedl.YoutubeDLListener;
import jp.quadevex.akjrcp.youtubedl.YoutubeDLView;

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
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.ViewPart;

/**
 * The FFMpegExplorerExecuter created by the convert menu items gets this view as its callback and
 * reports progress through startExecute, executingFile and finishExecute. The cancel method
 * forwards a cancel request from the converting dialog to that executer.
 */
public class ExplorerView extends ViewPart implements OpenDirectable,FFMpegExecutable,MonitorCancelable {
	public static Log log = LogFactory.getLog(ExplorerView.class);
	public static final String ID = ExplorerView.class.getName();
	/**
	 * Preference key holding the sort combo index, which is one of the SORT_* values below.
	 */
	public static final String SORT_TYPE = "explorer.sorttype";

	/**
	 * Last thumbnail or folder the user pressed. It is null until the first click, and play,
	 * open-folder and the seek tool act only on this file, not on the whole selection.
	 */
	private File currentFile = null;
    /**
     * Folder currently shown. It stays null until the first openDirectory, and every
     * ThumbnailFigure and FolderFigure resolves its name against it.
     */
    private String currentDir;

	/**
	 * 最初の描画時にディレクトリを開く為、最初の描画処理かをチェックする。
	 */
	private boolean firstPaint = true;
	protected static Image noFFMpegImage;
	protected static Image noSupportImage;
	ConvertingMonitorDialog convertingDialog;
	/**
	 * Set by a convert menu item and reset to null by finishExecute, so cancel and
	 * showConvertingStatus only reach a conversion that is still running.
	 */
	private FFMpegExplorerExecuter ffmpegExecuter;
	String[] assistantNames;
	private int sortType;
	/**
	 * These values are the positions of the sort combo entries in the order createPartControl adds
	 * them; the combo's selection index is stored as sortType without conversion, so the two
	 * orders must stay aligned.
	 */
	public static final int SORT_A_Z = 0;
	public static final int SORT_Z_A = 1;
	public static final int SORT_NEW = 2;
	public static final int SORT_OLD = 3;
	public static final int SORT_BIG = 4;
	public static final int SORT_SMALL = 5;
	static {
		log.info(Messages.getString("explorer.no_support"));
		noFFMpegImage = new Image(Display.getCurrent(),DirectoryList.class.getClassLoader().getResourceAsStream("jp/quadevex/akjrcp/flvtools/resource/" + Messages.getString("explorer.no_ffmpeg")));
		noSupportImage = new Image(Display.getCurrent(),DirectoryList.class.getClassLoader().getResourceAsStream("jp/quadevex/akjrcp/flvtools/resource/" + Messages.getString("explorer.no_support")));
		loadingImage = new Image(Display.getCurrent(),DirectoryList.class.getClassLoader().getResourceAsStream("jp/quadevex/akjrcp/flvtools/resource/" + "loading.png"));
		moveUpPrevImage = new Image(Display.getCurrent(),DirectoryList.class.getClassLoader().getResourceAsStream("jp/quadevex/akjrcp/flvtools/resource/" + "moveup_prev.png"));
		folderImage = new Image(Display.getCurrent(),DirectoryList.class.getClassLoader().getResourceAsStream("jp/quadevex/akjrcp/flvtools/resource/" + "folder_large.png"));
	}
	protected static Image loadingImage;
	protected static Image moveUpPrevImage;
	protected static Image folderImage;

	/**
	 * Only consulted by isFLVFile for names without a dot, where the file content decides.
	 */
	private FLVChecker flvChecker = new FLVChecker();

	/**
	 * Folder that openPrev returns to; openDirectory updates it only when the shown folder
	 * actually changes.
	 */
	private String oldPath;

	/**
	 * 指定したファイルの1階層下のフォルダ内のFLVファイルを検索し、
	 * 拡張子と末尾の(数字)を除いたファイル名のセットを作成する。
	 * @param file 検索対象
	 */

	public void initAssistantName(File file){
		String[] list = file.list();
		// File.list returns null when the path is not a readable folder; the names are then reset
		// to an empty array, so callers never see the previous folder's names.
		if(list == null){
			log.info("secyrity problem:" + file.getAbsolutePath());
			assistantNames = new String[0];
			return;
		}
		FLVFilter filter = new FLVFilter();
		ArrayList tmpNames = new ArrayList();
		if(list != null){
			for(int i = 0;i < list.length;i++){
				File tmp = new File(file,list[i]);
				if(tmp.isDirectory()){
					String[] flvList = tmp.list(filter);
					if(flvList != null){
						for(int j = 0;j < flvList.length;j++){
							// FLVFilter matches ".flv" case-insensitively, so cutting by length
							// also strips ".FLV".
							String flvKey = trimNumberName(flvList[j].substring(0,flvList[j].length() - ".flv".length()));
							tmpNames.remove(flvKey);
							tmpNames.add(flvKey);
						}
					}
				}
			}
		}

		assistantNames = (String[])tmpNames.toArray(new String[0]);
	}


	/**
	 * サムネイル画像を別スレッドで読み込む。
	 */
	public class ImageLoader implements Runnable{
		ArrayList list = new ArrayList();
		public void run() {
			Object[] figure_file = list.toArray();
			Display display = getSite().getShell().getDisplay();
			// Checked once per run. When no ffmpeg is configured, every figure gets noFFMpegImage
			// and no file is read.
			boolean ffmpegAvailable = FFMpegUI.isFFMpegOrPureFFMpegAvailable(FFMpegUI.getFFmpegOrPureFFMpeg());
			for (int i = 0; i < figure_file.length; i++) {
				Object[] th_file = (Object[])figure_file[i];
				ThumbnailFigure figure = (ThumbnailFigure)th_file[0];

				Image img = null;
				if(ffmpegAvailable){
					// loadThumbnail receives noSupportImage as the image to use when no thumbnail
					// can be made for the file.
					img = ThumbnailManager.loadThumbnail((File)th_file[1],ExplorerView.noSupportImage);
				}else{
					img = ExplorerView.noFFMpegImage;
				}
				// The site or shell may be gone if the view closed while thumbnails loaded; in
				// that case the remaining images are dropped.
				if(getSite() != null && getSite().getShell() != null){
					if(getSite().getShell().getDisplay() != null){
						// Figures may only be changed on the UI thread, so each image is queued
						// with asyncExec and this loader thread does not wait for it.
						display.asyncExec(new SetImage(img,figure));
					}else{
						log.warn("display null");
					}
				}
			}
		}
		/**
		 * 読み込むイメージの設定を登録する。
		 *
		 */
		public void add(ThumbnailFigure figure,File file){
			list.add(new Object[]{figure,file});
		}
	}
	/**
	 * SWTのUIスレッド側でイメージを設定する。
	 */
	public class SetImage implements Runnable{
		Image img;
		ThumbnailFigure figure;
		public SetImage(Image img,ThumbnailFigure figure){
			this.img = img;
			this.figure = figure;
		}
		public void run() {
			figure.setImage(img);
		}

	}

	/**
	 * Strips a final "(n)" group only when everything between the last "(" and the closing ")" is
	 * a digit. For example, "show(12)" becomes "show", "show(ab)" stays, and "show()" becomes
	 * "show" because an empty group passes the digit loop. A name ending in ")" with no "(" is
	 * returned unchanged.
	 */
	private String trimNumberName(String name) {
		String newName = name;
		if(name.endsWith(")")){
			int x = name.lastIndexOf("(");
			if(x != -1){
				String digi = name.substring(x + 1,name.length() -1);

				boolean isDigit = true;
				for(int i = 0;i< digi.length();i++){
					if(! Character.isDigit(digi.charAt(i))){
						isDigit = false;
						break;
					}
				}
				if(isDigit)newName = name.substring(0,x);
				return newName;
			}
		}
		return newName;
	}
	public class FLVFilter implements FilenameFilter{
		public boolean accept(File arg0, String arg1) {
			return arg1.toLowerCase().endsWith(".flv");
		}
	}
	/**
	 * Runs on the UI thread through ExecExecuter's syncExec rather than as a started thread, which
	 * lets it disable the ActionValues widgets directly.
	 */
	public class MoveAction extends Thread{
		public void run(){
			ActionValues[] values = (ActionValues[])actionValueList.toArray(new ActionValues[0]);
			//移動の為に選択オブジェクトを無効にする。
			for(int i = 0;i < values.length;i++){
				values[i].setEnabled(false);
			}

			for(int i = 0;i < values.length;i++){
				execMove(values[i]);
			}
			// Rebuilding the current folder drops figures whose files were moved away.
			openDirectory(currentDir);

		}
		/**
		 * The path always ends in ".flv". With parent "/v", folder "sub" and name "clip.FLV", the
		 * path is "/v/sub/clip.flv". An empty folder name keeps the file in its own folder.
		 */
		private void execMove(ActionValues values){
			File parent = values.getFile().getParentFile();
			String path = parent.getAbsolutePath();
			String dir = values.getNewDirectory();
			if(dir.length() > 0){
				path += File.separator + dir;
			}
			path += File.separator + trim(values.getNewName());
			path += ".flv";
			// When the target equals the source nothing happens; otherwise getEmptyFileName would
			// find the file itself and rename it to "(1)".
			if(values.getFile().getAbsolutePath().equals(path)){
			}else{
				log.info("rename to:" + path);
				File renameFile = new File(path);
				File emptyName = getEmptyFileName(renameFile);
				// A failed rename is only logged, and the loop in run carries on with the next
				// entry.
				boolean result = values.getFile().renameTo(emptyName);
				if(!result)log.warn("rename faild:" + emptyName.getAbsolutePath());
			}
		}
		/**
		 * Removes a ".flv" ending in any case so that the ".flv" appended by execMove is not
		 * doubled: "a.FLV" becomes "a" and the target ends in "a.flv".
		 */
		private String trim(String name) {
			if(name.toLowerCase().endsWith(".flv")){
				name = name.substring(0,name.length() - 4);
			}
			return name;
		}
	}

	/**
	 * 環境設定で変更されたディレクトリのパスに変えてコンボを更新する。
	 *
	 */
	private void updateExplorerPaths() {
		String paths = Akj_betasPlugin.getDefault().getPreferenceStore().getString("explorer.paths");
		String[] path = paths.split(File.pathSeparator);
		directoryPaths.removeAll();
		for(int i = 0;i < path.length;i++){
			directoryPaths.add(path[i]);
		}
		// ExplorerPathChange calls openDirectory, so it is detached while the selection is set
		// here and attached again afterwards. This keeps openDirectory, which itself calls this
		// method, from reacting to its own combo update.
		directoryPaths.removeSelectionListener(explorerPathChange);
		if(currentDir != null){
			boolean find = false;
			for(int i = 0;i < path.length;i++){
				if(path[i].equals(currentDir)){
					directoryPaths.select(i);
					find = true;
					break;
				}
			}
			// A folder that is not among the configured paths is appended as the last item and
			// selected. For example, paths "A" and "B" with currentDir "C" give items A, B and C
			// with index 2 selected.
			if(! find){
				directoryPaths.add(currentDir);
				directoryPaths.select(directoryPaths.getItemCount()-1);
			}
		}else{
			directoryPaths.select(0);
		}
		directoryPaths.addSelectionListener(explorerPathChange);
		// The move-to-paths submenu reads the same preference, so it is rebuilt together with the
		// combo.
		updateMovePathsMenus();
	}
	/**
	 * Listens to the workbench preference store. A change to either ffmpeg path recomputes which
	 * convert items are enabled, then reloads so thumbnails are regenerated with or without
	 * ffmpeg.
	 */
	public class SettingMonitor2 implements IPropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			if(event.getProperty().equals("ffmpeg.ffmpeg_path")){
				ffmpegEnableChanged(FFMpegUI.getFFmpeg(),FFMpegUI.getPureFFmpeg());
				reload();
			}else if(event.getProperty().equals("ffmpeg.pure_ffmpeg_path")){
				ffmpegEnableChanged(FFMpegUI.getFFmpeg(),FFMpegUI.getPureFFmpeg());
				reload();
			}
		}
	}
	/**
	 * Listens to the plugin preferences. Paths rebuild the combo, the seek tool path toggles the
	 * seek item, and the four listed conversion settings recompute convert enablement. Any other
	 * key is only logged.
	 */
	public class SettingMonitor implements Preferences.IPropertyChangeListener {
		public void propertyChange(Preferences.PropertyChangeEvent event) {
			log.info(event.getProperty());
			if(event.getProperty().equals("explorer.paths")){
				updateExplorerPaths();
			}else if(event.getProperty().equals("flvtool2_path")){
				enableseek.setEnabled(isEnableFLVTool2());
			}else{
				String[] settins = new String[]{
						"avisetting.audio",
						"avisetting.video",
						"mpegsetting.audio",
						"wmvsetting.audio",
				};
				for(int i = 0;i < settins.length;i++){
					if(event.getProperty().equals(settins[i])){
						ffmpegEnableChanged(FFMpegUI.getFFmpeg(),FFMpegUI.getPureFFmpeg());
						return;
					}
				}
			}
		}
	}

	private MenuItem pspMenuItem;
	private MenuItem mpegMenuItem;
	private MenuItem wmvMenuItem;
	private MenuItem aviMenuItem;
	private MenuItem mp3MenuItem;

	private MenuItem wavMenuItem;
    /**
     * When both paths are null the whole convert cascade is disabled and its items keep their
     * previous state. With only the pure binary, psp and mp3 are off and avi, mpg and wmv follow
     * canPureFFMpeg. With the full binary those five are all enabled. The wav, jpeg and png items
     * are never changed here.
     */
    public void ffmpegEnableChanged(String ffmpeg,String pureffmpeg){
    	if(ffmpeg == null && pureffmpeg == null){
    		convert.setEnabled(false);
    	}else{
    		convert.setEnabled(true);
    		if(ffmpeg == null){
    			//pure ffmpegの制限をチェックする。
				pspMenuItem.setEnabled(false);
				mp3MenuItem.setEnabled(false);
				aviMenuItem.setEnabled(FFMpegExplorerExecuter.canPureFFMpeg("avi"));
				mpegMenuItem.setEnabled(FFMpegExplorerExecuter.canPureFFMpeg("mpg"));
				wmvMenuItem.setEnabled(FFMpegExplorerExecuter.canPureFFMpeg("wmv"));
			}else{
				pspMenuItem.setEnabled(true);
				wmvMenuItem.setEnabled(true);
				mp3MenuItem.setEnabled(true);
				aviMenuItem.setEnabled(true);
				mpegMenuItem.setEnabled(true);
			}
    	}
    }

	/**
     * 重複しないファイル名を返す。
     * ファイルが存在しなければ、そのファイルインスタンスを返す。
     * ファイルが存在する場合、(1),(2),(3)...とインクリメントした名前のファイルインスタンスを生成し返す。
     */
	public static File getEmptyFileName(File file) {
		if(! file.exists())return file;
		String fileName = file.getName();
		String head = fileName, ext = "";
		int e = fileName.lastIndexOf(".");
		if(e != -1){
			ext = fileName.substring(e);
			head = fileName.substring(0,e);
		}

		int index = 1;
		File newFile = null;
		// The null test forces at least one candidate to be built, because the original file is
		// already known to exist.
		while(newFile == null || newFile.exists()){
			String newName = head + "(" + index + ")" + ext;
			newFile = new File(file.getParentFile(),newName);
			index++;
		}
		return newFile;
	}

	/**
	 * Focus returns to the canvas after opening so that Ctrl+A, handled by the canvas key
	 * listener, works right away.
	 */
	public class ExplorerPathChange implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			String dir = directoryPaths.getItem(directoryPaths.getSelectionIndex());
			openDirectory(dir);
			canvas.forceFocus();
		}
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}
	public class ExecExecuter implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			// syncExec calls MoveAction.run on the UI thread and blocks until it returns; the
			// Thread object is never started.
			PlatformUI.getWorkbench().getDisplay().syncExec(new MoveAction());
		}
		public void widgetDefaultSelected(SelectionEvent e) {
		}

	}
	public ExplorerView() {
		// Anonymous listeners inside createPartControl pass self to FFMpegExplorerExecuter and
		// RenameDialog as this view.
		self = this;
	}

	/**
	 * ディレクトリを決定する。
	 * 共通のロジックを使用(SimpleView)
	 */
	public String findBaseDir() {
		String baseDir = SimpleView.findBaseDir();
		return baseDir;
	}
    ExplorerView self;
	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite root) {
		// Builds, in order: a control row with reload, the path combo and the sort combo; the
		// canvas with a StackLayout root; and the popup menu. Convert enablement is applied only
		// after every menu item exists. The first folder is opened by the paint listener, not
		// here.
		ThumbnailManager.clearThumbnails();

		root.setLayout(new GridLayout(1, false));

		Composite controler = new Composite(root, SWT.NONE);
		controler.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    controler.setLayout(new GridLayout(3, false));

	    Button reloadButton = new Button(controler,SWT.NONE);
	    reloadButton.setText(Messages.getString("reload"));
	    reloadButton.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				reload();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
	    });

		directoryPaths = new CCombo(controler,SWT.READ_ONLY);
		explorerPathChange = new ExplorerPathChange();
		GridData datax = new GridData(GridData.FILL_HORIZONTAL);
	    directoryPaths.setLayoutData(datax);
        CCombo st = new CCombo(controler,SWT.READ_ONLY);
        st.add(Messages.getString("sort.az"));
        st.add(Messages.getString("sort.za"));
        st.add(Messages.getString("sort.new"));
        st.add(Messages.getString("sort.old"));
        st.add(Messages.getString("sort.big"));
        st.add(Messages.getString("sort.small"));
        // The stored index selects the sort entry; an unset int preference reads as 0, which is
        // SORT_A_Z.
        sortType = Akj_betasPlugin.getDefault().getPreferenceStore().getInt(SORT_TYPE);
        st.select(sortType);
        st.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				// The new index is stored, and reload lists the folder again through
				// FLVListComparator with the new order.
				sortType = ((CCombo)e.getSource()).getSelectionIndex();
			    Akj_betasPlugin.getDefault().getPreferenceStore().setValue(SORT_TYPE,sortType);
				reload();
			}
        });

		canvas = new FigureCanvas(root);
		canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
        rootFigure = new Figure();
        canvas.setContents(rootFigure);
        canvas.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
				log.info(e);
				// The state mask must equal CTRL exactly, so Ctrl+Shift+A does not select all.
				if(e.stateMask == SWT.CTRL && e.keyCode == 'a'){
					selectAllThumbnail();
				}
			}
        });
        // The root holds one Explorer panel at a time. Resizing revalidates it so that
        // CustomFlowLayout wraps the thumbnails again to the new width.
        rootFigure.setLayoutManager(new StackLayout());
        canvas.addControlListener(new ResizeMonitor(rootFigure));

        final Menu menu = new Menu(canvas);
		canvasPopup = menu;
        canvas.setMenu(menu);

        final MenuItem player = new MenuItem(menu,SWT.CASCADE);
        player.setText(Messages.getString("explorer.play"));
        final Menu playMenu = new Menu(player);
        player.setMenu(playMenu);

        MenuItem systemPlayItem = new MenuItem(playMenu,SWT.PUSH);
        systemPlayItem.setText(Messages.getString("explorer.System-Player"));
        systemPlayItem.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				// currentFile can be a folder after a FolderFigure click, so the system player is
				// used only for regular files.
				if(currentFile != null && currentFile.isFile()){
					jp.quadevex.akjrcp.akj_betas.FilePlayer.play(currentFile,"flv");
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });

        MenuItem flowPlayItem = new MenuItem(playMenu,SWT.PUSH);
        flowPlayItem.setText(Messages.getString("explorer.flowPlayer"));
        flowPlayItem.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				playFlowPlayer(currentFile);
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });

        convert = new MenuItem(menu,SWT.CASCADE);
        convert.setText(Messages.getString("explorer.convert"));
        Menu convertMenu = new Menu(convert);
        convert.setMenu(convertMenu);

        MenuItem movie = new MenuItem(convertMenu,SWT.CASCADE);
        movie.setText(Messages.getString("explorer.movie"));
        Menu movieMenu = new Menu(movie);
        movie.setMenu(movieMenu);

        pspMenuItem = new MenuItem(movieMenu,SWT.PUSH);
        pspMenuItem.setText(Messages.getString("explorer.psp"));
        pspMenuItem.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				// Each convert item builds a new executer with this view as callback, applies the
				// export folder preference, passes the selected files in figure order and starts
				// it. The remaining items repeat this with their own extension.
				ffmpegExecuter = new FFMpegExplorerExecuter(self);
				ffmpegExecuter.setExtension("psp");
				setExportBaseDir(ffmpegExecuter);
				ffmpegExecuter.setConvertingFile(toSelectionFiles());
				ffmpegExecuter.startExecute();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });


        mpegMenuItem = new MenuItem(movieMenu,SWT.PUSH);
        mpegMenuItem.setText(Messages.getString("explorer.mpeg"));
        mpegMenuItem.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				ffmpegExecuter = new FFMpegExplorerExecuter(self);
				ffmpegExecuter.setExtension("mpg");
				setExportBaseDir(ffmpegExecuter);
				ffmpegExecuter.setConvertingFile(toSelectionFiles());
				ffmpegExecuter.startExecute();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });



        wmvMenuItem = new MenuItem(movieMenu,SWT.PUSH);
        wmvMenuItem.setText(Messages.getString("explorer.wmv"));
        wmvMenuItem.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				ffmpegExecuter = new FFMpegExplorerExecuter(self);
				ffmpegExecuter.setExtension("wmv");
				setExportBaseDir(ffmpegExecuter);
				ffmpegExecuter.setConvertingFile(toSelectionFiles());
				ffmpegExecuter.startExecute();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });

        aviMenuItem = new MenuItem(movieMenu,SWT.PUSH);
        aviMenuItem.setText(Messages.getString("explorer.avi"));
        aviMenuItem.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				ffmpegExecuter = new FFMpegExplorerExecuter(self);
				ffmpegExecuter.setExtension("avi");
				setExportBaseDir(ffmpegExecuter);
				ffmpegExecuter.setConvertingFile(toSelectionFiles());

				ffmpegExecuter.startExecute();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });



        MenuItem audio = new MenuItem(convertMenu,SWT.CASCADE);
        audio.setText(Messages.getString("explorer.audio"));
        Menu audioMenu = new Menu(audio);
        audio.setMenu(audioMenu);


        mp3MenuItem = new MenuItem(audioMenu,SWT.PUSH);
        mp3MenuItem.setText(Messages.getString("explorer.mp3"));
        mp3MenuItem.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				ffmpegExecuter = new FFMpegExplorerExecuter(self);
				ffmpegExecuter.setExtension("mp3");
				setExportBaseDir(ffmpegExecuter);
				ffmpegExecuter.setConvertingFile(toSelectionFiles());

				ffmpegExecuter.startExecute();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });

        wavMenuItem = new MenuItem(audioMenu,SWT.PUSH);
        wavMenuItem.setText(Messages.getString("explorer.wav"));
        wavMenuItem.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				ffmpegExecuter = new FFMpegExplorerExecuter(self);
				ffmpegExecuter.setExtension("wav");
				setExportBaseDir(ffmpegExecuter);
				ffmpegExecuter.setConvertingFile(toSelectionFiles());

				ffmpegExecuter.startExecute();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });




        MenuItem image = new MenuItem(convertMenu,SWT.CASCADE);
        image.setText(Messages.getString("explorer.image"));
        Menu imageMenu = new Menu(image);
        image.setMenu(imageMenu);
        MenuItem jpeg = new MenuItem(imageMenu,SWT.PUSH);
        jpeg.setText(Messages.getString("explorer.jpeg"));
        jpeg.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				ffmpegExecuter = new FFMpegExplorerExecuter(self);
				ffmpegExecuter.setExtension("jpg");
				setExportBaseDir(ffmpegExecuter);
				ffmpegExecuter.setConvertingFile(toSelectionFiles());

				ffmpegExecuter.startExecute();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });

        MenuItem png = new MenuItem(imageMenu,SWT.PUSH);
        png.setText(Messages.getString("explorer.png"));
        png.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				ffmpegExecuter = new FFMpegExplorerExecuter(self);
				ffmpegExecuter.setExtension("png");
				setExportBaseDir(ffmpegExecuter);
				ffmpegExecuter.setConvertingFile(toSelectionFiles());

				ffmpegExecuter.startExecute();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });

        MenuItem makeThumbnail = new MenuItem(menu,SWT.PUSH);
        makeThumbnail.setText(Messages.getString("explorer.makeThumbnail"));
        makeThumbnail.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				// The preview opens for the first selected file only; with no selection nothing
				// opens.
				File[] files = toSelectionFiles();
				if(files.length > 0){
				    // ウィンドウのシェルを作成します
					Shell shell = new Shell(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell());
					shell.setText("hello");
					shell.setSize(660, 480);
					ThumnailPreviewWindow dialog = new ThumnailPreviewWindow(shell,files[0].getAbsolutePath());
					dialog.open();
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });


		// The initial enablement uses the plugin's ffmpeg paths; later changes arrive through
		// SettingMonitor and SettingMonitor2.
		ffmpegEnableChanged(
				Akj_betasPlugin.getDefault().getFFmpeg(),
				Akj_betasPlugin.getDefault().getPureFFmpeg());


        new MenuItem(menu,SWT.SEPARATOR);

        // Both cascades are created empty here. The move-to-folder submenu only gets entries after
        // FolderThumbnailChecker reports which subfolders hold FLV files.
        moveDirs = new MenuItem(menu,SWT.CASCADE);
        movePaths = new MenuItem(menu,SWT.CASCADE);
        updateMovePathsMenus();
        updateMoveDirsMenus(new String[0]);

        new MenuItem(menu,SWT.SEPARATOR);

		renameFile = new  MenuItem(menu,SWT.PUSH);
        renameFile.setText(Messages.getString("explorer.rename_file"));
        renameFile.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				renameFile();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });

        enableseek = new  MenuItem(menu,SWT.PUSH);
        enableseek.setText(Messages.getString("enable_seek"));
		enableseek.setEnabled(isEnableFLVTool2());
        enableseek.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				callFLVTool2();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });

        new MenuItem(menu,SWT.SEPARATOR);
        MenuItem selectAll = new MenuItem(menu,SWT.PUSH);
        selectAll.setText(Messages.getString("explorer.select_all"));
        selectAll.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				selectAllThumbnail();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });

        new MenuItem(menu,SWT.SEPARATOR);
        MenuItem openDir = new MenuItem(menu,SWT.PUSH);
        openDir.setText(Messages.getString("explorer.open_dir"));
        openDir.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				openFolder();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
		    }
        });


		// The flag is cleared before the folder is opened, so later repaints never reopen the base
		// folder.
		root.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if(firstPaint){
					firstPaint = false;
					openDirectory(findBaseDir());
				}
			}
		});
		new DropFileMonitor(canvas,new DropOpen());
		settingMonitor = new SettingMonitor();
		// Both preference listeners and the download listener registered here are removed in
		// dispose.
		Akj_betasPlugin.getDefault().getPluginPreferences().addPropertyChangeListener(settingMonitor);
		settingMonitor2 = new SettingMonitor2();
		PlatformUI.getPreferenceStore().addPropertyChangeListener(settingMonitor2);

        // A failure to register with YoutubeDLView is logged, and the view still works without
        // automatic reloads.
        try{
            youtubeDownloaded = new YoutubeDownloaded();
            YoutubeDLView.youtubeDLListeners.add(youtubeDownloaded);
        }catch(Exception e){
            log.warn(e);
        }
	}

	private SettingMonitor settingMonitor;
	private SettingMonitor2 settingMonitor2;
	private YoutubeDownloaded youtubeDownloaded;

	/**
	 * Each listener is removed only if createPartControl got far enough to register it.
	 */
	public void dispose() {
		if(settingMonitor != null)Akj_betasPlugin.getDefault().getPluginPreferences().removePropertyChangeListener(settingMonitor);
		if(settingMonitor2 != null)PlatformUI.getPreferenceStore().removePropertyChangeListener(settingMonitor2);
		if(youtubeDownloaded != null){
			try{
				YoutubeDLView.youtubeDLListeners.remove(youtubeDownloaded);
			}catch(Exception e){
				log.warn(e);
			}
		}
		super.dispose();
	}

	/**
	 * Nothing happens before the first thumbnail or folder has been pressed.
	 */
	public void openFolder() {
		if(currentFile == null)return;
		File dir;
		if(currentFile.isDirectory()){
			dir = currentFile;
		}else{
			dir = currentFile.getParentFile();
		}

		// the desktop's file manager opens the folder of the selected file, or the selected folder
		Program.launch(dir.getAbsolutePath());

	}

	/**
	 * このメニューはcurrentDir以下のフォルダ名のみのリストでメニューを作成する。
	 * その為、あらかじめフォルダ名のリストを作っておき、それをこちらに渡して
	 * 使用する。
	 */
	private void updateMoveDirsMenus(String[] dirs) {
		if(moveDirMenu != null)moveDirMenu.dispose();
		moveDirMenu = new Menu(movePaths);
        moveDirs.setMenu(moveDirMenu);

		moveDirs.setText(Messages.getString("explorer.move_dirs"));
        for(int i = 0;i < dirs.length;i++){
            MenuItem movePath = new MenuItem(moveDirMenu,SWT.PUSH);
            movePath.setText(dirs[i]);
            movePath.addSelectionListener(new MoveFLVToDir(new File(currentDir, dirs[i]).getAbsolutePath()));
        }
	}
	/**
	 * Holds one absolute target folder per menu item and moves the current selection there when
	 * the item is chosen.
	 */
	public class MoveFLVToDir implements SelectionListener{
        private String dir;
        public MoveFLVToDir(String path){
            this.dir = path;
        }
        public void widgetDefaultSelected(SelectionEvent e) {
        }
        public void widgetSelected(SelectionEvent e) {
            moveDirectory(dir);
        }

    }
    /**
     * Each item shows only the last segment of a configured path but moves files to the full path.
     */
    public void updateMovePathsMenus() {
		if(movePathMenu != null)movePathMenu.dispose();
        movePathMenu = new Menu(movePaths);
        movePaths.setMenu(movePathMenu);

        movePaths.setText(Messages.getString("explorer.move_paths"));
        String paths = Akj_betasPlugin.getDefault().getPreferenceStore().getString("explorer.paths");
        String[] path = paths.split(File.pathSeparator);
        for(int i = 0;i < path.length;i++){
            MenuItem movePath = new MenuItem(movePathMenu,SWT.PUSH);
            movePath.setText(new File(path[i]).getName());
            movePath.addSelectionListener(new MoveFLVToDir(path[i]));
        }
    }


	/**
	 * Each selected file goes into path with its extension changed to "flv" by FileNameUtils. A
	 * differing target is made unique with getEmptyFileName. A file already at its target is
	 * renamed to itself, and failures are only logged before the reload.
	 */
	public void moveDirectory(String path) {
		File[] selectFile = toSelectionFiles();
		for(int i = 0;i < selectFile.length;i++){
			File newFile = new File(path, selectFile[i].getName());
			String renameFile = FileNameUtils.getChangedExtensionName(newFile,"flv");
			File target = new File(renameFile);
			if(! target.getAbsolutePath().equals(selectFile[i].getAbsolutePath()))target = getEmptyFileName(target);
			boolean result = selectFile[i].renameTo(target);
			if(! result)log.warn("move faild: from " + selectFile[i] + " to " + renameFile);
		}
		reload();
	}


	/**
	 * Lists currentDir again; oldPath is kept because openDirectory leaves it alone when the
	 * folder does not change.
	 */
	public void reload() {
		log.info("reload:" + currentDir);
		openDirectory(currentDir);
		canvas.forceFocus();
	}

	/**
	 * Reload happens only when the dialog ends with OK, so a cancelled rename leaves the figures
	 * as they are.
	 */
	public void renameFile() {
		RenameDialog dialog = new RenameDialog(self.getSite());
		dialog.setFiles(toSelectionFiles());
		dialog.open();
		int returncode = dialog.getReturnCode();
		if(returncode == Window.OK){
			reload();
		}
	}

	/**
	 * Files come back in figure order, that is, the current sort order.
	 */
	private File[] toSelectionFiles() {
		ThumbnailFigure[] figures = explorerFigure.getSelectionThumbnails();
		File[] file = new File[figures.length];
		for(int i = 0;i < file.length;i++){
			file[i] = figures[i].toFile();
		}
		return file;
	}
	private boolean isEnableFLVTool2() {
		String path = Akj_betasPlugin.getDefault().getPreferenceStore().getString("flvtool2_path");
		// The same test as callFLVTool2 applies: the file must exist.
		if(new File(path).isFile())return true;

		return false;
	}
	/**
	 * Acts on currentFile only, not on the selection, and does nothing when the tool file or
	 * currentFile is missing. The option passed is "-U" when the tool path contains "akj_friends",
	 * otherwise "u". waitFor blocks the calling thread until the process exits.
	 */
	public void callFLVTool2(){
        Runtime runtime = Runtime.getRuntime();
		String path = Akj_betasPlugin.getDefault().getPreferenceStore().getString("flvtool2_path");
		File file;
		file = new File(path);
		if(! file.isFile()){
			return;
		}
		if(currentFile == null){
			return;
		}
		String[] args;
		if(path.indexOf("akj_friends") != -1){
			args = new String[]{path,"-U",currentFile.getAbsolutePath()};
		}else{
			args = new String[]{path,"u",currentFile.getAbsolutePath()};
		}

		try {
			WorkbenchWindow workbenchWindow = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IProgressMonitor convertMonitor = workbenchWindow.getStatusLineManager().getProgressMonitor();

			Process p = runtime.exec(args);
			try {
				p.waitFor();
				convertMonitor.done();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends a progress monitor task when run, so it can be queued for the UI thread.
	 */
	public class DoneProgressMonitor implements Runnable{
		IProgressMonitor monitor;
		public DoneProgressMonitor(IProgressMonitor monitor){
			this.monitor = monitor;
		}
		public void run() {
			monitor.done();
		}
	}
	/**
	 * Starts a progress monitor task with the given text and step count when run.
	 */
	public class SetProgressMonitor implements Runnable{
		IProgressMonitor monitor;
		String text;
		int step;
		public SetProgressMonitor(IProgressMonitor monitor,String text,int step){
			this.monitor = monitor;
			this.text = text;
			this.step = step;
		}
		public void run() {
			monitor.beginTask(text, step);
		}
	}
	/**
	 * initList adds one of these as the first child of every Explorer. A double click whose y is
	 * below 60 opens the parent folder; any other double click calls openPrev.
	 */
	public class MoveUpPrevNextFigure extends Panel {
		Label titleLabel;
		Label imageLabel;
		public void setImage(Image img){
			if(img != null){
				imageLabel.setIcon(img);
			}else{
				log.info("setimage:" + getLabel());
			}
		}
		public String getLabel(){
			return titleLabel.getText();
		}
		public void setLabel(String text){
			titleLabel.setText(text);
		}
		public MoveUpPrevNextFigure(String label,Image img){
			setLayoutManager(new FlowLayout(false));
			imageLabel = new Label(img);
			imageLabel.setToolTip(new Label(label));
			add(imageLabel);
			titleLabel = new Label(label);
			add(titleLabel);
			// This tooltip replaces the one set from label in the constructor, so the image always
			// shows the move-up text.
			imageLabel.setToolTip(new Label(Messages.getString("moveup_directory")));
			setBorder(new MarginBorder(2));
			addMouseListener(new org.eclipse.draw2d.MouseListener(){
				public void mousePressed(org.eclipse.draw2d.MouseEvent arg0) {
				}
				public void mouseReleased(org.eclipse.draw2d.MouseEvent arg0) {
				}
				public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent event) {
					if(event.y<60){
						// getParent returns null at a filesystem root, and the click is then
						// ignored.
						String path = new File(currentDir).getParent();
						log.info(path);
						if(path != null)openDirectory(path);
					}else if(event.x < 80){
						openPrev();
					}else{
						openPrev();
					}
				}

			});
		}
	}

	/**
	 * 表示対象のフォルダサムネイルを表示する
	 * <p>表示対象のフォルダの内部にサムネイルになるべきファイルを検索し、サムネイルを作成、表示する。</p>
	 * <p>表示対象のフォルダは最上階層で最初に見つかったFLVファイルがサムネイルになる。</p>
	 * <p>
	 * フォルダの動画ファイルを検索する際に、ファイル長が1K以下のファイルを除外する。
	 * </p>
	 */
	public class FolderThumbnailChecker extends Thread{
		private String targetDir;
		public FolderThumbnailChecker(String dir){
			targetDir = dir;
		}
		/* (非 Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Runs off the UI thread. For each FolderFigure, the first listed ".flv" entry over
			// 1024 bytes is scaled to 120 by 90 and handed to the UI thread with syncExec, and the
			// folder name is collected.
			List list = explorerFigure.getChildren();
			List dirNames = new ArrayList();
			// The loop stops as soon as another folder is opened, so thumbnails of the old folder
			// are not pushed onto the new one.
			for(int i = 0;i < list.size() && targetDir.equals(currentDir);i++){
				if(list.get(i) instanceof FolderFigure){
					FolderFigure ffigure = (FolderFigure)list.get(i);
					String dirName = ffigure.realName;
					File dir = new File(targetDir, dirName);
					String[] first = dir.list();
					// An unreadable folder is treated as empty and gets no thumbnail.
					if(first == null)first = new String[0];
					for(int j = 0;j < first.length;j++){
						if(first[j].toLowerCase().endsWith(".flv") &&
								new File(dir,first[j]).length() > 1024
						){
							Image img = ThumbnailManager.loadThumbnail(new File(dir,first[j]),noFFMpegImage);
							Image thumb = ImageUtils.createThumbnail(img,120,90);
							PlatformUI.getWorkbench().getDisplay().syncExec(new SetLabelExec(ffigure.getThumnailLabel(),thumb));
							dirNames.add(dirName);
							break;
						}
					}
				}
			}
			// The collected names rebuild the move-to-folder submenu on the UI thread, without
			// this thread waiting.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new UpdateMoveDirsMenu((String[])dirNames.toArray(new String[0])));
			log.info("done,folderCheck:" + targetDir);
		}
	}
	/**
	 * Subclasses Thread but is only passed to asyncExec, so run executes on the UI thread.
	 */
	public class UpdateMoveDirsMenu extends Thread{
		private String[] dirs;
		public UpdateMoveDirsMenu(String[] dirs){
			this.dirs = dirs;
		}
		public void run(){
			updateMoveDirsMenus(dirs);
		}
	}


	/**
	 * Passed to syncExec, so the icon is set on the UI thread while FolderThumbnailChecker waits.
	 */
	public class SetLabelExec extends Thread{
		private Label label;
		private Image icon;

		public SetLabelExec(
				Label label,Image icon
		){
			 this.label = label;
			 this.icon = icon;
		}

		public void run() {
			label.setIcon(icon);
		}

	}
	/**
	 * realName keeps the full folder name while the title shows at most 16 characters. The
	 * thumbnail label is stacked inside the folder icon label so the preview draws over it.
	 * setSelection does nothing, so folders never join the selection.
	 */
	public class FolderFigure extends Panel {
		private String realName;
		Label titleLabel;
		Label imageLabel;
		private Label thumnailLabel;

		public Label getThumnailLabel() {
			return thumnailLabel;
		}
		public void setThumnailLabel(Label thumnailLabel) {
			this.thumnailLabel = thumnailLabel;
		}

		public void setSelection(boolean b){
		}
		public void setImage(Image img){
			if(img != null){
				imageLabel.setIcon(img);
			}else{
				log.info("setimage:" + getLabel());
			}
		}
		public String getLabel(){
			return titleLabel.getText();
		}
		public void setLabel(String text){
			titleLabel.setText(text);
		}
		public FolderFigure(String label,Image img){
			realName = label;
			setLayoutManager(new FlowLayout(false));
			imageLabel = new Label(img);
			imageLabel.setToolTip(new Label(label));
			add(imageLabel);
			titleLabel = new Label(trimTitle(label));
			add(titleLabel);
			thumnailLabel = new Label();
			thumnailLabel.setBorder(new MarginBorder(1));

			imageLabel.setLayoutManager(new StackLayout());
			imageLabel.add(thumnailLabel);
			setBorder(new MarginBorder(2));
			addMouseListener(new org.eclipse.draw2d.MouseListener(){
				public void mousePressed(org.eclipse.draw2d.MouseEvent arg0) {
				}
				public void mouseReleased(org.eclipse.draw2d.MouseEvent arg0) {
					// Pressing a folder makes it currentFile, so open-folder and the play items
					// see the folder.
					currentFile = new File(currentDir,realName);
				}
				public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent arg0) {
					File dir = new File(currentDir,realName);
					openDirectory(dir.getAbsolutePath());
				}

			});
		}
		/**
		 * Keeps the first 16 characters: a 20-character name shows as its first 16, and shorter
		 * names stay whole.
		 */
		public String trimTitle(String name) {
			return name.substring(0,Math.min(16,name.length()));
		}

	}
	/**
	 * getSelectionThumbnails returns the selected ThumbnailFigures in child order and skips folder
	 * and move-up figures.
	 */
	public static class Explorer extends Panel {
		public ThumbnailFigure[] getSelectionThumbnails(){
			List list = new ArrayList();
			Figure[] figures = (Figure[])getChildren().toArray(new Figure[0]);
			for(int i = 0;i < figures.length;i++){
				if(figures[i] instanceof ThumbnailFigure){
					if(((ThumbnailFigure)figures[i]).isSelection()){
						list.add(figures[i]);
					}
				}
			}
			return (ThumbnailFigure[])list.toArray(new ThumbnailFigure[0]);
		}
	}

	private Explorer explorerFigure;
	/**
	 * The executer's folder is set only when "explorer.export_same_directory" is false and a
	 * folder is configured; otherwise nothing is passed to it.
	 */
	public void setExportBaseDir(FFMpegExplorerExecuter executer) {
		boolean isSame = Akj_betasPlugin.getDefault().getPreferenceStore().getBoolean("explorer.export_same_directory");
		String path = Akj_betasPlugin.getDefault().getPreferenceStore().getString("explorer.export_directory");
		if(! isSame && path.length() > 0 ){
			executer.setExportBaseDir(new File(path));
		}
	}
	/**
	 * realName is the file name without its extension. hasExtension is false for a dotless file
	 * that passed the content check, and extension is set only for files listed through the
	 * supported-extensions preference.
	 */
	public class ThumbnailFigure extends Panel{
		Label titleLabel;
		Label imageLabel;
		boolean hasExtension = true;
		boolean selection;
		LineBorder lineBorder;
		MarginBorder marginBorder;
		private String realName;
		private String extension = "flv";
		public String trimTitle(String name) {
			return name.substring(0,Math.min(16,name.length()));
		}
		/**
		 * The border changes only when the state changes. The green line border and the margin
		 * border are both 2 wide, which matches the thumbnail's outer size in both states.
		 */
		public void setSelection(boolean bool){
			if(selection != bool){
				selection = bool;
				if(selection){
					setBorder(lineBorder);
				}else{
					setBorder(marginBorder);
				}
				repaint();
			}
		}
		public boolean isSelection(){
			return selection;
		}
		public void turnSelection(){
			setSelection(selection?false:true);
		}
		public void setImage(Image img){
			if(img != null){
				imageLabel.setIcon(img);
			}else{
				log.info("setimage:" + getLabel());
			}
		}
		public String getLabel(){
			return titleLabel.getText();
		}
		public void setLabel(String text){
			titleLabel.setText(text);
		}
		/**
		 * For example, realName "clip" with extension "mp4" gives currentDir/clip.mp4, and with
		 * hasExtension false it gives currentDir/clip.
		 */
		public File toFile(){
			if(isHasExtension())return new File(currentDir,realName + "." + extension);
			else return new File(currentDir,realName);
		}
		public ThumbnailFigure(String label,Image img){
			realName = label;
			setLayoutManager(new FlowLayout(false));
			imageLabel = new Label(img);
			imageLabel.setToolTip(new Label(toTooltip(realName)));
			add(imageLabel);
			titleLabel = new Label(trimTitle(label));
			add(titleLabel);
			addMouseListener(new org.eclipse.draw2d.MouseListener(){
				public void mousePressed(org.eclipse.draw2d.MouseEvent mouseEvent) {
					// The previous currentFile is kept as the anchor for Shift ranges before
					// currentFile moves to this thumbnail. With button 1, Ctrl toggles this
					// thumbnail, Shift toggles the range, and a plain press clears every other
					// thumbnail and toggles this one.
					File selectFirst = currentFile;
					currentFile = toFile();
					log.trace("currentFile:" + currentFile);
					enableseek.setEnabled(isEnableFLVTool2());
					if(mouseEvent.button == 1){
						if((mouseEvent.getState() & SWT.CONTROL) > 0){
							turnSelection();
						}else if((mouseEvent.getState() & SWT.SHIFT) > 0){
							selectBetween(selectFirst,currentFile);
						}else{
							unselectAll();
							turnSelection();
						}
					}else if(mouseEvent.button == 3){
						int length = toSelectionFiles().length;

					}
				}
				public void mouseReleased(org.eclipse.draw2d.MouseEvent arg0) {
				}
				public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent arg0) {
					playFile(toFile());
				}

			});
			lineBorder = new LineBorder();
			lineBorder.setColor(ColorConstants.green);
			lineBorder.setWidth(2);
			marginBorder = new MarginBorder(2);
			setBorder(marginBorder);
		}
		/**
		 * Builds "(TYPE)name", a blank line, the size when the file length is above zero, and the
		 * local modification time. An empty extension is shown as FLV. The constructor calls this
		 * before setExtension can run, and setExtension calls it again.
		 */
		public String toTooltip(String path) {
			String ext = "";
			if(hasExtension)ext = "." + extension;
			File file = new File(currentDir,path + ext);
			String type = extension.toUpperCase();
			if(type.equals("")){
				type = "FLV";
			}
			String label = ("(" + type + ")") + path;
			long length = file.length();
			label += "\n\n";
			if(length > 0)label += FFMpegUtils.toLabeledByte(length) + "\n";
			label += new Date(file.lastModified()).toLocaleString();
			return label;
		}
		/**
		 * Clears every other thumbnail among the parent's children; this one keeps its state so
		 * the caller can toggle it.
		 */
		public void unselectAll() {
			Figure[] figures = (Figure[])getParent().getChildren().toArray(new Figure[0]);
			for(int i = 0;i < figures.length;i++){
				if(figures[i] instanceof ThumbnailFigure && figures[i] != this){
					((ThumbnailFigure)figures[i]).setSelection(false);
				}
			}
		}
		public void selectAll() {
			Figure[] figures = (Figure[])getParent().getChildren().toArray(new Figure[0]);
			for(int i = 0;i < figures.length;i++){
				if(figures[i] instanceof ThumbnailFigure){
					((ThumbnailFigure)figures[i]).setSelection(true);
				}
			}

		}
		public boolean isHasExtension() {
			return hasExtension;
		}
		public void setHasExtension(boolean hasExtension) {
			this.hasExtension = hasExtension;
		}
		public String getExtension() {
			return extension;
		}
		public void setExtension(String extension) {
			this.extension = extension;
			imageLabel.setToolTip(new Label(toTooltip(realName)));
		}
	}

	/**
	 * Selects every thumbnail in the current Explorer; folder and move-up figures are skipped.
	 */
	public void selectAllThumbnail() {
		Figure[] figures = (Figure[])explorerFigure.getChildren().toArray(new Figure[0]);
		for(int i = 0;i < figures.length;i++){
			if(figures[i] instanceof ThumbnailFigure){
				((ThumbnailFigure)figures[i]).setSelection(true);
			}
		}
	}

	/**
	 * Toggles, rather than sets, each thumbnail after the anchor up to and including the pressed
	 * one. With the anchor at index 2 and a press at 5, items 3, 4 and 5 flip; with the anchor at
	 * 5 and a press at 2, items 4, 3 and 2 flip.
	 */
	public void selectBetween(File file1,File file2) {
		log.info("between:"+file1 + "," + file2);
		// Nothing happens without an anchor or when the same thumbnail is pressed again.
		if (file1 == null || file1.getAbsolutePath().equals(file2.getAbsolutePath()))return;
		List list = explorerFigure.getChildren();
		int f1 = -1;
		int f2 = -1;
		for(int i = 0;i < list.size();i++){
			if(list.get(i) instanceof ThumbnailFigure){
				ThumbnailFigure th = (ThumbnailFigure)list.get(i);
				if(file1.getAbsolutePath().equals(th.toFile().getAbsolutePath())){
					f1 = i;
				}else if(file2.getAbsolutePath().equals(th.toFile().getAbsolutePath())){
					f2 = i;
				}
			}
		}
		// Both figures must be in the current Explorer; an anchor from another folder ends the
		// method.
		if(f1 >= 0 && f2 >= 0){
			log.info("f1="+f1+",f2="+f2);
		}else{
			log.warn("faild select");
			return;
		}
		// initList adds the move-up figure first, then all thumbnails, then folders, so every
		// index between two thumbnails is a thumbnail and the casts below hold.
		if(f1 < f2){
			for(int i = f1+1; i <= f2;i++){
				((ThumbnailFigure)list.get(i)).turnSelection();
			}
		}else{
			for(int i = f1-1; i >= f2;i--){
				((ThumbnailFigure)list.get(i)).turnSelection();
			}
		}

	}

	/**
	 * With "primary_flowplayer" set, FlowPlayerShell is used directly. Otherwise the system player
	 * is tried first and FlowPlayerShell is the fallback when FilePlayer.play returns false.
	 */
	public void playFile(File file) {
		log.info("playFile:" + file);

		boolean primaryFlowPlayer = Akj_betasPlugin.getDefault().getPreferenceStore().getBoolean("primary_flowplayer");
		if(primaryFlowPlayer){
			playFlowPlayer(file);
		}else{
			if(! jp.quadevex.akjrcp.akj_betas.FilePlayer.play(file)){
				playFlowPlayer(file);
			}
		}
	}
	private FlowPlayerShell flowPlayerShell;

	/**
	 * Only names ending in ".flv" are played. One shell is reused and a new one is built only
	 * after the previous shell is disposed.
	 */
	public void playFlowPlayer(File file) {
		if(isFLVExtension(file)){
			if(flowPlayerShell == null || flowPlayerShell.getShell().isDisposed()){
				flowPlayerShell = new FlowPlayerShell(getSite().getShell());
			}
			flowPlayerShell.openFLVFile(file);
		}
	}
	public boolean isFLVExtension(File file){
		return file.getName().toLowerCase().endsWith(".flv");
	}
	/**
	 * 子Figureを左から順に並べ、親Figureの幅を超えたら次の行に折り返すレイアウト。
	 */
	public static class CustomFlowLayout implements LayoutManager {
		/**
		 * Row width is measured against this outer figure's client area, not the container being
		 * laid out.
		 */
		Figure parentFigure;
		FigureCanvas canvas;
		public CustomFlowLayout(FigureCanvas canvas,Figure control){
			parentFigure = control;
			this.canvas = canvas;
		}
		/* (非 Javadoc)
		 * @see org.eclipse.draw2d.LayoutManager#getConstraint(org.eclipse.draw2d.IFigure)
		 */
		public Object getConstraint(IFigure child) {
			return null;
		}

		/* (非 Javadoc)
		 * @see org.eclipse.draw2d.LayoutManager#getMinimumSize(org.eclipse.draw2d.IFigure, int, int)
		 */
		public Dimension getMinimumSize(IFigure container, int wHint, int hHint) {
			return getPreferredSize(container, wHint, hHint);
		}

		/* (非 Javadoc)
		 * @see org.eclipse.draw2d.LayoutManager#getPreferredSize(org.eclipse.draw2d.IFigure, int, int)
		 */
		public Dimension getPreferredSize(IFigure container, int wHint, int hHint) {
			// Runs the layout first so that child positions are current. The height is the lowest
			// child bottom plus padding twice; for example, a lowest bottom of 190 gives 194.
			layout(container);
			Figure[] figures = (Figure[])container.getChildren().toArray(new Figure[0]);
			int my = 0;
			for(int i = 0;i < figures.length;i++){
				my = Math.max(my,figures[i].getLocation().y + figures[i].getSize().height);
			}
			return new Dimension(parentFigure.getClientArea().x + padding * 2,my + padding * 2);
		}

		/* (非 Javadoc)
		 * @see org.eclipse.draw2d.LayoutManager#invalidate()
		 */
		public void invalidate() {

		}
		int padding = 2;
		/* (非 Javadoc)
		 * @see org.eclipse.draw2d.LayoutManager#layout(org.eclipse.draw2d.IFigure)
		 */
		public void layout(IFigure container) {
			Figure[] figures = (Figure[])container.getChildren().toArray(new Figure[0]);
			int margin = 1;
			int dx = padding;
			int dy = padding;
			int lastYPosition = 0;

			if(parentFigure.getSize().width == 0 && parentFigure.getSize().height == 0){
				//サイズがゼロの場合Dimensionが極端に大きく(MAX)なるのを避ける。
				return;
			}
			// With padding 2, margin 1, an area 300 wide, an enabled vertical bar and children 120
			// wide, the first child goes to x 2, the second to x 123, and the third wraps because
			// 244 + 120 exceeds 300.
			for(int i = 0;i < figures.length;i++){
				Dimension d = figures[i].getPreferredSize();
				// Only the first child takes this branch. It is placed at the top left even if it
				// is wider than the area.
				if(dx == padding){
					figures[i].setLocation(new Point(dx,dy));
					figures[i].setSize(d.width, d.height);
					dx = dx + d.width + margin;
					lastYPosition = d.height + margin;
				}else{
					int sc = 0;
					// 16 is taken off the usable width only while the vertical bar is disabled.
					if(! canvas.getVerticalBar().isEnabled())sc = 16;//とりあえず縦の揺れにのみ対応
					if(dx + d.width > parentFigure.getClientArea().width - sc){
						dx = padding;
						// The next row starts lower by the tallest child of the row plus the margin.
						dy = dy + lastYPosition;
						lastYPosition = 0;
					}
					figures[i].setLocation(new Point(dx,dy));
					figures[i].setSize(d.width, d.height);
					dx = dx + d.width + margin;
					lastYPosition = Math.max(lastYPosition, d.height + margin);
				}
			}
		}
		/* (非 Javadoc)
		 * @see org.eclipse.draw2d.LayoutManager#remove(org.eclipse.draw2d.IFigure)
		 */
		public void remove(IFigure child) {

		}
		/* (非 Javadoc)
		 * @see org.eclipse.draw2d.LayoutManager#setConstraint(org.eclipse.draw2d.IFigure, java.lang.Object)
		 */
		public void setConstraint(IFigure child, Object constraint) {

		}

	}
	/**
	 * Revalidates the root figure on every canvas resize so CustomFlowLayout runs again.
	 */
	public class ResizeMonitor implements ControlListener{
		Figure figure;
		public ResizeMonitor(Figure figure){
			this.figure = figure;
		}
		public void controlMoved(ControlEvent e) {
		}
		public void controlResized(ControlEvent e) {
			figure.revalidate();
		}
	}
	private FigureCanvas canvas;
	private Figure rootFigure;
	private MenuItem convert;

	/**
	 * The dialog gets this view as its cancel target. When a conversion is running, it also gets
	 * the file list and the index last reported by executingFile.
	 */
	public void showConvertingStatus() {
		convertingDialog = new ConvertingMonitorDialog(self.getSite());
		convertingDialog.setCancelable(this);
		if(ffmpegExecuter != null){
			log.info(executingIndex +"");
			convertingDialog.setFileList(ffmpegExecuter.getFileList());
			convertingDialog.selectFile(executingIndex);
		}
		convertingDialog.open();
	}
	/**
	 * Does nothing until a second distinct folder has been opened, because oldPath is null before
	 * that.
	 */
	public void openPrev() {
		if(oldPath != null){
			openDirectory(oldPath);
		}
	}

	public void openDirectory(String path){
		// On the first call currentDir is still null, so oldPath stays null until the second call.
		// The equals test below is therefore only reached once currentDir is set, and a reload of
		// the same folder keeps the earlier back target.
		if(oldPath == null){//初回
			oldPath = currentDir;
		}else if(! currentDir.equals(path)){//２回目以降
			oldPath = currentDir;
		}
		clearList();
		long debug = System.currentTimeMillis();
		log.info("path:" + path);
		currentDir = path;
		updateExplorerPaths();
		File file = new File(path);
		initAssistantName(file);
		initFolder(file);
		initList(file);
		long l = (System.currentTimeMillis() - debug)/1000;
		updatePopupMenu(file);
		String flvaddmode = Akj_betasPlugin.getDefault().getPreferenceStore().getString("explorer.addextension");
		// When any detected video lacks a ".flv" name and the mode is not "add_never", files are
		// renamed. "add_dialog" asks first and OK is button 0; any other mode renames without
		// asking because dialog_button stays 0.
		if(! isEveryFLVOK(file) && ! flvaddmode.equals("add_never")){
			int dialog_button = 0;
			if(flvaddmode.equals("add_dialog")){
				MessageDialog dialog = new MessageDialog(
						getSite().getShell(),
						Messages.getString("confirm_rename"),
						null,
						Messages.getString("confirm_rename_message"),
						MessageDialog.INFORMATION,
						new String[]{"OK","Cancell"},
						0);
				dialog_button = dialog.open();
			}
			log.info("dialog:" + dialog_button);
			if(dialog_button == 0){
				String[] flvs = getFLVFiles(file);
				for(int i = 0;i < flvs.length;i++){
					if(! flvs[i].toLowerCase().endsWith(".flv")){
						File flv = new File(flvs[i]);
						// Each extensionless FLV gets a ".flv" name that getEmptyFileName makes
						// unique; failures are only logged before the list is rebuilt.
						File newFile = getEmptyFileName(new File(FileNameUtils.getChangedExtensionName(flv,"flv")));
						boolean result = flv.renameTo(newFile);
						log.info("result:" + result +" " + newFile);
					}
				}
				initList(file);//リストを再生成する。
			}
		}
        // Started for the folder just opened; it stops by itself once currentDir changes.
        FolderThumbnailChecker checker = new FolderThumbnailChecker(currentDir);
        checker.start();
	}
	/**
	 * Files shorter than this many bytes are never listed as FLV.
	 */
	private long MIN_FLV_SIZE = 1024;
	private String[] folders;
	public void updatePopupMenu(File file) {
	}

	/**
	 * Returns false as soon as one listed video was accepted by content rather than by a ".flv"
	 * name.
	 */
	public boolean isEveryFLVOK(File file) {
		String[] files = getFLVFiles(file);
		for(int i = 0;i < files.length;i++){
			if(! files[i].toLowerCase().endsWith(".flv")){
				return false;
			}
		}
		return true;
	}
	/**
	 * Folders and files under MIN_FLV_SIZE are rejected first. A ".flv" name in any case is
	 * accepted, and any other name with a dot is rejected. Only dotless names are read by
	 * FLVChecker, so "movie.mp4" is refused here while "movie" is tested by content.
	 */
	private boolean isFLVFile(File file){
		if(file.isDirectory())return false;
		if(file.length() < MIN_FLV_SIZE)return false;
		if(file.getName().toLowerCase().endsWith(".flv"))return true;
		if(file.getName().indexOf(".") != -1)return false;

		boolean b = flvChecker.checkFLV(file);
		if(b){
			log.info(file.getAbsolutePath());
		}
		return b;
	}
	/**
	 * 最低のファイルサイズ以上の動画ファイルのリストを取得する。
	 * @return 絶対パスの配列
	 */
	public String[] getFLVFiles(File baseDir){
		String[] list = baseDir.list();
		if(list == null){
			list = new String[0];
		}
		ArrayList array = new ArrayList();
		for(int i = 0;i < list.length;i++){
			File file2 = new File(baseDir,list[i]);
			if(isFLVFile(file2)){
				array.add(file2);
			}
		}
		File[] files = (File[])array.toArray(new File[0]);
		FLVListComparator comparator = new FLVListComparator();
		Arrays.sort(files,comparator);
        String[] paths = new String[files.length];
        for(int i = 0;i < paths.length;i++){
        	paths[i] = files[i].getAbsolutePath();
        }
        return paths;
	}
	/**
	 * 拡張子に合致するファイルをすべて取得する。
	 * @return 絶対パスの配列
	 */
	public String[] getExtensionFiles(File baseDir,String[] extensions){
		String[] list = baseDir.list();
		if(list == null){
			list = new String[0];
		}
		ArrayList array = new ArrayList();
		for(int i = 0;i < list.length;i++){
			File file2 = new File(baseDir,list[i]);
			for(int j = 0;j < extensions.length;j++){
				if(file2.getName().toLowerCase().endsWith("." + extensions[j])){
					array.add(file2);
				}
			}
		}
		File[] files = (File[])array.toArray(new File[0]);
		FLVListComparator comparator = new FLVListComparator();
		Arrays.sort(files,comparator);
		String[] paths = new String[files.length];
		for(int i = 0;i < paths.length;i++){
			paths[i] = files[i].getAbsolutePath();
		}
		return paths;
	}

	/**
	 * SORT_TYPEに応じたソートを行う。
	 */
	public class FLVListComparator implements Comparator {

		/**
		 * Name orders use case-sensitive String.compareTo. Time and size orders return only the
		 * sign of the difference. An unknown sortType returns 0, and since Arrays.sort on objects
		 * is stable, files then stay in File.list order.
		 */
		public int compare(Object arg0, Object arg1) {
			File file1 = (File)arg0;
			File file2 = (File)arg1;
			if(sortType == SORT_A_Z){
				return file1.getName().compareTo(file2.getName());
			}else if(sortType == SORT_Z_A){
				return file1.getName().compareTo(file2.getName()) * -1;
			}else if(sortType == SORT_NEW){
				long v = file1.lastModified() - file2.lastModified();
				if(v > 0){
					return -1;
				}else if(v < 0){
					return 1;
				}else{
					return 0;
				}
			}else if(sortType == SORT_OLD){
				long v = file1.lastModified() - file2.lastModified();
				if(v > 0){
					return 1;
				}else if(v < 0){
					return -1;
				}else{
					return 0;
				}
			}else if(sortType == SORT_BIG){
				long v = file1.length() - file2.length();
				if(v > 0){
					return -1;
				}else if(v < 0){
					return 1;
				}else{
					return 0;
				}
			}else if(sortType == SORT_SMALL){
				long v = file1.length() - file2.length();
				if(v > 0){
					return 1;
				}else if(v < 0){
					return -1;
				}else{
					return 0;
				}
			}
			return 0;
		}

	}
	/**
	 * Empties the move entries and removes the current Explorer panel from the root.
	 */
	public void clearList() {
		actionValueList.removeAll(actionValueList);
		rootFigure.removeAll();
		rootFigure.repaint();

	}
	/**
	 * フォルダの中のファイルのサムネイル一覧を構築する。
	 * @param file
	 */
	public void initList(File file){
		explorerFigure = new Explorer();
		explorerFigure.setBackgroundColor(ColorConstants.white);
		explorerFigure.add(new MoveUpPrevNextFigure("",moveUpPrevImage));
		explorerFigure.setLayoutManager(new CustomFlowLayout(canvas,rootFigure));
		ImageLoader imageLoader = new ImageLoader();
		String[] flvfiles = getFLVFiles(file);
		for(int i = 0;i < flvfiles.length;i++){
			File f = new File(flvfiles[i]);
			String name = FileNameUtils.getRemovedExtensionName(f.getName());
			ThumbnailFigure th = new ThumbnailFigure(name,loadingImage);
			// A file accepted by content keeps hasExtension false so toFile does not append
			// ".flv".
			if(! f.getName().toLowerCase().endsWith(".flv")){
				log.info("no extension");
				th.setHasExtension(false);
			}
			explorerFigure.add(th);
			imageLoader.add(th,f);
		}
		String ex = Akj_betasPlugin.getDefault().getPluginPreferences().getString("explorer.supported_extensions");
		if(ex.length() > 0){
			// The preference is split on single spaces, for example "mp4 avi".
			String[] mp4files = getExtensionFiles(file,ex.split(" "));
			for(int i = 0;i < mp4files.length;i++){
				File f = new File(mp4files[i]);
				String name = FileNameUtils.getRemovedExtensionName(f.getName());
				ThumbnailFigure th = new ThumbnailFigure(name,loadingImage);
				// setExtension also rebuilds the tooltip with the real extension.
				th.setExtension(FileNameUtils.getExtension(f.getName()));//拡張子設定
				explorerFigure.add(th);
				imageLoader.add(th,f);
			}
		}

		String[] folders = file.list();
		if(folders != null){
			for(int i = 0;i < folders.length;i++){
				if(new File(file,folders[i]).isDirectory()){
					FolderFigure folder = new FolderFigure(folders[i],folderImage);
					explorerFigure.add(folder);
				}
			}
		}
        rootFigure.add(explorerFigure);
		Thread t = new Thread(imageLoader);
		t.start();

	}

    /**
     * ベースフォルダから下位のフォルダのみリストを作成する。
     * @param file
     */
    private void initFolder(File file) {
    	String[] list = file.list();
    	if(list == null)list = new String[0];
    	ArrayList array = new ArrayList();
    	for(int i = 0;i < list.length;i++){
    		if(new File(file,list[i]).isDirectory()){
    			array.add(list[i]);
    		}
    	}
        this.folders = (String[])array.toArray(new String[0]);
    }
    /**
     * Starts with an empty item, followed by each subfolder found by the last initFolder.
     */
    CCombo makeComboBox(Composite panel){
    	CCombo box = new CCombo(panel,SWT.READ_ONLY);
		box.add("");
    	for(int i = 0;i < folders.length;i++){
    		box.add(folders[i]);
    	}
    	return box;
    }

    Menu canvasPopup;
	/**
	 * ポップアップメニューのマネージャを作成する。
	 *
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				ExplorerView.this.fillContextMenu(manager);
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
	 * Pairs a file with two combos: one whose text is the target subfolder and one whose text is
	 * the new name. MoveAction reads both when it moves the file.
	 */
	public class ActionValues implements MouseListener{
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
		public void setEnabled(boolean bool){
			combo.setEnabled(bool);
			text.setEnabled(bool);
		}
		public ActionValues(File file,CCombo combo,CCombo text){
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
	 * Emptied by clearList on every openDirectory, so entries never outlive their folder.
	 */
	ArrayList actionValueList = new ArrayList();
	private CCombo directoryPaths;
	private MenuItem enableseek;
	private MenuItem renameFile;
	private MenuItem movePaths;
	private Menu moveDirMenu;
	private Menu movePathMenu;
	private MenuItem moveDirs;
	private ExplorerPathChange explorerPathChange;
	/**
	 * A cancelled dialog returns null and the shown folder stays.
	 */
	public void openDirectory() {
		DirectoryDialog dialog = new DirectoryDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		String path = dialog.open();
		if(path != null){
			openDirectory(path);
		}
	}
	public void setFocus() {
		canvas.forceFocus();
	}
	/**
	 * The task length is the file count. Convert, seek and rename stay disabled until
	 * finishExecute.
	 */
	public void startExecute(File[] files) {
		getProgressMonitor().beginTask(Messages.getString("converting"), files.length);
		convert.setEnabled(false);
		enableseek.setEnabled(false);
		renameFile.setEnabled(false);
	}
	/**
	 * Clearing the executer makes later cancel calls do nothing and lets showConvertingStatus skip
	 * the file list.
	 */
	public void finishExecute() {
		ffmpegExecuter = null;
		convert.setEnabled(true);
		enableseek.setEnabled(true);
		renameFile.setEnabled(true);
	}
	public void executingFile(File file, int index) {
		log.info("executingFile:" + index);
		// Kept so a converting dialog opened later can start at the file being converted.
		executingIndex = index;
		if(convertingDialog != null && convertingDialog.isOpened()){
			log.info("update:" + executingIndex);
			convertingDialog.updateSelect(executingIndex);
		}
	}
	private int executingIndex;
	private IProgressMonitor progressMonitor;
	public IProgressMonitor getProgressMonitor() {
		// one monitor: today's status line refuses worked/done on another monitor than beginTask's
		if(progressMonitor == null){
			WorkbenchWindow workbenchWindow = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			progressMonitor = workbenchWindow.getStatusLineManager().getProgressMonitor();
		}
		return progressMonitor;
	}
	public void cancel() {
		if(ffmpegExecuter != null){
			ffmpegExecuter.cancel();
		}
	}
	/**
	 * Only the first dropped path is used: a file opens its parent folder and a folder opens
	 * itself.
	 */
	public class DropOpen implements DropFileListener{

		public void dropFile(String[] path) {
			for(int i = 0;i < path.length;i++){
				File file = new File(path[i]);
				if(file.isFile()){
					openDirectory(file.getParentFile().getAbsolutePath());
				}else{
					openDirectory(file.getAbsolutePath());
				}
				break;
			}
		}
	}
    public class YoutubeDownloaded implements YoutubeDLListener{
        /**
         * Reloads the shown folder whenever YoutubeDLView reports a finished download.
         */
        public void downloaded(String path) {
            reload();
        }
    }
}
