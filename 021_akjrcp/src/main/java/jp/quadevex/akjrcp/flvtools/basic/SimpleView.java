/*
 * An Eclipse view that lists FLV files from a base directory. It lets the user rename
 * extensionless FLV files to ".flv" and converts selected ".flv" files with an external ffmpeg
 * process. The base directory comes from the "monitor_dir" preference or the working directory,
 * and a plug-in preference listener reloads the list when that preference changes. A second
 * listener, on the workbench store, re-evaluates whether Convert is enabled. Conversion runs on a
 * background thread that reads the view's convertingFile and extension fields, which are set on
 * the UI thread just before it starts, and it posts progress, list refresh and button re-enable
 * back through Display.syncExec.
 */
package jp.quadevex.akjrcp.flvtools.basic;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.FilePlayer;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.ProcessMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.ViewPart;

public class SimpleView extends ViewPart implements OpenDirectable {

	private Action doubleClickAction;
	public static Log log = LogFactory.getLog(SimpleView.class);
	public static final String ID = SimpleView.class.getName();

	/**
	 * Package-private because the static nested helpers reach it through their view reference, for
	 * example FinishAction refreshing the list after conversion.
	 */
	FLVDirectoryList directoryList;
	private Button bt1;
	private Button convertButton;
	private CCombo typeCombo;
	private Text pathLabel;
	private SettingMonitor settingMonitor;
	private org.eclipse.jface.util.IPropertyChangeListener ffmpegListener;

	public SimpleView() {
		super();
	}

	/**
	 * Cancelling the dialog returns null, which leaves the current directory and list unchanged.
	 */
	public void openDirectory() {
		DirectoryDialog dialog = new DirectoryDialog(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell());
		String path = dialog.open();
		if (path != null) {
			setDirectory(path);
		}
	}

	/**
	 * The order matters: set the base, rescan, then select every unknown entry before showing the
	 * path. Unlike findBaseDir, this does not check that the path exists; it is called from
	 * openDirectory and from SettingMonitor.
	 */
	private void setDirectory(String path) {
		directoryList.setBaseDirectory(new File(path));
		directoryList.updateDirectory();
		directoryList.setlectAllUnknown();
		pathLabel.setText(path);
	}
	
	/**
	 * Falls back to the JVM working directory when the preference is empty or names a path that
	 * does not exist, so a stale setting such as a removed folder still yields a listable
	 * directory.
	 */
	public static String findBaseDir(){
		String baseDir = Akj_betasPlugin.getDefault().getPreferenceStore()
		.getString("monitor_dir");
		
		if (baseDir == null || baseDir.equals(""))
			baseDir = System.getProperty("user.dir");
		else {
			if (!(new File(baseDir).exists()))
				baseDir = System.getProperty("user.dir");
		}
		return baseDir;
	}

	/**
	 * Both listeners are registered before any widget exists and are removed in dispose. The
	 * layout is three equal columns: the path text and the list each span all three, and the
	 * bottom row holds rename, type combo and convert.
	 */
	public void createPartControl(Composite parent) {
		settingMonitor = new SettingMonitor();
		Akj_betasPlugin.getDefault().getPluginPreferences()
				.addPropertyChangeListener(settingMonitor);
		// the ffmpeg path is kept in the workbench store (FFMpegPage), not in the plug-in one
		ffmpegListener = new org.eclipse.jface.util.IPropertyChangeListener() {
			public void propertyChange(org.eclipse.jface.util.PropertyChangeEvent event) {
				// The isDisposed check keeps a late preference event from touching the button once
				// the view's widgets are gone.
				if (event.getProperty().equals(FFMpegUI.FFMPEG_PATH) && !convertButton.isDisposed()) convertButtonUpdate();
			}
		};
		PlatformUI.getPreferenceStore().addPropertyChangeListener(ffmpegListener);

		Composite cp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, true);
		cp.setLayout(layout);

		pathLabel = new Text(cp, SWT.SINGLE | SWT.READ_ONLY);
		GridData data0 = new GridData(GridData.FILL_HORIZONTAL);
		data0.horizontalSpan = 3;
		pathLabel.setLayoutData(data0);

		directoryList = new FLVDirectoryList(cp, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		directoryList.setFilenameFilter(new FLVFilter());

		log.info(directoryList.getContentProvider());
		directoryList.setInput(getViewSite());

		// Repeats setDirectory's steps inline with the startup directory, setting the path text
		// first.
		String baseDir = findBaseDir();
		
		pathLabel.setText(baseDir);
		log.debug(baseDir);
		directoryList.setBaseDirectory(new File(baseDir));
		directoryList.updateDirectory();
		directoryList.setlectAllUnknown();

		GridData data1 = new GridData(GridData.FILL_BOTH);
		data1.horizontalSpan = 3;
		directoryList.getControl().setLayoutData(data1);

		bt1 = new Button(cp, SWT.NONE);
		bt1.setText(Messages.getString("rename_flv")); //$NON-NLS-1$
		bt1.addSelectionListener(new RenameAction());

		typeCombo = new CCombo(cp, SWT.NONE);

		// Each entry becomes the output extension in FFMpegExecuter; png, jpg and gif take the
		// single-image branch. The combo has no SWT.READ_ONLY style, so getText may also return
		// text the user typed.
		typeCombo.add("mpg"); //$NON-NLS-1$
		typeCombo.add("avi"); //$NON-NLS-1$
		typeCombo.add("wmv"); //$NON-NLS-1$
		typeCombo.add("mp3"); //$NON-NLS-1$
		typeCombo.add("wav"); //$NON-NLS-1$
		typeCombo.add("jpg"); //$NON-NLS-1$
		typeCombo.add("png"); //$NON-NLS-1$
		typeCombo.add("gif"); //$NON-NLS-1$
		typeCombo.select(0);
		GridData data4 = new GridData();
		data4.horizontalAlignment = SWT.RIGHT;
		typeCombo.setLayoutData(data4);

		convertButton = new Button(cp, SWT.NONE);
		convertButton.setText(Messages.getString("convert")); //$NON-NLS-1$
		convertButton.addSelectionListener(new FFMpegAction());

		GridData data2 = new GridData(GridData.FILL_HORIZONTAL);
		bt1.setLayoutData(data2);
		GridData data3 = new GridData(GridData.FILL_HORIZONTAL);
		convertButton.setLayoutData(data3);

		// Sets the initial enabled state, since the ffmpeg listener only fires on later changes.
		convertButtonUpdate();

		// Assumes the first selected element is a File. The name test is case-insensitive on the
		// last three characters and does not require a dot.
		doubleClickAction = new Action() {
			@Override
			public void run() {
				ISelection selection = directoryList.getSelection();
				Object obj = ((IStructuredSelection) selection)
						.getFirstElement();
				File file = (File) obj;
				if (file.getName().toLowerCase().endsWith("flv")) { //$NON-NLS-1$
					FilePlayer.play(file);
				}
			}
		};
		hookDoubleClickAction();

	}

	/**
	 * Convert is enabled only when the ffmpeg path names an existing file. Otherwise the list
	 * tooltip explains why it is disabled.
	 */
	public void convertButtonUpdate() {
		String ffmpegPath = FFMpegUI.getFFmpeg();
		if (ffmpegPath.equals("") || !new File(ffmpegPath).exists()) { //$NON-NLS-1$
			convertButton.setEnabled(false);
			directoryList.getTable().setToolTipText(Messages.getString("convert_tooltip")); //$NON-NLS-1$
		} else {
			convertButton.setEnabled(true);
			directoryList.getTable().setToolTipText(""); //$NON-NLS-1$
		}
	}

	private void hookDoubleClickAction() {
		directoryList.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}

	/**
	 * Renames selected files that have no dot in their name by giving them the "flv" extension.
	 * Each result is logged with the file name, and the directory is rescanned so the new names
	 * appear.
	 */
	public class RenameAction implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			File file[] = directoryList.getSelectionFiles();
			for (int i = 0; i < file.length; i++) {
				if (isValidFLV(file[i])) {
					boolean result = FileNameUtils.changeExtension(file[i],
							"flv"); //$NON-NLS-1$
					log.warn(result+","+file[i].getName());
				}
			}
			// The rescan runs even when nothing was renamed.
			directoryList.updateDirectory();
		}

		public boolean isValidFLV(File file) {
			// Only the name and file type are checked here; content was already checked by
			// FLVFilter when the entry was listed. For example, "abc" passes, while "abc.dat" and
			// a directory do not.
			if (file.isFile() && file.getName().indexOf(".") == -1) { //$NON-NLS-1$
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Reacts only to the directory preference. Any other property is logged and ignored.
	 */
	public class SettingMonitor implements Preferences.IPropertyChangeListener {
		/**
		 * Reads the value back from the preference store instead of from the event.
		 */
		public void propertyChange(Preferences.PropertyChangeEvent event) {
			log.info(event.getProperty());
			if (event.getProperty().equals("monitor_dir")) {

				String baseDir = Akj_betasPlugin.getDefault()
						.getPreferenceStore().getString(
								"monitor_dir");
				setDirectory(baseDir);

			}
		}
	}

	public int CONVERT_TASK = 20;

	public class FFMpegAction implements SelectionListener {
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		/**
		 * Keeps only selected names ending in ".flv", ignoring case, so extensionless entries must
		 * be renamed first. For example, the selection {"a.FLV", "b"} gives {"a.FLV"}.
		 */
		public File[] filterConvertingFile() {
			ArrayList array = new ArrayList();
			File list[] = directoryList.getSelectionFiles();

			for (int i = 0; i < list.length; i++) {
				if ((list[i]).getName().toLowerCase().endsWith(".flv")) { //$NON-NLS-1$
					array.add(list[i]);
				}
			}
			return (File[]) array.toArray(new File[0]);
		}

		/**
		 * Steps run in this order: disable the button, fetch the status-line monitor, then
		 * snapshot the files and extension into view fields before the worker starts. The task
		 * total is the file count, and the worker reports worked(1) per file.
		 */
		public void widgetSelected(SelectionEvent e) {
			convertButton.setEnabled(false);

			WorkbenchWindow workbenchWindow = (WorkbenchWindow) PlatformUI
					.getWorkbench().getActiveWorkbenchWindow();
			convertMonitor = workbenchWindow.getStatusLineManager()
					.getProgressMonitor();
			
			convertingFile = filterConvertingFile();
			convertMonitor.beginTask(Messages.getString("converting"), convertingFile.length); //$NON-NLS-1$
			
			extension = typeCombo.getText();

			FFMpegExecuter thread = new FFMpegExecuter(SimpleView.this);
			thread.start();

		}
	}

	/**
	 * Runs one ffmpeg process per file, one after another, and waits for each to exit before
	 * starting the next.
	 */
	public static class FFMpegExecuter extends Thread {
		final SimpleView view;

		public FFMpegExecuter(SimpleView view) {
			super();
			this.view = view;
		}

		/**
		 * Quotes every argument and prints the command line to the process printer for display
		 * only; the quotes are not passed to ffmpeg.
		 */
		public void debugArray(String[] array) {
			String v = ""; //$NON-NLS-1$
			for (int i = 0; i < array.length; i++) {
				v += "\"" + array[i] + "\"" + " "; //$NON-NLS-1$ //$NON-NLS-2$
			}
			Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(v+"\n"); //$NON-NLS-1$
		}
		
		/**
		 * Exact lowercase comparison, so typed "PNG" takes the video branch.
		 */
		public boolean isImageExport(String extension) {
			if (extension.equals("png") || extension.equals("jpg") || extension.equals("gif")) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Each iteration sets the sub-task name, builds the argument list, runs and waits, then
		 * reports one unit of work. When exec throws IOException, the stack trace is printed and
		 * the file still counts as worked, so progress reaches the total. After the loop it marks
		 * done, refreshes the list and re-enables Convert.
		 */
		public void run() {
			for (int i = 0; i < view.convertingFile.length; i++) {

				PlatformUI
						.getWorkbench()
						.getDisplay()
						.syncExec(
								new ConvertMonitorStartSubTask(view,
										view.convertingFile[i].getName()));
				ProcessMonitor monitor = null;
				Runtime runtime = Runtime.getRuntime();
				ArrayList param = new ArrayList();
				IPreferenceStore store = Akj_betasPlugin.getDefault()
						.getPreferenceStore();
				String ffmpegPath = FFMpegUI.getFFmpeg();

				param.add(ffmpegPath);
				param.add("-i"); //$NON-NLS-1$
				param.add(view.convertingFile[i].getAbsolutePath());

				// Bitrates get a "k" suffix; for example, a video_bitrate of 600 becomes "-b
				// 600k".
				if (!isImageExport(view.extension)) {
					param.add("-b"); //$NON-NLS-1$
					param.add(store.getInt("video_bitrate")+"k"); //$NON-NLS-1$
					param.add("-ab"); //$NON-NLS-1$
					param.add(store.getInt("audio_bitrate")+"k"); //$NON-NLS-1$
					param.add("-ar"); //$NON-NLS-1$
					param.add(""+store.getInt("export.wave.samplerate")); //$NON-NLS-1$
					param.add("-ac"); //$NON-NLS-1$
					param.add("" + store.getInt("export.wave.channel")); //$NON-NLS-1$
					param.add("-r"); //$NON-NLS-1$
					param.add(store.getString("video_fps"));
					String optionString = store.getString("ffmpeg_option");

					// avi asks FFMpegPreference for a codec suited to the detected ffmpeg
					// generation, and wmv fixes wmv2. For mpg, mp3 and wav no codec flags are
					// added, leaving the choice to ffmpeg from the output name.
					if (view.extension.equals("avi")) {
						param.add("-vcodec"); //$NON-NLS-1$
						param.add(FFMpegPreference.toSuiteVideoCodec(store.getString("avisetting.video"),FFMpegUtils.getFFMpegGeneration(ffmpegPath)));
						param.add("-acodec"); //$NON-NLS-1$
						param.add("mp3"); //$NON-NLS-1$
					} else if (view.extension.equals("wmv")) {
						param.add("-vcodec"); //$NON-NLS-1$
						param.add("wmv2"); //$NON-NLS-1$
						param.add("-acodec"); //$NON-NLS-1$
						param.add("mp3"); //$NON-NLS-1$
					}
					// In CBR mode the minimum and maximum rate are pinned to the video bitrate
					// with a 128k buffer.
					if (store.getString("mpegsetting.mpeg_type").equals("mpeg_type_cbr")) {
						param.add("-maxrate"); //$NON-NLS-1$
						param.add(store.getInt("video_bitrate")+"k");
						param.add("-minrate"); //$NON-NLS-1$
						param.add(store.getInt("video_bitrate")+"k");
						param.add("-bufsize");
						param.add("128k");
					}
	
					// Extra options are split on single spaces and appended after the built-in
					// ones; empty pieces are skipped (ffmpeg takes "" as an output name).
					String[] options = optionString.split(" "); //$NON-NLS-1$
					for (int j = 0; j < options.length; j++) {
						if (options[j].length() > 0) param.add(options[j]);
					}
				} else {
					// single frame at the configured time
					param.add("-f"); //$NON-NLS-1$
					// today's image2 muxer writes JPEG into a .gif; gif has its own muxer
					param.add(view.extension.equals("gif") ? "gif" : "image2"); //$NON-NLS-1$
					param.add("-ss"); //$NON-NLS-1$
					param.add(store.getString("image_time")); //$NON-NLS-1$
					param.add("-vframes");
					param.add("1");
					
				}
				// The output path goes last, after all options, with its extension replaced by the
				// chosen type.
				param.add(FileNameUtils.getChangedExtensionName(
						view.convertingFile[i], view.extension));

				Process p;
				try {

					String[] arg = (String[]) param
							.toArray(new String[0]);

					debugArray(arg);

					// The array form passes each element as one argument, with no shell parsing of
					// spaces in paths.
					p = runtime.exec(arg);

					// The monitor relays the process output to the printer until stopped after the
					// wait.
					monitor = new ProcessMonitor(p, Akj_betasPlugin
							.getDefault().getProcessPrinter());
					monitor.startMonitor();

					try {
						p.waitFor();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// monitor is still null when exec threw, so there is nothing to stop.
				if (monitor != null) {
					monitor.stop();
				}

				// syncExec blocks the worker until the UI thread has advanced the progress bar.
				PlatformUI.getWorkbench().getDisplay().syncExec(new ConvertMonitorProcess(view));
			}
			PlatformUI.getWorkbench().getDisplay().syncExec(new ConvertMonitorDone(view));
			PlatformUI.getWorkbench().getDisplay().syncExec(new FinishAction(view));
			PlatformUI.getWorkbench().getDisplay().syncExec(new EnableControl(view, view.convertButton));
		}
	}


	/**
	 * Like the helper classes below, it extends Thread only to serve as a Runnable for syncExec.
	 * run executes on the UI thread, and the shown code never starts these as threads.
	 */
	public static class ConvertMonitorStartSubTask extends Thread {

		String name;
		final SimpleView view;

		public ConvertMonitorStartSubTask(SimpleView view, String name) {
			super();
			this.view = view;
			this.name = name;
		}

		public void run() {
			log.warn(name);
			view.convertMonitor.subTask(name);
		}
	}
	
	public static class ConvertMonitorProcess extends Thread {

		final SimpleView view;

		public ConvertMonitorProcess(SimpleView view) {
			super();
			this.view = view;
		}

		public void run() {
			view.convertMonitor.worked(1);
		}
	}
	public static class FinishAction extends Thread {
		final SimpleView view;

		public FinishAction(SimpleView view) {
			super();
			this.view = view;
		}

		public void run() {
			view.directoryList.updateDirectory();
		}
	}
	public static class ConvertMonitorDone extends Thread {
		final SimpleView view;

		public ConvertMonitorDone(SimpleView view) {
			super();
			this.view = view;
		}

		public void run() {
			view.convertMonitor.done();
		}
	}
	/**
	 * Enables the given control regardless of the current ffmpeg path; the next
	 * convertButtonUpdate call sets the state again.
	 */
	public static class EnableControl extends Thread {
		Control composite;
		final SimpleView view;

		public EnableControl(SimpleView view, Control cp) {
			super();
			this.view = view;
			this.composite = cp;
		}

		public void run() {
			composite.setEnabled(true);
		}
	}

	/**
	 * Written on the UI thread in FFMpegAction.widgetSelected before Thread.start, which makes
	 * them visible to the worker under the Java memory model. The monitor is then only touched
	 * from syncExec runnables.
	 */
	IProgressMonitor convertMonitor;
	public File convertingFile[];
	private String extension;

	/**
	 * True when the name ends with a parenthesised number: "video(12)" matches, but
	 * "video(12).flv" and "video()" do not.
	 */
	public static boolean isNumberdName(String key) {
		
		String regex = ".*\\([0-9]+\\)$";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(key);
		return matcher.matches();
	}

	/**
	 * Accepts names with no dot or ending ".flv", then rejects hidden files, directories, files
	 * under 10240 bytes and the names "NTLDR" and "~". Only what remains is read by
	 * FLVUtil.isFLVFileFormat, so a 5000-byte "abc" is rejected without opening it.
	 */
	public class FLVFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			if (name.indexOf(".") == -1 ||
					name.toLowerCase().endsWith(".flv")) { //$NON-NLS-1$
				File tmp = new File(dir, name);
				if (tmp.isHidden()) {
					return false;
				} else if (tmp.isDirectory()) {
					return false;
				} else if (tmp.length() < 10 * 1024) {
					return false;
				} else if (name.equals("NTLDR")){ 
					return false;						
				} else if (name.equals("~")){ 
					return false;
				} else {
					boolean result = FLVUtil.isFLVFileFormat(tmp);
					log.info(result + " " + tmp.getName()); //$NON-NLS-1$
					return result;
				}
			} else {
					return false;				
			}
		}
	}

	public void setFocus() {
		directoryList.getControl().setFocus();
	}

	/**
	 * The null checks cover a view disposed before createPartControl registered the listeners.
	 */
	public void dispose() {
		if (settingMonitor != null) {
			Akj_betasPlugin.getDefault().getPluginPreferences()
					.removePropertyChangeListener(settingMonitor);
		}
		if (ffmpegListener != null) {
			PlatformUI.getPreferenceStore().removePropertyChangeListener(ffmpegListener);
		}
		super.dispose();
	}

}
