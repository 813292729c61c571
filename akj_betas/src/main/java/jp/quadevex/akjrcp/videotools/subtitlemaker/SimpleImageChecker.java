/*
 * Polls for thumbnail files named baseName plus a five-digit index and refreshes the matching
 * figure on the UI thread as each one is finished. It stops when every figure is updated, when it
 * is cancelled or interrupted, or when the shell is disposed. It also stops once setDone has been
 * called and the next file is not there.
 */
package jp.quadevex.akjrcp.videotools.subtitlemaker;

import java.io.File;
import java.util.List;

import jp.quadevex.akjrcp.util.FileNameUtils;

import org.eclipse.swt.widgets.Shell;

/**
 * Waits for the numbered thumbnails and shows each in its figure (figure i = file i+1).
 */
public class SimpleImageChecker extends Thread {
	private ThumbnailPreference preference;
	private Shell shell;
	private SelectableFigureList list;
	private volatile boolean cancelled;
	private volatile boolean done;

	public SimpleImageChecker(ThumbnailPreference preference, Shell shell, SelectableFigureList list) {
		this.preference = preference;
		this.shell = shell;
		this.list = list;
	}

	private File toFile(int index) {
		return new File(preference.getBaseDir(), preference.getBaseName()
				+ FileNameUtils.digited(index, 5) + "." + preference.getExtension());
	}

	public void run() {
		final List<?> figures = list.getChildren();
		int index = 1;
		while (!cancelled && index <= figures.size() && !shell.isDisposed()) {
			// done is read before looking at the files: if it was already true, ffmpeg had ended
			// before the check, so an existing file is complete.
			boolean last = done;
			// a file is complete once the next one is begun or ffmpeg has ended
			if (toFile(index).exists() && (last || toFile(index + 1).exists())) {
				final ThumbnailFigure figure = (ThumbnailFigure) figures.get(index - 1);
				shell.getDisplay().syncExec(new Runnable() {
					public void run() {
						figure.updateImage();
					}
				});
				index++;
			} else if (last) {
				break;
			} else {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
