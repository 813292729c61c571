/*
 * Checks PitchToMIDI's mapping from a frequency to the nearest MIDI note and its level, the
 * clamping to 21..108, and noteToScale. It then runs a whole job: sox makes a 1.5-second 440 Hz
 * WAV, PitchExecuter runs the pitch2 program on it, PitchToMIDI writes a .mid, and Java Sound
 * reads it back to count the A4 note-ons.
 */
package jp.quadevex.akjrcp.snack;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PitchToMIDITest {
	static File stub(String name) {
		// Resolves against the working directory, trying ../stubs first and then stubs.
		File f = new File("../stubs", name);
		return f.exists() ? f : new File("stubs", name);
	}

	@Test
	void pitchSnapsToTheNearerNote() {
		assertEquals(69, PitchToMIDI.pitchToNoteNumber(440).getNote());
		// 450 Hz lies 12*log2(450/440), about 0.39 semitone, above 69, so it snaps down to 69. The
		// level of about 0.62 is close to 1 minus that distance.
		PitchToMIDI.PitchNoteData low = PitchToMIDI.pitchToNoteNumber(450);
		assertEquals(69, low.getNote());
		assertEquals(0.62, low.getLevel(), 0.01);
		PitchToMIDI.PitchNoteData high = PitchToMIDI.pitchToNoteNumber(460);
		// 460 Hz lies about 0.77 semitone above 69, nearer to 70, so it snaps up and the level
		// goes negative.
		assertEquals(70, high.getNote());
		assertTrue(high.getLevel() < 0);
		// Pitches out of range clamp to the piano range ends, 21 and 108.
		assertEquals(21, PitchToMIDI.pitchToNoteNumber(10).getNote());
		assertEquals(108, PitchToMIDI.pitchToNoteNumber(9000).getNote());
		// The results match note mod 12: 60 gives 0 and 69 gives 9.
		assertEquals(0, PitchToMIDI.noteToScale(60));
		assertEquals(9, PitchToMIDI.noteToScale(69));
	}

	/** job: WAV -> pitch2 (Snack stand-in) -> .mid, read back */
	@Test
	void wavToMidiAndReadBack(@TempDir Path dir) throws Exception {
		File wav = dir.resolve("a440.wav").toFile();
		Process p = new ProcessBuilder("sox", "-n", "-r", "48000", "-b", "16", "-c", "1", wav.getPath(),
				"synth", "1.5", "sine", "440").inheritIO().start();
		assertEquals(0, p.waitFor());
		PitchExecuter executer = new PitchExecuter();
		executer.setPitch2ExePath(stub("pitch2").getAbsolutePath());
		// At 0.015625 s per frame, 1.5 s of audio gives 96 frames, so the bound of 80 leaves room
		// for frames lost at the edges.
		ESPS[] esps = executer.getESPS(wav.getPath(), 0, 0, 100, 1000, 0.015625);
		assertTrue(esps.length > 80, "frames " + esps.length);
		File mid = dir.resolve("a440.mid").toFile();
		PitchToMIDI p2midi = new PitchToMIDI();
		p2midi.setParseNote(true); // as WavToMidiViewer
		p2midi.makeMIDI(esps, mid);
		Sequence seq = MidiSystem.getSequence(mid);
		int notes = 0;
		for (Track track : seq.getTracks()) {
			for (int i = 0; i < track.size(); i++) {
				MidiEvent e = track.get(i);
				// Under the MIDI standard a NOTE_ON with velocity 0 means note off, so only a
				// velocity above 0 counts.
				if (e.getMessage() instanceof ShortMessage
						&& ((ShortMessage) e.getMessage()).getCommand() == ShortMessage.NOTE_ON
						&& ((ShortMessage) e.getMessage()).getData2() > 0) {
					// A4 = 69; unpitched frames get the default note 48; written one octave up (JAVA_NOTE_OFFSET)
					int key = ((ShortMessage) e.getMessage()).getData1() - PitchToMIDI.JAVA_NOTE_OFFSET;
					assertTrue(key == 69 || key == 48, "key " + key);
					notes += key == 69 ? 1 : 0;
				}
			}
		}
		// At least one note must land on A4.
		assertTrue(notes >= 1);
	}
}
