package jp.quadevex.akjrcp.snack;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.ui.ProgressMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the spectrogram tool on each split and turns its output into GIF tiles through one
 * SpectrogramGifConverter, so tile numbers carry on across the splits.
 */
public class SpectrogramExecuter {
	public static Log log = LogFactory.getLog(SpectrogramExecuter.class);
	private String spectrogramExePath;
	private Process process;
	private boolean canceled;

	public void setSpectrogramExePath(String spectrogramExePath) {
		this.spectrogramExePath = spectrogramExePath;
	}

	public void cancel() {
		// The flag is set before the process is killed, so no further split starts once the
		// current tool exits.
		canceled = true;
		if (process != null) {
			process.destroy();
		}
	}

	/**
	 * Each split carries imgH samples of margin at both ends (WaveUtils.splitFile); start and end
	 * are further samples to skip at each end.
	 */
	public String[] getCommands(String path, int start, int end, double samplesPerPixel, int imgH) {
		// The head skip is passed positive and the tail skip negated. With imgH 128, start 0 and
		// end 10 they are "128" and "-138".
		return new String[] { spectrogramExePath, path, (imgH + start) + "", -(imgH + end) + "",
				samplesPerPixel + "", imgH + "" };
	}

	public void createSpectrogramImage(File[] splits, String dir, int samplerate, int imgW, int imgH,
			double samplesPerPixel, int start, int end, ProgressMonitor monitor, SpectrogramListener listener)
			throws IOException {
		SpectrogramGifConverter converter = new SpectrogramGifConverter(samplerate, imgH, samplesPerPixel);
		converter.setImageWidth(imgW);
		converter.setExportPath(dir);
		converter.setProgressMonitor(monitor);
		converter.setSpectrogramListener(listener);
		for (int i = 0; i < splits.length && !canceled; i++) {
			String[] command = getCommands(splits[i].getAbsolutePath(), start, end, samplesPerPixel, imgH);
			log.trace(command[0] + " " + command[1]);
			// Standard error is discarded so an unread error pipe can't fill and stall the tool.
			process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// Output is read to the end before waitFor, because waiting first could block once the
			// output pipe fills.
			converter.parse(process.getInputStream());
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				// An interrupt is logged and the loop goes on to the next split.
				log.warn(e);
			}
		}
	}
}
