/*
 * Builds an AVI by running ffmpeg on an audio file plus either a still image or an existing AVI or
 * FLV video, picked in a view with three file choosers and frame-rate and aspect combos. Every
 * chooser change goes through FileSelected to refresh the run control, and an existing output file
 * that the user refuses to overwrite is taken back out of its chooser. The run is the inner
 * SingleImageToMovieExecute: beforeExecute copies the combo values and the three paths into
 * fields, inExecute reads those fields to build and start the ffmpeg command, and cancelExecuting
 * destroys the process it started.
 */
package jp.quadevex.akjrcp.videotools.imagetomovie;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFileInfomation;
import jp.quadevex.akjrcp.ffmpeg.FFMpegInput;
import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import com.galtazo.lib.standards.process.SimpleCommandExecuter;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.ui.param.ParamCombo;
import jp.quadevex.akjrcp.util.ExecutingControler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.ViewPart;

public class SingleImageToMovie extends ViewPart {
	public static Log log = LogFactory.getLog(SingleImageToMovie.class);

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = SingleImageToMovie.class.getName();
	Composite composite;
	private FileDirChoicer imageFileChooser;
	private FileDirChoicer audioFileChooser;
	private FileDirChoicer outputFileChooser;
	private SingleImageToMovieExecute singleImageToMovieExecute;

	private ParamCombo aspectRatio;



	public void createPartControl(final Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		singleImageToMovieExecute = new SingleImageToMovieExecute();

		FileSelected selected = new FileSelected();

		imageFileChooser = new FileDirChoicer(
				parent,
				SWT.BORDER,
				0,
				Messages
						.getString("singleimagetomovie.imagefile"));
		imageFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		imageFileChooser.setFilterExtensions(new String[] { "*.jpg",
				"*.png", "*.avi;*.flv" });
		imageFileChooser.addFileListChangeListener(selected);

		audioFileChooser = new FileDirChoicer(
				parent,
				SWT.BORDER,
				0,
				Messages
						.getString("singleimagetomovie.audiofile"));
		audioFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		audioFileChooser.setFilterExtensions(new String[] { "*.mp3;*.flv;*.wav",
				"*.mp3", "*.wav", "*.flv" });
		audioFileChooser.addFileListChangeListener(selected);

		outputFileChooser = new FileDirChoicer(
				parent,
				SWT.BORDER,
				2,
				Messages
						.getString("singleimagetomovie.outputfile"));
		outputFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		outputFileChooser.setFilterExtensions(new String[] { "*.avi" });
		outputFileChooser.addFileListChangeListener(selected);
		outputFileChooser.addFileListChangeListener(new OverwriteCheck());

		Composite options = WidgetBuilder.createGridLayoutComposite(parent,
				SWT.NONE, 4, false);

		// The empty first entry of the rate list leaves frameRate_value as it was, which is 1
		// before any run.
		frameRate = new ParamCombo(options, SWT.NONE, "r",
				Messages.getString("singleimagetomovie.frameRate"),
				new String[] { "", "1", "5","12","14.895", "15", "20", "24", "25", "29.97", "30" });

		aspectRatio = new ParamCombo(options, SWT.NONE, "aspect",
				Messages.getString("singleimagetomovie.aspect"),
				new String[] { "4:3", "16:9" });

		singleImageToMovieExecute.addControl(imageFileChooser);
		singleImageToMovieExecute.addControl(audioFileChooser);
		singleImageToMovieExecute.addControl(outputFileChooser);

		new ExecutingControler.ExecutingControlButton(parent,
				SWT.NONE, singleImageToMovieExecute,
				Messages
						.getString("singleimagetomovie.exec"),
				Messages
						.getString("singleimagetomovie.cancel"));

	}

	public class OverwriteCheck implements
			AbstractFileDirChoicer.FileStatusChangeListener {

		@Override
		public void addList(AbstractFileDirChoicer.FileStatusChangeEvent event) {

			File f = new File(event.getFilePath());
			// If the chosen output already exists and the user declines overwriting, the path is
			// removed from the chooser that reported it.
			if (f.exists()) {

				FileOverwriteControler controler = new FileOverwriteControler(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getShell(), 1);
				boolean r = controler.canOverwrite(f);
				if (r == false) {
					((FileDirChoicer) event.getSource()).removePath();
				}
			}

		}

		@Override
		public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent event) {

		}

	}

	public class FileSelected implements AbstractFileDirChoicer.FileStatusChangeListener {

		@Override
		public void addList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
			// Both events call updateControlSwitch on the single controller created in
			// createPartControl.
			singleImageToMovieExecute.updateControlSwitch();

		}

		@Override
		public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
			singleImageToMovieExecute.updateControlSwitch();
		}

	}

	/**
	 * Snapshot of the three chooser paths, taken by beforeExecute and read by inExecute, so the
	 * command is built from the paths as they were when the run began.
	 */
	private String imagePath;
	private String audioPath;
	private String outputPath;
	private ParamCombo frameRate;

	public class SingleImageToMovieExecute extends ExecutingControler {
		private SimpleCommandExecuter simpleExecuter;
		/**
		 * Defaults used while the combos give empty values; each run overwrites them only with a
		 * non-empty value, so they carry over between runs.
		 */
		double frameRate_value=1;
		String aspectRatio_value="4:3";

		@Override
		public void afterExecute() {

		}

		@Override
		public void beforeExecute() {
			// A value that fails to parse as a double is printed and the previous rate stays, e.g.
			// "12" gives 12.0 while "abc" keeps 1 on a first run.
			if (!frameRate.getValue().equals("")) {
				try {
					frameRate_value = Double.parseDouble(frameRate
							.getValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!aspectRatio.getValue().equals("")) {
				try {
					aspectRatio_value = aspectRatio
							.getValue();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			imagePath = imageFileChooser
					.getAbsoluteFilePath();
			audioPath = audioFileChooser
					.getAbsoluteFilePath();
			outputPath = outputFileChooser
					.getAbsoluteFilePath();

		}

		@Override
		public boolean canExecute() {
			// Runs only when none of the three chooser paths is an empty string.
			if (!imageFileChooser.getAbsoluteFilePath().equals("")
					&& !audioFileChooser.getAbsoluteFilePath().equals("")
					&& !outputFileChooser.getAbsoluteFilePath().equals("")) {
				return true;
			}
			return false;
		}

		@Override
		public void cancelExecuting() {
			// simpleExecuter is null until inExecute has made it.
			if (simpleExecuter != null) simpleExecuter.getProcess().destroy();

		}

		@Override
		public void inExecute() {
			String ffmpegPath = FFMpegUI.getFFmpeg();
			// Without an ffmpeg path the run ends after printing an error line to the process
			// printer.
			if (ffmpegPath == null) {
				Akj_betasPlugin.getDefault().getProcessPrinter()
						.printOutput("error:need ffmpeg.exe\n");
				return;
			}

			FFMpegPreference preference = new FFMpegPreference();
			preference.setFfmpegPath(ffmpegPath);
			FFMpegInput imageInput;
			// A video source is recognised only by a .avi or .flv suffix, compared in lower case:
			// its video is copied as is, input 0 stream 0 is mapped, and the audio comes from
			// input 1 stream 1 when the audio file is .flv and stream 0 otherwise.
			if(imagePath.toLowerCase().endsWith(".avi")||imagePath.toLowerCase().endsWith(".flv")){
				preference.setVideoCodec("copy");
				imageInput=new FFMpegInput(imagePath);
				preference.addMap("0:0");
				if(audioPath.toLowerCase().endsWith(".flv")){
					preference.addMap("1:1");
				}else{
					preference.addMap("1:0");
				}
			}else{
				// Otherwise the image is read as a looped image2 input and encoded with libxvid at
				// the chosen rate; since the loop never ends, shortest makes the output stop with
				// the audio.
				preference.setShortest(true);
				preference.setVideoRate(frameRate_value);
				preference.setVideoCodec("libxvid");
				preference.setAudioCodec("copy");

				imageInput=new FFMpegInput(imagePath);
				imageInput.setFormat("image2");
				imageInput.setLoop(true);

				FFMpegFLVParser parser = new FFMpegFLVParser(ffmpegPath);
				FFMpegFileInfomation imageInfo = parser.parseFile(new File(
						imagePath));
				// Only a positive width and height from the parser set a size; odd values are
				// rounded up by one, e.g. a 641x480 image gives 642x480.
				if (imageInfo.getVideoWidth() > 0
						&& imageInfo.getVideoHeight() > 0) {
					int w = imageInfo.getVideoWidth();
					// 2のマルチプルしか効かない
					if (w % 2 > 0) {
						w++;
					}
					int h = imageInfo.getVideoHeight();
					// 2のマルチプルしか効かない
					if (h % 2 > 0) {
						h++;
					}
					preference.setVideoSize(w, h);
				}



			}

			// get inputinfo
			FFMpegFLVParser parser = new FFMpegFLVParser(ffmpegPath);
			// Both inputs are parsed again here, in either branch, and the results are used only
			// to print their details before the command.
			FFMpegFileInfomation imageInfo = parser.parseFile(new File(
					imagePath));
			FFMpegFileInfomation audioInfo = parser.parseFile(new File(
					audioPath));

			printInputInfo(imageInfo, audioInfo);

			// These settings apply to both branches: aspect from the combo, bitrate 9000, qmin and
			// qmax both 1, and audio copy, which also covers the video branch.
			preference.setVideoAspect(aspectRatio_value);
			preference.setVideoBitrate(9000);

			preference.setQmax(1);
			preference.setQmin(1);

			preference.setAudioCodec("copy");

			// Input order matters: the map entries above refer to the image or video as input 0
			// and the audio as input 1.
			FFMpegInput[] inputs = new FFMpegInput[] { imageInput, new FFMpegInput(audioPath)};

			String[] commands = preference
					.toCommand(inputs, outputPath);

			Akj_betasPlugin.getDefault().getProcessPrinter()
					.printOutput(FFMpegUtils.toPrintCommand(commands) + "\n");

			// Kept in a field so cancelExecuting can destroy its process from another call.
			simpleExecuter = new SimpleCommandExecuter(commands);
			simpleExecuter.setPrinter(Akj_betasPlugin.getDefault()
					.getProcessPrinter());
			simpleExecuter.execute();

		}

	}

	/**
	 * Writes the parser text of both inputs to the process printer, image first, each block framed
	 * by marker lines.
	 */
	public void printInputInfo(FFMpegFileInfomation imageInfo,
			FFMpegFileInfomation audioInfo) {
		Akj_betasPlugin.getDefault().getProcessPrinter()
				.printOutput("########SingleImageToMovieInupt Info\n");

		Akj_betasPlugin.getDefault().getProcessPrinter()
				.printOutput("####Image\n");
		Akj_betasPlugin.getDefault().getProcessPrinter()
				.printOutput(imageInfo.getText());
		Akj_betasPlugin.getDefault().getProcessPrinter()
				.printOutput("####\n");

		Akj_betasPlugin.getDefault().getProcessPrinter()
				.printOutput("####Audio\n");
		Akj_betasPlugin.getDefault().getProcessPrinter()
				.printOutput(audioInfo.getText());
		Akj_betasPlugin.getDefault().getProcessPrinter()
				.printOutput("####\n");

		Akj_betasPlugin.getDefault().getProcessPrinter()
				.printOutput("########\n");

	}

	public void setFocus() {

	}

	/**
	 * asyncExec queues SetMessage on the display's UI thread and returns at once, so this may be
	 * called from a worker thread.
	 */
	public void setStatusValue(String value) {
		PlatformUI.getWorkbench().getDisplay()
				.asyncExec(new SetMessage(value));

	}

	public class SetMessage implements Runnable {
		String message;

		SetMessage(String message) {
			this.message = message;
		}

		@Override
		public void run() {
			// Casts to the internal WorkbenchWindow class to reach its action bars and, through
			// them, the status line.
			WorkbenchWindow workbenchWindow = (WorkbenchWindow) getViewSite()
					.getWorkbenchWindow();

			IActionBars ibar = workbenchWindow.getActionBars();
			IStatusLineManager m = ibar.getStatusLineManager();

			m.setMessage(message);
		}

	}

}
