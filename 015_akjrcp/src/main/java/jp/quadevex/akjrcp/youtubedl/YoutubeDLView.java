/*
 * Takes a YouTube video address, an output folder and a rename option, and runs youtube-dl through
 * YoutubeDLExecuter, feeding its progress to a workbench progress monitor. The nested
 * YoutubeDLExecuteControler implements the ExecutingControler hooks: canExecute decides whether a
 * download may start, beforeExecute copies widget values into the view's fields, and inExecute
 * builds and starts an executer from those fields and the preferences. DLMonitor receives the
 * executer's callbacks. It turns percentage lines into monitor steps and prints other lines to the
 * console, and on success it passes the output file path to every registered YoutubeDLListener.
 * The URL field is filled from the clipboard, by typing, or by the browser view through setUrl.
 */
package jp.quadevex.akjrcp.youtubedl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.DirectoryPathCombo;
import jp.quadevex.akjrcp.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.ui.URLBasedExecuterListener;
import com.galtazo.lib.swt.util.ClipboardUtil;
import jp.quadevex.akjrcp.util.ExecutingControler;
import jp.quadevex.akjrcp.util.ProgressMonitorUtils;
import jp.quadevex.akjrcp.util.YoutubeDLExecuter;
import jp.quadevex.akjrcp.util.YoutubeUtils;
import jp.quadevex.akjrcp.util.ImageUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.ViewPart;

/**
 * youtube-dlの起動部分
 */

public class YoutubeDLView extends ViewPart {
	public static Log log = LogFactory.getLog(YoutubeDLView.class);

	public static final String ID = YoutubeDLView.class.getName();

	Composite composite;

	/**
	 * Created before the widgets it manages are registered; its updateControlSwitch runs after
	 * every URL edit, folder selection and file event.
	 */
	private YoutubeDLExecuteControler youtubeDLExecuteControler;

	/**
	 * URLテキスト入力用
	 */
	Text urlLine;

	public void setUrl(String url) {
		// Called by the browser view on each navigation; setText fires the modify listener, so the
		// execute state is checked again.
		urlLine.setText(url);
	}

	/**
	 * Static, so the list is shared by every instance of this view; UpdateExplorer passes each
	 * entry the path of every finished download.
	 */
	public static List<YoutubeDLListener> youtubeDLListeners = new ArrayList<YoutubeDLListener>();

	/**
	 * urlText, exportDir, progressMonitor and rename are filled in beforeExecute and are what the
	 * run uses, so widget edits after the start do not change it.
	 */
	private String urlText;

	private File exportDir;

	private DirectoryPathCombo pathCombo;

	private IProgressMonitor progressMonitor;

	private Button renameFile;

	private boolean rename;

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite split2 = new Composite(parent, SWT.NONE);
		split2.setLayout(new GridLayout(2, false));

		Composite renameAndExec = new Composite(split2, SWT.NONE);
		renameAndExec.setLayout(new GridLayout(1, false));

		renameFile = new Button(renameAndExec, SWT.CHECK);
		renameFile.setText(Messages.getString("youtubedl.rename_file"));
		renameFile.setToolTipText(Messages
				.getString("youtubedl.rename_file_tooltip"));
		// The check box starts from the stored preference, and storeValue writes it back on every
		// toggle.
		renameFile.setSelection(PlatformUI.getPreferenceStore().getBoolean(
				"youtubedl.rename_file"));
		renameFile.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				storeValue(e.getSource());
			}
		});

		Group compo2 = new Group(split2, SWT.NONE);
		compo2.setLayout(new GridLayout(1, false));
		compo2.setText(Messages.getString("youtubedl.group_download"));

		youtubeDLExecuteControler = new YoutubeDLExecuteControler();

		// The folder combo reads its list from the plug-in preference store under the
		// explorer.paths key.
		pathCombo = new DirectoryPathCombo(compo2, SWT.NONE, Akj_betasPlugin
				.getDefault().getPreferenceStore(), "explorer.paths",
				ImageUtils.loadImage("jp.quadevex.akjrcp.akj_betas",
						"icons/opendir.gif"), ImageUtils.loadImage(
						"jp.quadevex.akjrcp.akj_betas", "icons/showin.gif"));

		Group compo = new Group(parent, SWT.NONE);
		compo.setText(Messages.getString("youtubedl.group_url"));

		compo.setLayout(new GridLayout(2, false));

		Button pasteButton = new Button(compo, SWT.NONE);
		pasteButton.setImage(ImageUtils.loadImage("jp.quadevex.akjrcp.akj_betas",
				"icons/url_clipboard.gif"));
		pasteButton.setAlignment(SWT.CENTER);
		pasteButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				pasteAction();

			}

		});

		GridData labelData = new GridData();
		labelData.minimumWidth = 32;
		labelData.minimumHeight = 32;
		labelData.grabExcessHorizontalSpace = true;
		labelData.grabExcessVerticalSpace = true;

		pasteButton.setLayoutData(labelData);
		pasteButton.setToolTipText(Messages.getString("youtubedl.paste_clipboard"));

		GridData urlData = new GridData();
		urlData.minimumWidth = 500;
		urlData.minimumHeight = 24;
		urlData.grabExcessHorizontalSpace = true;
		urlData.grabExcessVerticalSpace = false;
		urlLine = new Text(compo, SWT.NONE);
		urlLine.setFont(new Font(null, "MS-Mincho", 12, SWT.NONE));
		urlLine.setLayoutData(urlData);
		// Every keystroke checks again whether the text is a video address and updates the execute
		// state.
		urlLine.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				youtubeDLExecuteControler.updateControlSwitch();
			}
		});

		pathCombo.updatePaths();
		pathCombo.setSelectionListener(new SelectChange());

		// コントロールの紐付け
		youtubeDLExecuteControler.addControl(urlLine);
		youtubeDLExecuteControler.addControl(pathCombo);
		youtubeDLExecuteControler.addControl(pasteButton);
		youtubeDLExecuteControler.addControl(renameFile);

		// Placed in the same column as the rename check box, below it; it gets the execute label
		// and the cancel label.
		new ExecutingControler.ExecutingControlButton(renameAndExec, SWT.NONE,
				youtubeDLExecuteControler, Messages
						.getString("youtubedl.exec"), Messages
						.getString("singleimagetomovie.cancel"));

		// The missing-tool message is printed once when the view is built, while canExecute
		// repeats the check each time it runs.
		if (!isYoutubeDLExist()) {
			// コンソールに示してある環境が間違ってますな
			Akj_betasPlugin.getDefault().getProcessPrinter().printError(
					Messages.getString("youtubedl.error_no_youtubedl") + "\n");
		}

		// The first paste fills the field when the clipboard holds a video address; any exception
		// is only logged, so the view still opens.
		try {
			pasteAction();
			youtubeDLExecuteControler.updateControlSwitch();
		} catch (Exception e) {
			log.warn("paste faild");
		}
	}

	public void pasteAction() {
		// クリップボードからコピー
		String text = ClipboardUtil.getCurrentText(PlatformUI.getWorkbench()
				.getDisplay());
		if (text != null) {
			// split always yields at least one element, so lines[0] exists even for empty text;
			// only that first line is tried, and a non-video line leaves the field as it was.
			String[] lines = text.split("\n");
			if ((YoutubeUtils.isYoutubeVideoURL(lines[0])))
				urlLine.setText(lines[0]);
		}
	}

	public class SelectChange implements SelectionListener {
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			youtubeDLExecuteControler.updateControlSwitch();
		}
	}

	public void storeValue(Object object) {
		// Matched by identity with the event source; sources other than the rename check box are
		// ignored.
		if (object == renameFile) {
			PlatformUI.getPreferenceStore().setValue("youtubedl.rename_file",
					renameFile.getSelection());
		}
	}

	public boolean isYoutubeDLExist() {

		String python = PlatformUI.getPreferenceStore().getString(
				"youtubedl.path_python");
		String dl_py = PlatformUI.getPreferenceStore().getString(
				"youtubedl.path_youtubedl.py");
		String dl_exe = PlatformUI.getPreferenceStore().getString(
				"youtubedl.path_youtubedl.exe");

		// 決まってるよね、youtube-dl.pyとpythonのpathを
		if (python.length() > 0 && new File(python).exists()) {
			if (dl_py.length() > 0 && new File(dl_py).exists()) {
				return true;
			}
		}
		// のこりのチャンスはexeに掛ける
		if (dl_exe.length() > 0 && new File(dl_exe).exists()) {
			return true;
		}
		return false;
	}

	// すでにそのファイルがあったら消すかどうか問い合わせ
	public class OverwriteCheck implements
			FileDirChoicer.FileStatusChangeListener {
		public void addList(FileDirChoicer.FileStatusChangeEvent event) {
			File f = new File(event.getFilePath());
			// For an existing file the user is asked, and if overwriting is refused the path is
			// removed again from the chooser that raised the event.
			if (f.exists()) {
				FileOverwriteControler controler = new FileOverwriteControler(
							PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
							1);

				boolean r = controler.canOverwrite(f);
				if (!r) {
					((FileDirChoicer) event.getSource()).removePath();
				}
			}
		}

		public void removeList(FileDirChoicer.FileStatusChangeEvent event) {
		}
	}

	public class FileSelected implements FileDirChoicer.FileStatusChangeListener {
		public void addList(FileDirChoicer.FileStatusChangeEvent event) {
			// Adding or removing a file both re-evaluate whether execution is allowed.
			youtubeDLExecuteControler.updateControlSwitch();
		}

		public void removeList(FileDirChoicer.FileStatusChangeEvent event) {
			youtubeDLExecuteControler.updateControlSwitch();
		}
	}

	// 現在の状態をコントロールするクラス
	public class YoutubeDLExecuteControler extends ExecutingControler {
		private YoutubeDLExecuter youtubeExecuter;

		/**
		 * 実行後処理
		 */
		public void afterExecute() {
			// とりあえずなにもしない
		}

		/**
		 * 実行の前に
		 */
		public void beforeExecute() {

			// Snapshots every widget value that the run needs.
			urlText = urlLine.getText();
			exportDir = new File(pathCombo.getSelectedDirectory());
			progressMonitor = ProgressMonitorUtils.getProgressMonitor();
			rename = renameFile.getSelection();
		}

		/**
		 * 実行可能かどうかの判断
		 */
		public boolean canExecute() {
			// youtube-dl.py, pythonの存在
			// 選択パスの存在
			// いまのところ入力内容の存在

			if ((isYoutubeDLExist())
					&& (pathCombo.getSelectedDirectory() != null)
					&& (YoutubeUtils.isYoutubeVideoURL(urlLine.getText()))) {
				return true;
			}
			return false;
		}

		/**
		 * キャンセルの時
		 */
		public void cancelExecuting() {
			// Null until the first run starts, so cancelling before any run does nothing.
			if (youtubeExecuter != null) {
				youtubeExecuter.cancel();
			}
		}

		/**
		 * 実行中
		 */
		public void inExecute() {
			// 実行のためのクラスインスタンス作成
			youtubeExecuter = new YoutubeDLExecuter();

			youtubeExecuter.setExportDir(exportDir.getAbsolutePath());

			String python = PlatformUI.getPreferenceStore().getString(
					"youtubedl.path_python");
			String dl_py = PlatformUI.getPreferenceStore().getString(
					"youtubedl.path_youtubedl.py");
			String dl_exe = PlatformUI.getPreferenceStore().getString(
					"youtubedl.path_youtubedl.exe");

			boolean setPath = false;

			// 決まってるよね、youtube-dl.pyとpythonのpathを
			if (python.length() > 0 && new File(python).exists()) {
				if (dl_py.length() > 0 && new File(dl_py).exists()) {
					youtubeExecuter.setPythonPath(python);
					youtubeExecuter.setYoutubeDLPath(dl_py);
					setPath = true;
				}
			}
			// のこりのチャンスはexeに掛ける
			if (!setPath) {
				if (dl_exe.length() > 0 && new File(dl_exe).exists()) {
					youtubeExecuter.setYoutubeDLPath(dl_exe);
					setPath = true;
				} else {
					log.warn("youtube-dl not found");
				}
			}
			
			youtubeExecuter.setRenameFile(rename);
			String fmt = PlatformUI.getPreferenceStore().getString("youtubedl.download_format");
			// An empty format preference leaves the executer's own format setting unchanged.
			if (fmt.length() > 0) {
				youtubeExecuter.setFormat(YoutubeDLFmtFieldEditor.parseFormat(fmt));
			}
			youtubeExecuter.setBestQuarity(PlatformUI.getPreferenceStore().getBoolean("youtubedl.best_quarity"));

			youtubeExecuter.setExecuteListener(new DLMonitor());

			try {
				// If the text is not a valid URL, only a stack trace is printed and execute is
				// never reached.
				youtubeExecuter.execute(new URL[] { new URL(urlText) });
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	public class UpdateExplorer extends Thread {
		/**
		 * Run through syncExec on the display thread rather than started as a thread; it reads the
		 * output file of the controller's latest executer and passes its path to each listener in
		 * list order.
		 */
		public void run() {
			for (int i = 0; i < youtubeDLListeners.size(); i++) {
				youtubeDLListeners.get(i).downloaded(youtubeDLExecuteControler.youtubeExecuter.getCurrentOutputFile().getAbsolutePath());
			}
		}
	}

	public class DLMonitor implements URLBasedExecuterListener {

		/**
		 * Last percentage seen, reset to 0 by startConvert.
		 */
		int lastprocess = 0;

		public void afterConvert() {
		}

		public void beforeConvert() {
		}

		public void endConvert(URL url) {
			// The monitor is closed first, then listeners are notified synchronously on the
			// display thread.
			ProgressMonitorUtils.doneMonitor(progressMonitor, true);
			// 画面更新必要
			
			PlatformUI.getWorkbench().getDisplay().syncExec(new UpdateExplorer());
		}

		public void faildConvert(URL url, String message) {
			ProgressMonitorUtils.doneMonitor(progressMonitor, true);
			// The status line is set through asyncExec, and the detailed failure message goes to
			// the console.
			setStatusValue(Messages.getString("youtubedl.faild"));

			// コンソールにエラーメッセージ
			Akj_betasPlugin.getDefault().getProcessPrinter().printError(
					Messages.getString("youtubedl.faild.detail"));
		}

		public void printProcess(String line) {

			if (YoutubeDLExecuter.isProgressLine(line)) {
				int value = YoutubeDLExecuter.getProgressPersent(line);

				// Only gains are reported: 10 then 35 give steps of 10 and 25; a drop to 5 reports
				// nothing but lowers the baseline, so a later 40 adds 35.
				int add = value - lastprocess;
				if (add > 0) {
					ProgressMonitorUtils.workedMonitor(progressMonitor,
							add, true);
				}
				lastprocess = value;
			} else {
				Akj_betasPlugin.getDefault().getProcessPrinter()
						.printOutput(line);
			}
		}

		public void startConvert(URL url) {
			// The total of 100 matches the percentage scale used in printProcess.
			ProgressMonitorUtils.beginMonitor(progressMonitor,
					"Download:" + url.toString(), 100, true);
			lastprocess = 0;
		}
	}

	public void setStatusValue(String value) {
		// asyncExec queues the status change on the display thread, where SWT widget calls must
		// run, without blocking the caller.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new SetMessage(value));
	}

	public class SetMessage implements Runnable {

		String message;

		SetMessage(String message) {
			this.message = message;
		}

		public void run() {
			// The site's window is cast to WorkbenchWindow to reach its action bars and status
			// line.
			WorkbenchWindow workbenchWindow = (WorkbenchWindow) getViewSite()
					.getWorkbenchWindow();
			IActionBars actionBars = workbenchWindow.getActionBars();
			IStatusLineManager manager = actionBars.getStatusLineManager();
			manager.setMessage(message);
		}
	}

	public void setFocus() {
		urlLine.setFocus();
	}
}
