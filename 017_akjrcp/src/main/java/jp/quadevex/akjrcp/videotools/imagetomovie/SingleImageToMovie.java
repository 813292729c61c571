/*
 * An Eclipse view that runs ffmpeg to turn an image or video plus an audio file into an AVI. Three
 * FileDirChoicer widgets feed paths to an inner ExecutingControler, which is refreshed on every
 * path change; canExecute is true only when all three paths are non-empty. When run, beforeExecute
 * copies the paths into the view's fields. inExecute then builds an ffmpeg command from them
 * through FFMpegPreference and runs it with SimpleCommandExecuter, and cancelExecuting destroys
 * that process.
 */
package jp.quadevex.akjrcp.videotools.imagetomovie;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.dropsomething.DropsomethingView;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFileInfomation;
import jp.quadevex.akjrcp.ffmpeg.FFMpegInput;
import jp.quadevex.akjrcp.ffmpeg.FFMpegPreference;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.SimpleCommandExecuter;
import jp.quadevex.akjrcp.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.FileDirChoicer.FileStatusChangeEvent;
import jp.quadevex.akjrcp.ui.FileDirChoicer.FileStatusChangeListener;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.util.ExecutingControler;

import org.apache.commons.lang.ArrayUtils;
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
	public static final String ID = SingleImageToMovie.class.getName();

	Composite composite;
	private FileDirChoicer imageFileChooser;
	private FileDirChoicer audioFileChooser;
	private FileDirChoicer outputFileChooser;
	private SingleImageToMovieExecute singleImageToMovieExecute;
	private String imagePath;
	private String audioPath;
	private String outputPath;

	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		singleImageToMovieExecute = new SingleImageToMovieExecute();
		FileSelected selected = new FileSelected();

		/* image */
		imageFileChooser = new FileDirChoicer(parent, SWT.BORDER, 0, Messages
				.getString("singleimagetomovie.imagefile"));
		imageFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The image chooser also accepts AVI and FLV, which inExecute treats as a video input
		// rather than a still image.
		imageFileChooser.setFilterExtensions(new String[] { "*.jpg", "*.avi;*.flv" });
		imageFileChooser.addFileListChangeListener(selected);
		/* audio */
		audioFileChooser = new FileDirChoicer(parent, SWT.BORDER, 0, Messages
				.getString("singleimagetomovie.audiofile"));
		audioFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		audioFileChooser.setFilterExtensions(new String[] { "*.mp3;*.flv" });
		audioFileChooser.addFileListChangeListener(selected);

		/* output */
		outputFileChooser = new FileDirChoicer(parent, SWT.BORDER, 2, Messages
				.getString("singleimagetomovie.outputfile"));
		outputFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		outputFileChooser.setFilterExtensions(new String[] { "*.avi" });
		outputFileChooser.addFileListChangeListener(selected);
		// The output chooser gets a second listener that prompts before an existing file is
		// reused.
		OverwriteCheck overwrite = new OverwriteCheck();
		outputFileChooser.addFileListChangeListener(overwrite);
		
		singleImageToMovieExecute.addControl(imageFileChooser);
		singleImageToMovieExecute.addControl(audioFileChooser);
		singleImageToMovieExecute.addControl(outputFileChooser);
		
		new ExecutingControler.ExecutingControlButton(parent, SWT.NONE, singleImageToMovieExecute,
				Messages.getString("singleimagetomovie.exec"), Messages.getString("singleimagetomovie.cancel"));
	}

	public class OverwriteCheck implements FileStatusChangeListener{

		public void addList(FileStatusChangeEvent event) {
			File f = new File(event.getFilePath());
			// Only an existing file triggers the prompt. If overwriting is refused, the path is
			// removed from the chooser that raised the event.
			if(f.exists()){
				FileOverwriteControler controler = new FileOverwriteControler(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),1);
				boolean r = controler.canOverwrite(f);
				if(!r){
					((FileDirChoicer)event.getSource()).removePath();
				}
			}
		}

		public void removeList(FileStatusChangeEvent event) {
			
		}
	}
	
	public class FileSelected implements FileStatusChangeListener {

		public void addList(FileStatusChangeEvent event) {
			// Adding and removing a path both call updateControlSwitch, keeping the controller in
			// step with the choosers.
			singleImageToMovieExecute.updateControlSwitch();
		}

		public void removeList(FileStatusChangeEvent event) {
			singleImageToMovieExecute.updateControlSwitch();
		}
	}

	public class SingleImageToMovieExecute extends ExecutingControler{

		private SimpleCommandExecuter simpleExecuter;

		public void afterExecute() {
		}

		public void beforeExecute() {
			// Copies the chosen paths into the view's fields, which inExecute reads instead of the
			// widgets.
			imagePath = imageFileChooser.getAbsoluteFilePath();
			audioPath = audioFileChooser.getAbsoluteFilePath();
			outputPath = outputFileChooser.getAbsoluteFilePath();
			
		}

		public boolean canExecute() {
			if (!imageFileChooser.getAbsoluteFilePath().equals("") && !audioFileChooser.getAbsoluteFilePath().equals("") && !outputFileChooser.getAbsoluteFilePath().equals("")){
				return true;
			}
			return false;
		}

		public void cancelExecuting() {
			// Destroys the process of the executer created by the most recent inExecute.
			simpleExecuter.getProcess().destroy();
		}

		public void inExecute() {
			String ffmpegPath = FFMpegUI.getFFmpeg();
			FFMpegPreference preference = new FFMpegPreference();
			preference.setFfmpegPath(ffmpegPath);
			FFMpegInput imageInput;
			// In the video case, matched case-insensitively by extension, the video codec is copy
			// and map 0:0 is added. The audio map is 1:1 when the audio file is an FLV and 1:0
			// otherwise, so clip.avi with song.flv maps 0:0 and 1:1.
			if (imagePath.toLowerCase().endsWith(".avi") || imagePath.toLowerCase().endsWith(".flv")){
				preference.setVideoCodec("copy");
				imageInput = new FFMpegInput(imagePath);
				preference.addMap("0:0");
				if (audioPath.toLowerCase().endsWith(".flv")){
					preference.addMap("1:1");
				}else{
					preference.addMap("1:0");
				}
			}else{
				// In the still-image case the image is read as a looping image2 input at rate 1.0
				// and encoded with xvid, with the shortest flag set.
				preference.setShortest(true);
				preference.setVideoRate(1.0);
				preference.setVideoCodec("xvid");
				preference.setAudioCodec("copy");
				
				imageInput = new FFMpegInput(imagePath);
				imageInput.setFormat("image2");
				imageInput.setLoop(true);

				FFMpegFLVParser parser = new FFMpegFLVParser(ffmpegPath);
				FFMpegFileInfomation info = parser.parseFile(new File(imagePath));
				// The frame size comes from ffmpeg's probe of the image and is set only when both
				// dimensions are positive; otherwise no size is given.
				if (info.getVideoWidth() > 0 && info.getVideoHeight() > 0){
					preference.setVideoSize(info.getVideoWidth(), info.getVideoHeight());
				}
			}
			// Audio is copied in both cases. Input 0 is the image or video and input 1 is the
			// audio, matching the map indexes above.
			preference.setAudioCodec("copy");
			String[] command = preference.toCommand(new FFMpegInput[] {imageInput, new FFMpegInput(audioPath)}, outputPath);
			System.out.println(ArrayUtils.toString(command));
			simpleExecuter = new SimpleCommandExecuter(command);
			simpleExecuter.setPrinter(Akj_betasPlugin.getDefault().getProcessPrinter());
			simpleExecuter.execute();
		}
		
	}

	public void setStatusValue(String value) {
		// asyncExec queues the update on the display thread, so this can be called from any thread
		// and returns before the message is shown.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new SetMessage(value));
	}

	public class SetMessage implements Runnable {
		String message;

		SetMessage(String _message) {
			message = _message;
		}

		public void run() {
			// The status line comes from the window of DropsomethingView's site, not this view's
			// site.
			WorkbenchWindow ww = (WorkbenchWindow) DropsomethingView.viewSite.getWorkbenchWindow();
			IActionBars bars = ww.getActionBars();
			IStatusLineManager manager = bars.getStatusLineManager();
			manager.setMessage(message);
		}
	}

	public void setFocus() {
	}

}
