/*
 * Joins several WAV files into one output WAV file and can also write a label text file that lists
 * where each source begins and ends in the result. createPartControl builds the input list, an
 * option checkbox, the output chooser, an execute/cancel button bound to WavJoinExecute, and a red
 * status label. Any change to the input list or the output chooser calls updateStatus, which
 * rewrites the hint and refreshes the execute control. WavJoinExecute copies the widget values
 * into its own fields in beforeExecute. inExecute reads only those copies, so beforeExecute has to
 * run first.
 */
package jp.quadevex.akjrcp.audio.wavmix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.sampled.UnsupportedAudioFileException;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.audio.AudioProgressListener;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.EditableFileList;
import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.ExecutingControler;
import jp.quadevex.akjrcp.util.SelectionUtils;
import jp.quadevex.akjrcp.util.StatusBarUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;
import org.fensafen.xucker.commons.audio.WaveUtils;

public class WavJoinerViewer extends ViewPart {
	public static Log log = LogFactory.getLog(WavJoinerViewer.class);

	public static final String ID = WavJoinerViewer.class.getName();

	/**
	 * Created in createPartControl before any listener is attached, because updateStatus
	 * dereferences it and also calls into the widgets; updateStatus must not run before
	 * createPartControl.
	 */
	private WavJoinExecute wavToJoinExecuter;

	private FileDirChoicer outputFileChooser;

	private Label statusLabel;

	private EditableFileList fileList;

	private Button makeAudacityLabel;

	public WavJoinerViewer() {
	}

	public void createPartControl(Composite parent) {

		wavToJoinExecuter = new WavJoinExecute();

		FileSelected selectedListener = new FileSelected();

		parent.setLayout(new GridLayout(1, false));

		{
			fileList = new EditableFileList(parent, SWT.NONE);
			fileList.setLayoutData(new GridData(GridData.FILL_BOTH));
			fileList.setFilterExtension("*.wav");
			// An empty list makes countFiles start at 0, so the first updateStatus shows the
			// choose-input hint.
			fileList.setInput(new ArrayList());
			fileList.addPropertyChangeListener(new IPropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					updateStatus();
				}

			});
			fileList.addSelectionChangedListener(new ISelectionChangedListener() {

				public void selectionChanged(SelectionChangedEvent event) {
					ISelection selection = event.getSelection();
					SelectionUtils.getSelectFile(selection);
				}
			});
		}
		{
			Composite options = WidgetBuilder.createGridLayoutComposite(parent, SWT.NONE, 4, false);
			{
				makeAudacityLabel = WidgetBuilder.createCheckButton(options, Messages.getString("wavjoin.audacity_label"), true);
			}
			{
				outputFileChooser = new FileDirChoicer(parent, SWT.BORDER, 2, Messages.getString("wavjoin.wav"),
						true);
				outputFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				outputFileChooser.setFilterExtensions(new String[] { "*.wav" });
				// Adding or removing the output file reaches updateStatus through FileSelected,
				// the same as list edits do.
				outputFileChooser.addFileListChangeListener(selectedListener);
			}
		}

		{
			Composite exec_label = WidgetBuilder.createGridLayoutComposite(parent, SWT.NONE, 2, false);
			exec_label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			new ExecutingControler.ExecutingControlButton(exec_label, SWT.NONE, wavToJoinExecuter, Messages.getString("wavjoin.execute"),
					Messages.getString("cancel"));
			statusLabel = new Label(exec_label, SWT.NONE);
			statusLabel.setForeground(new Color(null, new RGB(255, 0, 0)));
		}
		// The initial call fills the status label and sets the execute control's state before the
		// user touches anything.
		updateStatus();
	}

	public void setFocus() {
	}

	public class FileSelected implements AbstractFileDirChoicer.FileStatusChangeListener {
		public void addList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
			updateStatus();
		}

		public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
			updateStatus();
		}
	}

	/**
	 * Runnable state comes first: the hint warns when the output file already exists and is
	 * cleared otherwise. When the join can't run, a missing input outranks a missing output. For
	 * example, 0 files with an empty output path shows only choose_input, and choose_output
	 * appears once at least one file is listed. The call to updateControlSwitch at the end lets
	 * the controller react to the new state every time.
	 */
	public void updateStatus() {
		if (wavToJoinExecuter.canExecute()) {
			if (new File(outputFileChooser.getAbsoluteFilePath()).exists()) {
				statusLabel.setText(Messages.getString("wavjoin.warn_overwrite"));
			} else {
				statusLabel.setText("");
			}
		} else {
			if (fileList.countFiles() == 0) {
				statusLabel.setText(Messages.getString("wavjoin.choose_input"));
			} else if (outputFileChooser.getAbsoluteFilePath().equals("")) {
				statusLabel.setText(Messages.getString("wavjoin.choose_output"));
			}
		}
		wavToJoinExecuter.updateControlSwitch();
	}

	public class WavJoinExecute extends ExecutingControler {
		/**
		 * These fields hold a copy of the UI state taken in beforeExecute, so inExecute never
		 * reads widgets directly.
		 */
		private boolean makeAudacityLabel_value;
		String outputFile_value;
		File[] selectedFiles;
		AudioProgressListener listener;

		@Override
		public void afterExecute() {
		}

		@Override
		public void beforeExecute() {
			selectedFiles = fileList.getFileList();
			outputFile_value = outputFileChooser.getAbsoluteFilePath();
			makeAudacityLabel_value = makeAudacityLabel.getSelection();
		}

		@Override
		public boolean canExecute() {
			// Needs at least one input file and a non-empty output path. Whether the output exists
			// only affects the overwrite warning in updateStatus.
			if (fileList.countFiles() > 0 && !outputFileChooser.getAbsoluteFilePath().equals("")) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void cancelExecuting() {
			// listener is null until the first inExecute, so a cancel before any run does nothing.
			if (listener != null) {
				listener.setStopped(true);
			}
		}

		@Override
		public void inExecute() {
			// A fresh listener for each run starts with stopped false. It is passed to the mix
			// call, and cancelExecuting reaches it through setStopped.
			listener = new AudioProgressListener() {

				private boolean stopped;

				public void worked(int step) {
				}

				public boolean isStopped() {
					return stopped;
				}

				@Override
				public void setStopped(boolean bool) {
					stopped = bool;
				}
			};
			// Builds one line per input with the start second, a tab, the end second, a tab and
			// the file name without its extension, ending in CRLF. Times build up across files.
			// For example, inputs a.wav at 1500 ms and b.wav at 2000 ms give "0.0\t1.5\ta" and
			// "1.5\t3.5\tb".
			String text = "";
			{
				long current = 0;
				for (int i = 0; i < selectedFiles.length; i++) {

					log.trace(selectedFiles[i].getAbsolutePath());
					long ms = WaveUtils.countAudioMillisecond(selectedFiles[i]);
					text += (current / 1000.0) + "\t" + ((current + ms) / 1000.0) + "\t";
					text += FileNameUtils.getRemovedExtensionName(selectedFiles[i].getName());
					text += "\r\n";

					current += ms;
				}
			}
			try {
				File output = new File(outputFile_value);
				// On UnsupportedAudioFileException or IOException the status bar tells of the
				// failure, until the next run clears it, and no label file is written.
				StatusBarUtils.showStatusBar("");
				WaveUtils.mixSameFormatWaveFile(output, selectedFiles, listener);
				// The label file is written as UTF-8 only after the mix returns without an
				// exception. Its name comes from the output path with the extension changed to
				// "audacity.txt".
				if (makeAudacityLabel_value) {
					FileUtils.writeStringToFile(new File(FileNameUtils.getChangedExtensionName(output, "audacity.txt")), text, "UTF-8");
				}
			} catch (UnsupportedAudioFileException e) {
				StatusBarUtils.showStatusBar("faild:" + outputFile_value);
				e.printStackTrace();
			} catch (IOException e) {
				StatusBarUtils.showStatusBar("faild:" + outputFile_value);
				e.printStackTrace();
			}
		}
	}
}
