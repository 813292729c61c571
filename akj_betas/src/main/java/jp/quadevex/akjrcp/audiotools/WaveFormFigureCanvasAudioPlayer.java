/*
 * Plays part of an audio file shown in a WaveFormFigureCanvas: the selection if there is one, else
 * from the cursor to the end of the audio. Each play call first stops the previous run through its
 * Stopper, then plays on a new thread. Once playback starts, a second thread moves the canvas
 * cursor every 50 ms through the display's async queue, until the Stopper is set or the end is
 * reached. The Stopper is the state shared by the player, the listener and both threads.
 */
package jp.quadevex.akjrcp.audiotools;

import java.io.File;

import jp.quadevex.akjrcp.audio.AudioStopper;
import jp.quadevex.akjrcp.ui.draw2d.WaveFormFigureCanvas;
import jp.quadevex.akjrcp.util.StatusBarUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.fensafen.xucker.commons.audio.AudioListener;
import org.fensafen.xucker.commons.audio.JavaSoundAudioPlayer;

/**
 * Plays the canvas selection, or from the cursor to the end, on a thread through
 * JavaSoundAudioPlayer and moves the canvas cursor while it plays.
 */
public class WaveFormFigureCanvasAudioPlayer {
	public static Log log = LogFactory.getLog(WaveFormFigureCanvasAudioPlayer.class);
	private Shell shell;
	private WaveFormFigureCanvas canvas;
	private File audioFile;
	private Stopper stopper;

	public WaveFormFigureCanvasAudioPlayer(Shell shell, WaveFormFigureCanvas canvas) {
		this.shell = shell;
		this.canvas = canvas;
	}

	public void setAudioFile(File audioFile) {
		stop();
		this.audioFile = audioFile;
	}

	public void stop() {
		if (stopper != null) {
			stopper.setStopped(true);
		}
	}

	public void play() {
		stop();
		if (audioFile == null) {
			return;
		}
		WaveFormFigureCanvas.TimeSelection selection = canvas.getSelection();
		final long start = selection != null ? selection.getStart() : canvas.getCurrentRealValue();
		final long end = selection != null ? selection.getEnd() : canvas.getMaxAudioTime();
		if (end <= start) {
			return;
		}
		final Stopper playStopper = new Stopper();
		// Each run gets its own Stopper, so stop() through this field reaches only the newest run,
		// while the threads of an older run keep reading their own Stopper.
		stopper = playStopper;
		final File file = audioFile;
		final JavaSoundAudioPlayer player = new JavaSoundAudioPlayer();
		player.setStopper(playStopper);
		player.setAudioListener(new AudioListener() {
			public void startPlaying() {
				playStopper.startTime = System.currentTimeMillis();
				new Thread(new Runnable() {
					public void run() {
						while (!playStopper.isStopped()) {
							// The position is start plus the milliseconds since playback began: a
							// start of 1000 after 300 ms gives 1300.
							final long at = start + System.currentTimeMillis() - playStopper.startTime;
							if (at >= end || shell.isDisposed()) {
								break;
							}
							// Widgets may only be touched on the UI thread, so the move is queued
							// there, and it checks for disposal when it runs.
							shell.getDisplay().asyncExec(new Runnable() {
								public void run() {
									if (!canvas.isDisposed()) {
										canvas.moveCurrentPosition(at);
									}
								}
							});
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								return;
							}
						}
					}
				}).start();
			}

			public void stopPlaying() {
				playStopper.setStopped(true);
			}

			public void finishPlaying() {
				playStopper.setStopped(true);
			}
		});
		new Thread(new Runnable() {
			public void run() {
				try {
					player.play(file, start, end, -1);
				} catch (Exception e) {
					// no sound device: report and stop, nothing waits
					log.warn("play faild:" + e);
					StatusBarUtils.showStatusBar("play faild:" + e.getMessage());
				} finally {
					// Set in finally so that the cursor thread ends even when play throws or
					// returns early.
					playStopper.setStopped(true);
				}
			}
		}).start();
	}

	public static class Stopper implements AudioStopper {
		private volatile boolean stopped;
		long startTime;

		public boolean isStopped() {
			return stopped;
		}

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}
	}
}
