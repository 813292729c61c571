/*
 * Shows a bitrate-over-time graph for a chosen video file by running ffmpeg on it and plotting
 * figures parsed from its progress output. The open button shows a file dialog, stores the path,
 * disables itself and starts a ParseFile thread. That thread builds an ffmpeg command that copies
 * video and audio in mpeg format, runs it, and attaches a ProgressProcessMonitor. Each progress
 * line goes to ProgressCheck, which parses time and kbps, adds them to series 0 of the canvas and
 * queues a redraw on the display thread. When the process ends, FinishParse re-enables the open
 * button, and cancel destroys the running process.
 */
package jp.quadevex.akjrcp.videotools;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;
import jp.quadevex.akjrcp.ffmpeg.ProgressProcessMonitor;
import jp.quadevex.akjrcp.ffmpeg.ProgressReadListener;
import jp.quadevex.akjrcp.util.TimeUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class BitrateViewer extends ViewPart {
	public static Log log = LogFactory.getLog(BitrateViewer.class);
	
	public static final String ID = BitrateViewer.class.getName();

	private Button openButton;

	/**
	 * Written by the ParseFile thread and read by the cancel button and ProgressCheck; null until
	 * the first file is opened, and it keeps the last process after that process ends.
	 */
	Process currentProcess;

	private BitrateViewCanvas canvas;


	/**
	 * Set by openFile(String) before the ParseFile thread starts, which reads it when building the
	 * command.
	 */
	private String path;

	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		canvas = new BitrateViewCanvas(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		canvas.setLayoutData(gridData);
		
		FileControler controler = new FileControler(parent, SWT.NONE);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		controler.setLayoutData(gridData);
	}

	public void setFocus() {
	}

	public class FileControler extends Composite {
		private int index;

		public FileControler(Composite parent, int style) {
			super(parent, style);
			GridLayout layout = new GridLayout(3, false);
			this.setLayout(layout);
			openButton = new Button(this, SWT.NONE);
			openButton.setText("open");
			openButton.addSelectionListener(new OpenFile());
			Button cancelButton = new Button(this, SWT.NONE);
			cancelButton.setText("cancel");
			cancelButton.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {

				}

				public void widgetSelected(SelectionEvent e) {
					// Cancel can be pressed before any file was opened, when no process exists
					// yet.
					if (currentProcess != null) {
						currentProcess.destroy();
					}
				}

			});
		}
	}

	public void openFile() {
		FileDialog dialog = new FileDialog(getSite().getShell());
		dialog.setFilterExtensions(new String[] { "*.vob;*.mpg;*.avi" });
		String path = dialog.open();
		if (path != null) {
			openFile(path);
		}
	}


	public void debugArray(String[] array) {
		String v = "";
		for (int i = 0; i < array.length; i++) {
			v += "\"" + array[i] + "\" ";
		}
		System.out.println(v);
		Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(v+"\n");
	}

	public class ParseFile extends Thread {
		/**
		 * Runs off the UI thread, so waiting for ffmpeg does not freeze the view.
		 */
		public void run() {
			String ffmpegPath = PlatformUI.getPreferenceStore().getString(
					"ffmpeg.ffmpeg_path");

			FFMpegPreference p = new FFMpegPreference();
			p.setFfmpegPath(ffmpegPath);
			p.setVideoCodec("copy");
			p.setAudioCodec("copy");
			p.setQmax(1);
			p.setQmin(1);
			p.setFormat("mpeg");
			String[] command = p.toCommand(path, null, "-");

			Runtime runtime = Runtime.getRuntime();
			try {
				debugArray(command);
				currentProcess = runtime.exec(command);
				ProgressProcessMonitor progress = new ProgressProcessMonitor(
						currentProcess);
				progress.setProgressReadListener(new ProgressCheck());
				progress.startMonitor();
				try {
					currentProcess.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// SWT widgets may only be touched on the display thread, hence syncExec; this also
			// runs after an IOException, so the open button is re-enabled even when ffmpeg could
			// not start.
			getSite().getShell().getDisplay().syncExec(new FinishParse());

		}
	}

	/**
	 * Used only as a Runnable passed to syncExec, never started as a thread.
	 */
	public class FinishParse extends Thread {
		public void run() {
			openButton.setEnabled(true);
		}
	}

	/**
	 * The canvas is cleared and the button disabled before the thread starts, so a second parse
	 * cannot be launched while one is running, and path is set first because the thread reads it.
	 */
	private void openFile(String path) {
		canvas.init(0);
		openButton.setEnabled(false);
		this.path = path;
		new ParseFile().start();
	}

	public class ProgressCheck implements ProgressReadListener {

		/**
		 * Example: a line containing "time=12.34 bitrate= 5000.0kbits/s" gives group 1 "12.34 "
		 * and group 2 " 5000.0", which become time 12.34 and kbps 5000.0 once whitespace is
		 * removed. Lines that do not match are only echoed to standard output.
		 */
		public void progress(String line) {
			Pattern progress = Pattern
					.compile(".*time=(.*)bitrate=(.*)k.*");
			line = line.replaceAll("\n","");
			Matcher match = progress.matcher(line);
			if (match.matches()) {
				String f = match.group(1);
				f = f.replaceAll("\\s", "");
				try {
					// today's ffmpeg prints time=HH:MM:SS.xx, old ones seconds
					double time = f.indexOf(':') != -1 ? TimeUtils.toMillisecond(f, true) / 1000.0 : Double.parseDouble(f);
					f = match.group(2);
					f = f.replaceAll("\\s", "");
					double kbps =Double.parseDouble(f);
					
					canvas.setData(0, time, kbps);
					
					// progress() is called from the monitor, not the UI thread, so the repaint is
					// queued with asyncExec.
					getSite().getShell().getDisplay().asyncExec(
							new Redraw());
	
				} catch (Exception e) {
					e.printStackTrace();
					// Any value that does not parse, for example a non-numeric bitrate, throws,
					// and the whole ffmpeg run is stopped.
					currentProcess.destroy();
				}
			}
				System.out.println("\""+line+"\"");
		}

	}
	
	/**
	 * Used only as a Runnable for asyncExec.
	 */
	public class Redraw extends Thread{
		public void run(){
			canvas.redraw();
		}
	}
	
	public class OpenFile implements SelectionListener{
		
		public void widgetDefaultSelected(SelectionEvent e) {
			
		}
		public void widgetSelected(SelectionEvent e) {
			openFile();
		}
		
	}

}
