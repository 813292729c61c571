/*
 * Downloads a single YouTube URL with youtube-dl into a chosen directory. createPartControl builds
 * the directory combo, the URL field with its paste button, the rename checkbox and an
 * execute/cancel button, and routes input changes to
 * YoutubeDLExecuteControler.updateControlSwitch. When a run starts, beforeExecute copies the
 * widget values into fields, and inExecute reads only those copies while configuring a
 * YoutubeDLExecuter. DLMonitor turns the executer's callbacks into progress-monitor work, status
 * messages and notifications to the static youtubeDLListeners.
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
import jp.quadevex.akjrcp.util.ClipboardUtil;
import jp.quadevex.akjrcp.util.ExecutingControler;
import jp.quadevex.akjrcp.util.ImageUtils;
import jp.quadevex.akjrcp.util.ProgressMonitorUtils;
import jp.quadevex.akjrcp.util.YoutubeDLExecuter;
import jp.quadevex.akjrcp.util.YoutubeUtils;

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

public class YoutubeDLView extends ViewPart {
	public static Log log = LogFactory.getLog(YoutubeDLView.class);
	public static final String ID = YoutubeDLView.class.getName();
	Composite composite;
	private YoutubeDLExecuteControler youtubeDLExecuteControler;
	Text urlLine;


	/**
	 * Static, so it is shared by every instance of this view; each successful download calls
	 * downloaded("") on every entry.
	 */
	public static List<YoutubeDLListener> youtubeDLListeners = new ArrayList<YoutubeDLListener>();
	/**
	 * This field and the next four are filled by beforeExecute from the widgets and read later by
	 * inExecute and DLMonitor.
	 */
	private String urlText;
	private File exportDir;
	private DirectoryPathCombo pathCombo;
	private IProgressMonitor progressMonitor;
	private Button renameFile;
	private boolean rename;

	public YoutubeDLView() {
	}


  public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1,false));

		Group compo2 = new Group(parent,SWT.NULL);
		compo2.setLayout(new GridLayout(1,false));
		compo2.setText(Messages.getString("youtubedl.group_download"));

		// The controller must exist before the URL modify listener and the combo's SelectChange
		// fire, because both call updateControlSwitch on it.
		youtubeDLExecuteControler = new YoutubeDLExecuteControler();
		// The directory history lives in the plugin's own store under "explorer.paths", while the
		// tool paths and the rename flag use the workbench-wide store.
		this.pathCombo = new DirectoryPathCombo(compo2, SWT.NULL,Akj_betasPlugin.getDefault().getPreferenceStore(),
				"explorer.paths",
				ImageUtils.loadImage("jp.quadevex.akjrcp.akj_betas","icons/opendir.gif"),
				ImageUtils.loadImage("jp.quadevex.akjrcp.akj_betas", "icons/showin.gif"));


		Group compo = new Group(parent,SWT.NULL);
		compo.setText(Messages.getString("youtubedl.group_url"));
		compo.setLayout(new GridLayout(2,false));

		Button pasteButton = new Button(compo,SWT.NULL);
		pasteButton.setImage(ImageUtils.loadImage("jp.quadevex.akjrcp.akj_betas", "icons/url_clipboard.gif"));
		pasteButton.setAlignment(SWT.CENTER);
		pasteButton.addSelectionListener(new SelectionListener(){


			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				pasteAction();
			}

		});
		GridData labelData = new GridData();
		labelData.minimumWidth=32;
		labelData.minimumHeight=32;
		labelData.grabExcessHorizontalSpace=true;
		labelData.grabExcessVerticalSpace=true;
		pasteButton.setLayoutData(labelData);

		pasteButton.setToolTipText(Messages.getString("youtubedl.paste_clipboard"));

		GridData urlData = new GridData();
		urlData.minimumWidth=400;
		urlData.minimumHeight=24;
		urlData.grabExcessHorizontalSpace=true;
		urlData.grabExcessVerticalSpace=false;
    urlLine = new Text(compo, SWT.NULL);
		urlLine.setFont(new Font(null,"MS-Mincho", 12, SWT.NORMAL));
		urlLine.setLayoutData(urlData);
		urlLine.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
      	youtubeDLExecuteControler.updateControlSwitch();
      }
    });

		pathCombo.updatePaths();
		pathCombo.setSelectionListener(new SelectChange());

		this.renameFile = new Button(parent, SWT.CHECK);
		renameFile.setText(Messages.getString("youtubedl.rename_file"));
		// The checkbox starts from the stored flag, and storeValue writes it back on every toggle,
		// so the choice persists without a preference page.
		renameFile.setSelection(PlatformUI.getPreferenceStore().getBoolean("youtubedl.rename_file"));
		renameFile.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				storeValue(e.getSource());
			}
		});

		youtubeDLExecuteControler.addControl(urlLine);
		youtubeDLExecuteControler.addControl(this.pathCombo);
		youtubeDLExecuteControler.addControl(pasteButton);
		youtubeDLExecuteControler.addControl(renameFile);

		new ExecutingControler.ExecutingControlButton(parent,
				SWT.NULL,
				youtubeDLExecuteControler,
				Messages.getString("youtubedl.exec"),
				Messages.getString("singleimagetomovie.cancel"));

		// A missing tool only prints an error; the view still opens, and canExecute returns false
		// for as long as isYoutubeDLExist does.
		if(!isYoutubeDLExist()){
			Akj_betasPlugin.getDefault().getProcessPrinter().printError(Messages.getString("youtubedl.error_no_youtubedl") + "\n");
		}

		// The URL field is prefilled from the clipboard, and the enable state is refreshed to
		// match; any failure here is logged so view creation still completes.
		try{
			pasteAction();
			youtubeDLExecuteControler.updateControlSwitch();
		}catch(Exception ex){
			log.warn("paste faild");
		}
	}


  /**
   * Only the text before the first newline is tested, and the field is left unchanged when that
   * text is not a YouTube URL; a "\r" from Windows line endings stays in that first line because
   * the split is on "\n" only.
   */
  public void pasteAction(){
		String text = ClipboardUtil.getCurrentText(PlatformUI.getWorkbench().getDisplay());
		if(text!=null){
			String[] lines = text.split("\n");
			if(YoutubeUtils.isYoutubeURL(lines[0])){
			  urlLine.setText(lines[0]);
			}
		}
  }

	public class SelectChange implements SelectionListener{
		public void widgetDefaultSelected(SelectionEvent e) {
		}
		public void widgetSelected(SelectionEvent e) {
			youtubeDLExecuteControler.updateControlSwitch();
		}
	}


	 /**
	  * Only the rename checkbox is handled; events from any other source store nothing.
	  */
	 public void storeValue(Object object){
	    if(object == this.renameFile){
	    	PlatformUI.getPreferenceStore().setValue("youtubedl.rename_file", renameFile.getSelection());
	    }
	  }

	/**
	 * The interpreter and script pair is checked first, then the executable, in the same order
	 * inExecute uses; empty strings are rejected before any File check.
	 */
	public boolean isYoutubeDLExist(){
		String python = PlatformUI.getPreferenceStore().getString("youtubedl.path_python");
		String dl_py = PlatformUI.getPreferenceStore().getString("youtubedl.path_youtubedl.py");
		String dl_exe = PlatformUI.getPreferenceStore().getString("youtubedl.path_youtubedl.exe");

		if(python.length()>0 && new File(python).exists() && dl_py.length()>0 && new File(dl_py).exists())
			{
			return true;
		}

		if(dl_exe.length()>0 && new File(dl_exe).exists()){
			return true;
		}
		return false;
	}



	/**
	 * When an added file already exists, the user is asked through FileOverwriteControler, and a
	 * refusal removes the path from the FileDirChoicer that raised the event.
	 */
	public class OverwriteCheck implements FileDirChoicer.FileStatusChangeListener{

		public void addList(FileDirChoicer.FileStatusChangeEvent event) {
			File f = new File(event.getFilePath());
			if(f.exists()){
				FileOverwriteControler controler = new FileOverwriteControler(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),1);
				boolean r = controler.canOverwrite(f);
				if(r == false){
					((FileDirChoicer)event.getSource()).removePath();
				}
			}
		}


		public void removeList(FileDirChoicer.FileStatusChangeEvent event) {
		}

	}

	/**
	 * Re-evaluates whether execution is possible whenever a file is added or removed.
	 */
	public class FileSelected implements FileDirChoicer.FileStatusChangeListener{

		public void addList(FileDirChoicer.FileStatusChangeEvent event) {
			youtubeDLExecuteControler.updateControlSwitch();
		}


		public void removeList(FileDirChoicer.FileStatusChangeEvent event) {
			youtubeDLExecuteControler.updateControlSwitch();
		}
	}

















  public class YoutubeDLExecuteControler extends ExecutingControler {

  	@Override
  	public void afterExecute() {
  	}

  	@Override
    public void beforeExecute() {
    	// Widget values are captured here so that the rest of the run works from these copies and
    	// not from the live widgets.
    	urlText = urlLine.getText();
    	exportDir = pathCombo.getSelectedDirectory();
    	progressMonitor = ProgressMonitorUtils.getProgressMonitor();
    	rename = renameFile.getSelection();
    }

		/**
		 * Unlike inExecute, this checks the live widgets: a working tool, a selected directory,
		 * and a URL field that passes YoutubeUtils.isYoutubeURL.
		 */
		@Override
		public boolean canExecute() {
			if(isYoutubeDLExist()
					&& pathCombo.getSelectedDirectory()!=null
					&& YoutubeUtils.isYoutubeURL(urlLine.getText())){
				return true;
			}
			return false;
		}

		/**
		 * Kept in a field so that cancelExecuting can reach the running executer; it stays null
		 * until the first run.
		 */
		private YoutubeDLExecuter youtubeExecuter;
		@Override
		public void cancelExecuting() {
			if(youtubeExecuter!=null){
				youtubeExecuter.cancel();
			}
		}

		@Override
		public void inExecute() {
			youtubeExecuter = new YoutubeDLExecuter();
			youtubeExecuter.setExportDir(exportDir.getAbsolutePath());

			String python = PlatformUI.getPreferenceStore().getString("youtubedl.path_python");
			String dl_py = PlatformUI.getPreferenceStore().getString("youtubedl.path_youtubedl.py");
			String dl_exe = PlatformUI.getPreferenceStore().getString("youtubedl.path_youtubedl.exe");

			boolean setPath = false;

			// The interpreter and script route wins when both files exist; the executable is set
			// only when that route is unavailable.
			if(python.length()>0 && new File(python).exists() && dl_py.length()>0 && new File(dl_py).exists())
				{
				youtubeExecuter.setPythonPath(python);
				youtubeExecuter.setYoutubeDLPath(dl_py);
				setPath = true;
			}

			if(!setPath){
				if(dl_exe.length()>0 && new File(dl_exe).exists()){
					youtubeExecuter.setYoutubeDLPath(dl_exe);
					setPath = true;
				}else{
			  	log.warn("youtube-dl not found");
				}
			}



	 	  youtubeExecuter.setRenameFile(rename);
			youtubeExecuter.setExecuteListener(new DLMonitor());
			try {
				youtubeExecuter.execute(new URL[]{new URL(urlText)});
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}


  /**
   * Runs through Display.syncExec from endConvert, so the listeners are called on the UI thread,
   * and the download callback waits until they have finished.
   */
  public class UpdateExplorer extends Thread {

    public void run() {
      for(int i=0;i<YoutubeDLView.youtubeDLListeners.size();i++){
      	YoutubeDLView.youtubeDLListeners.get(i).downloaded("");
      }

    }
  }




  public class DLMonitor implements URLBasedExecuterListener{

  	/**
  	 * The last percentage already reported to the monitor; progress is added as the difference
  	 * from this value.
  	 */
  	int lastprocess = 0;

  	public void afterConvert() {
		}

		public void beforeConvert() {
		}

		/**
		 * The monitor is closed before the listeners are notified.
		 */
		public void endConvert(URL targetURL) {
			ProgressMonitorUtils.progressMonitorDone(progressMonitor,true);
      PlatformUI.getWorkbench().getDisplay().syncExec(new UpdateExplorer());
		}

		/**
		 * Failure closes the monitor, shows a short status-line message and prints a longer error
		 * to the process printer.
		 */
		public void faildConvert(URL targetURL, String message) {
			ProgressMonitorUtils.progressMonitorDone(progressMonitor,true);
			setStatusValue(Messages.getString("youtubedl.faild"));
			Akj_betasPlugin.getDefault().getProcessPrinter().printError(Messages.getString("youtubedl.faild.detail"));
		}



		public void printProcess(String line){
			if(YoutubeDLExecuter.isProgressLine(line)){
				int value = YoutubeDLExecuter.getProgressPersent(line);
				// For progress lines reading 10, 25 and 25 percent, the monitor gets 10 and then
				// 15 units, and nothing for the repeat; a drop adds nothing but still resets the
				// baseline.
				int add = value - lastprocess;
				if(add>0){
					ProgressMonitorUtils.progressMonitorWorked(progressMonitor,add,true);
				}
				lastprocess = value;
			}else{
				// Lines that are not progress lines are passed straight to the process printer.
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(line);
			}
		}


		public void startConvert(URL targetURL) {
			// The total is 100 units, so percentages from printProcess map one to one onto monitor
			// work, and lastprocess restarts at 0 for each URL.
			ProgressMonitorUtils.progressMonitorBegin(progressMonitor, "Download"+":"+targetURL.toString(), 100, true);
			lastprocess=0;
		}
	}










  /**
   * asyncExec lets this be called from a non-UI thread; it returns before the message is shown.
   */
  public void setStatusValue(String value){
  	PlatformUI.getWorkbench().getDisplay().asyncExec(new SetMessage(value));
  }

  public class SetMessage implements Runnable{
  	String message;

  	SetMessage(String message){
  		this.message = message;
  	}

		public void run() {
			// The cast to the internal WorkbenchWindow class is what exposes getActionBars,
			// through which the status line is reached.
			WorkbenchWindow workbenchWindow = (WorkbenchWindow)YoutubeDLView.this.getViewSite().getWorkbenchWindow();
			IActionBars actionBars = workbenchWindow.getActionBars();
			IStatusLineManager manager = actionBars.getStatusLineManager();
			manager.setMessage(message);
		}
  }









	public void setFocus() {
    urlLine.setFocus();
	}


}
