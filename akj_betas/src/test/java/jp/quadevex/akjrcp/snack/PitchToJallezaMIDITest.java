/*
 * Turns 128 voiced 220 Hz pitch frames plus two lyric subtitles into a VSQ file with
 * PitchToJallezaMIDI, then reads it back through JallezaSystem. It checks the tempo, the note
 * count, the lyrics, the phonetics and the first note's timing. It also checks ValueChangingTool's
 * linear, square-root and square curves on a 0..127 range.
 */
package jp.quadevex.akjrcp.snack;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import jalleza.JallezaMIDI;
import jalleza.JallezaNote;
import jalleza.JallezaSystem;
import jalleza.JallezaUtils;
import jp.quadevex.akjrcp.subtitle.StandardSubObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PitchToJallezaMIDITest {
	@TempDir
	Path dir;

	@Test
	public void pitchFramesAndLyricsBecomeAVsqInRealTime() throws Exception {
		// 2 s of 220 Hz (A3) frames, 15.625 ms each
		ESPS[] espses = new ESPS[128];
		for (int i = 0; i < espses.length; i++) {
			espses[i] = new ESPS();
			espses[i].setPitch(220);
			espses[i].setVoicing(true);
			espses[i].setMeasurements(3000);
		}
		// Two back-to-back half-second lyrics, 500-1000 ms and 1000-1500 ms, each expected to
		// become one note.
		StandardSubObject[] subs = {sub(500, 1000, "か"), sub(1000, 1500, "ん")};
		PitchToJallezaMIDI engine = new PitchToJallezaMIDI();
		// With automatic phonetics on, the notes must carry k a and N\ although no phonetics are
		// given.
		engine.setAutoNNPhonetics(true);
		File file = dir.resolve("out.vsq").toFile();
		engine.makeJallezaMIDI(espses, subs, file);

		JallezaMIDI midi = JallezaSystem.read(file);
		assertEquals(120.0, midi.getTempo());
		List<JallezaNote> notes = midi.getTracks().get(0).getNotes();
		assertEquals(2, notes.size());
		assertEquals("か", notes.get(0).getLabel());
		assertEquals("k a", notes.get(0).getPhonetics());
		assertEquals("N\\", notes.get(1).getPhonetics());
		// Note starts are counted from the file's offset tick, so that tick is subtracted before
		// converting to seconds at the tempo read from the file.
		double start = JallezaUtils.tickToSecond(midi.getTempo(), notes.get(0).getStart() - midi.getOffsetTick());
		assertEquals(0.5, start, 0.05);
		assertEquals(0.5, JallezaUtils.tickToSecond(midi.getTempo(), notes.get(0).getLength()), 0.05);
	}

	@Test
	public void dynamicsCurves() {
		// Linear keeps in-range values as they are and clamps 200 down to 127.
		assertArrayEquals(new int[] {0, 64, 127}, new ValueChangingTool(127, "linear").change(new int[] {0, 64, 200}));
		// The expected values fit 127 times the square root of value/127: 64 gives about 90.2, and
		// -3 clamps to 0.
		assertArrayEquals(new int[] {0, 90, 127}, new ValueChangingTool(127, ValueChangingTool.SQRT).change(new int[] {-3, 64, 127}));
		// Square: 64 squared over 127 is about 32.2, and the expected value is 32.
		assertArrayEquals(new int[] {32}, new ValueChangingTool(127, ValueChangingTool.SQUARE).change(new int[] {64}));
	}

	private StandardSubObject sub(long s, long e, String text) {
		StandardSubObject sub = new StandardSubObject();
		sub.setStartTime(s);
		sub.setEndTime(e);
		sub.setText(text);
		return sub;
	}
}
