/*
 * An Eclipse view with three file choosers (input, srt, output) and an exec button. Pressing the
 * button starts a worker thread that hands the chosen files and the ffmpeg path to a
 * SubtitleFLVFileEffector and starts it. The worker then polls the effector's read and write flags
 * every three seconds until both are done. Meanwhile it posts frame-count progress to the
 * workbench status line through SetMessage, which setStatusValue queues onto the SWT UI thread.
 */
package jp.quadevex.akjrcp.videotools.muxsubtitle;

import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVFileEffector;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ui.FileDirChoicer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.ViewPart;

/*----------------------------------------------------------------------------*
 * mux subtitle view parts class.                                             *
 *----------------------------------------------------------------------------*/
/**
 * ユーザインターフェースを定義するクラス。
 */
public class MuxSubtitleView extends ViewPart  {
	/**
	 * logger.<br>
	 */
	public static Log log = LogFactory.getLog(MuxSubtitleView.class);

	/**
	 * ID.<br>
	 */
	public static final String ID = MuxSubtitleView.class.getName();

	/**
	 * container.<br>
	 */
	Composite composite;

	/**
	 * 入力ファイル選択コンポーネント
	 */
	private FileDirChoicer inputFileChooser;

	/**
	 * srtファイル選択コンポーネント
	 */
	private FileDirChoicer srtFileChooser;


	/**
	 * 出力ファイル選択コンポーネント
	 */
	private FileDirChoicer outputFileChooser;

	/**
	 * setfocus.<br>
	 */
	public void setFocus() {
		}

	/**
	 * createPartControl.<br>
	 *
	 * @param parent 
	 */
	public void createPartControl(Composite parent) {
		// A single-column grid puts each chooser and the button on its own row, and the choosers
		// stretch across the view's width.
		GridLayout layout = new GridLayout(1,false);
		parent.setLayout(layout);
		
		inputFileChooser=new FileDirChoicer(parent,
				SWT.BORDER,
				0,
				"Input File");
		inputFileChooser.setLayoutData(
				new GridData(GridData.FILL_HORIZONTAL));
		
		srtFileChooser=new FileDirChoicer(parent,
				SWT.BORDER,
				0,
				"Srt File");
		srtFileChooser.setLayoutData(
				new GridData(GridData.FILL_HORIZONTAL));
		
		outputFileChooser=new FileDirChoicer(parent,
				SWT.BORDER,
				2,
				"output File");
		outputFileChooser.setLayoutData(
				new GridData(GridData.FILL_HORIZONTAL));
		
		Button exec = new Button(parent,SWT.NONE);
		exec.setText("exec");
		// The listener runs muxSubtitle on a new thread, so the long polling loop never blocks the
		// UI thread.
		exec.addSelectionListener(new MuxSrt());
	}

	/**
	 * 字幕付きファイルを出力する
	 */
	public void muxSubtitle(){
		String ffmpegPath = FFMpegUI.getFFmpeg();
		// The files are read from the choosers when exec is pressed, so later edits do not affect
		// a run in progress.
		SubtitleFLVFileEffector effector = new SubtitleFLVFileEffector(
				ffmpegPath,
				inputFileChooser.getFile(),
				outputFileChooser.getFile());
		// If the srt file cannot be read, the error goes to the status line and the method returns
		// before start, so no effector runs.
		try {
			effector.setSrtFile(srtFileChooser.getFile());
		} catch (java.io.IOException e) {
			log.warn(e);
			setStatusValue("cannot read srt file: " + e.getMessage());
			return;
		}
		effector.setInputImageType(0);
		effector.setOutputImageType(0);
		effector.start();
		long starttime = System.currentTimeMillis();
		
		// The loop exits only when both reading and writing report done. An interrupt is printed
		// and polling resumes.
		while (effector.isDoneRead() == false || effector.isDoneWrite() == false){
			try {
				Thread.sleep(1000*3);
				// The progress count comes from a static field on FFMpegFLVFileEffector. Seconds
				// are estimated at 30 frames per second with integer division, so 900 frames shows
				// "about 30second".
				setStatusValue(FFMpegFLVFileEffector.doneFrames+"frames done.it's about "+FFMpegFLVFileEffector.doneFrames/30+"second");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		System.out.println("***finally finished***");

		long end = System.currentTimeMillis()-starttime;
		// Integer division truncates to whole minutes, so 150000 ms logs as "2 min".
		String min = (end / 1000 / 60)+"";
		log.info("time:" + min+" min");
		try {
			Thread.sleep(1000*3);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 字幕付きファイルを出力するリスナー
	 */
	public class MuxSrt implements SelectionListener{
		/**
		 * 何もしない
		 */
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		/**
		 * ボタンを押すと実行される
		 */
		public void widgetSelected(SelectionEvent e) {
			// off the UI thread, so the status updates show while it runs
			new Thread() {
				public void run() {
					muxSubtitle();
				}
			}.start();
		}
	}
	
	/**
	 * set status bar
	 */
	public void setStatusValue(String statusString){
		// asyncExec queues the update on the UI thread, where SWT widgets must be touched, and
		// returns without waiting.
		PlatformUI.getWorkbench().getDisplay().asyncExec(
				new SetMessage(statusString
						));
	}
	
	/**
	 * class for set message
	 */
	public class SetMessage implements Runnable{
		String message;
		/**
		 * constructer<br>
		 * @param message 
		 */
		SetMessage(String message){
			this.message = message; 
			}
		/**
		 * run method<br>
		 */
		public void run() {
			// Casts to the internal WorkbenchWindow to reach its action bars.
			WorkbenchWindow workbenchWindow=(WorkbenchWindow)
				getViewSite().getWorkbenchWindow();
			// This runs on the UI thread, so reaching the status line manager here is allowed.
			IActionBars actionBars = workbenchWindow.getActionBars();		
			IStatusLineManager manager = actionBars.getStatusLineManager();
			manager.setMessage(message);
		}
	}

}
