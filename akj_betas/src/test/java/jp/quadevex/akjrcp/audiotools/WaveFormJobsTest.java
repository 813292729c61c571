/*
 * Exercises two audio workflows end to end on speech clips that espeak-ng synthesises and sox
 * resamples, so both tools must be on the PATH. The first test joins three WAVs of the same rate
 * and checks the progress total and the sample count of the result. The second test loads a WAV
 * onto a canvas in a throwaway SWT shell and adds pitch, spectrogram and subtitle layers. It
 * checks each layer's size against the wave's length, then saves the subtitles as SRT and parses
 * them back. Helper executables are found through stub.
 */
package jp.quadevex.akjrcp.audiotools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.audio.AudioProgressListener;
import jp.quadevex.akjrcp.snack.ESPS;
import jp.quadevex.akjrcp.snack.PitchExecuter;
import jp.quadevex.akjrcp.snack.PitchViewFigure;
import jp.quadevex.akjrcp.snack.SpectrogramExecuter;
import jp.quadevex.akjrcp.subtitle.StandardSubObject;
import jp.quadevex.akjrcp.subtitle.SubUtils;
import jp.quadevex.akjrcp.subtitle.srt.SRTParser;
import jp.quadevex.akjrcp.ui.draw2d.SubtitleListFigure;
import jp.quadevex.akjrcp.ui.draw2d.WaveFormFigureCanvas;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.fensafen.xucker.commons.audio.WaveUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaveFormJobsTest {
	/**
	 * Looks one level up first, so the stubs folder is found whether the test runs from the module
	 * folder or from its parent; the fallback path is returned without an existence check.
	 */
	static File stub(String name) {
		File f = new File("../stubs", name);
		return f.exists() ? f : new File("stubs", name);
	}

	/**
	 * espeak-ng writes the text at its own rate into name_raw.wav, then sox resamples that into
	 * name.wav at the given rate; either tool exiting non-zero fails the test before any audio is
	 * used.
	 */
	static File speech(Path dir, String name, String text, int rate) throws Exception {
		File raw = dir.resolve(name + "_raw.wav").toFile();
		File wav = dir.resolve(name + ".wav").toFile();
		assertEquals(0, new ProcessBuilder("espeak-ng", "-w", raw.getPath(), text).inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder("sox", raw.getPath(), "-r", "" + rate, wav.getPath()).inheritIO().start().waitFor());
		return wav;
	}

	/** job: join three WAVs (frames of the first's format), one worked(1) an input */
	@Test
	void joinThreeWavs(@TempDir Path dir) throws Exception {
		// All three inputs are made at 44100 Hz so their formats match, which the expected sample
		// sum below depends on.
		File[] in = { speech(dir, "a", "one", 44100), speech(dir, "b", "two", 44100), speech(dir, "c", "three", 44100) };
		// A one-element array, because the anonymous listener can only capture effectively final
		// locals but still needs to add to the total.
		final int[] worked = { 0 };
		File out = dir.resolve("joined.wav").toFile();
		WaveUtils.mixSameFormatWaveFile(out, in, new AudioProgressListener() {
			public void worked(int len) {
				worked[0] += len;
			}

			// Never asks for a stop, so the join runs over every input.
			public boolean isStopped() {
				return false;
			}

			public void setStopped(boolean b) {
			}
		});
		// A total of 3 for three inputs shows progress counts files, not frames or bytes.
		assertEquals(3, worked[0]);
		// Joining concatenates, so the output's sample count must equal the three input counts
		// added, with nothing lost or padded at the seams.
		long sum = WaveUtils.countAudioSamples(in[0]) + WaveUtils.countAudioSamples(in[1]) + WaveUtils.countAudioSamples(in[2]);
		assertEquals(sum, WaveUtils.countAudioSamples(out));
	}

	/** job: open a WAV on the canvas with its wave, spectrogram and pitch layers, make subtitles, save and reopen the SRT */
	@Test
	void openWaveLayersAndSubtitles(@TempDir Path dir) throws Exception {
		// 48000 Hz here matches the rate handed to the spectrogram tool below.
		File wav = speech(dir, "s", "hello world, this is the wave viewer", 48000);
		Display display = Display.getDefault();
		// Widgets need a parent shell; the finally block disposes it even when an assertion fails.
		Shell shell = new Shell(display);
		try {
			WaveFormFigureCanvas canvas = new WaveFormFigureCanvas(shell);
			// The same split frame value is read back through getSplitFrame and handed to the
			// pitch and subtitle figures, so all layers share one time scale.
			canvas.setSplitFrame(1.0 / 1000);
			canvas.setSize(800, 600);
			canvas.loadWave(wav);
			long ms = canvas.getMaxAudioTime();
			// The canvas length in milliseconds may differ from WaveUtils' own count by at most 2,
			// allowing for rounding.
			assertEquals(WaveUtils.countAudioMillisecond(wav), ms, 2);
			assertTrue(canvas.getFlowFigure().getChildren().size() > 0);

			// pitch layer through the pitch2 stand-in
			PitchExecuter pitch = new PitchExecuter();
			pitch.setPitch2ExePath(stub("pitch2").getAbsolutePath());
			// The last argument 0.015625 matches the 15.625 ms step used in the check below: a
			// 2000 ms clip should give about 2000 / 15.625 = 128 records, within 3.
			ESPS[] esps = pitch.getESPS(wav.getPath(), 0, 0, 60, 1000, 0.015625);
			assertEquals(ms / 15.625, esps.length, 3);
			PitchViewFigure pitchFigure = new PitchViewFigure(0, 0, canvas.getSplitFrame());
			pitchFigure.setEspses(esps);
			canvas.getInFigure().add(pitchFigure);

			// spectrogram tiles: 160 columns a second, 80 a tile
			File tiles = dir.resolve("tiles").toFile();
			tiles.mkdirs();
			// The split pieces are written to dir rather than to tiles, so the tile count below
			// sees only the spectrogram images.
			File[] splits = WaveUtils.splitFile(wav, 60000, 512, true, null, dir.toFile());
			SpectrogramExecuter spectrogram = new SpectrogramExecuter();
			spectrogram.setSpectrogramExePath(stub("spectrogram").getAbsolutePath());
			spectrogram.createSpectrogramImage(splits, tiles.getPath(), 48000, 80, 512, 300, 0, 0, null, null);
			// Expected tiles are ms × 160 columns a second / 1000 / 80 columns a tile, rounded up;
			// for example 3000 ms gives 480 columns and 6 tiles, with a tolerance of 1.
			assertEquals((int) Math.ceil(ms * 160 / 1000.0 / 80), tiles.list().length, 1);

			// subtitles: three, one split in two, saved and reopened
			SubtitleListFigure srt = new SubtitleListFigure(shell, 100, 100, canvas.getSplitFrame());
			// Starts the figure with an empty list that the three adds below fill and that is
			// later saved.
			srt.setStandardSubObjectList(new ArrayList<StandardSubObject>());
			canvas.getInFigure().add(srt);
			srt.add(sub(0, 400, "hello"));
			srt.add(sub(500, 900, "world"));
			srt.add(sub(1000, 1600, "viewer"));
			// 700 ms lies only inside 500–900, so intersectItem returns the "world" item.
			assertEquals("world", srt.intersectItem(700).getText());
			// The selection 300–800 overlaps hello (0–400) and world (500–900) but not viewer,
			// which starts at 1000, so two subtitles are returned.
			assertEquals(2, srt.containSubtitles(new WaveFormFigureCanvas.TimeSelection(300, 800)).length);
			canvas.setZoom(2, true);
			// Passes the canvas zoom to the subtitle figure; without this the figure would convert
			// milliseconds at a different scale and the width check below would fail.
			srt.setScale(canvas.getZoom(), 1);
			// The canvas width of 1000 ms is taken as a difference of two converted points, so any
			// fixed offset cancels before it is compared with the subtitle figure's own
			// conversion.
			assertEquals(canvas.realToCanvasValue(1000) - canvas.realToCanvasValue(0), srt.calculateMillisecondToX(1000));
			File file = dir.resolve("s.srt").toFile();
			SubUtils.saveAsSrt(srt.getStandardSubObjectList(), file);
			// Reads with UTF-8 explicitly rather than the platform default charset.
			List<StandardSubObject> back = new SRTParser().parse(new FileReader(file, StandardCharsets.UTF_8))
					.convertStandardSubtitleDataList();
			assertEquals(3, back.size());
			assertEquals(1000, back.get(2).getStartTime());
			// Trimmed so whitespace around the SRT text block does not affect the comparison.
			assertEquals("viewer", back.get(2).getText().trim());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Start and end are in milliseconds, the unit the intersect and selection checks above use.
	 */
	static StandardSubObject sub(long s, long e, String text) {
		StandardSubObject sub = new StandardSubObject();
		sub.setStartTime(s);
		sub.setEndTime(e);
		sub.setText(text);
		return sub;
	}
}
