/*
 * Writes a built song with JallezaSystem.write and reads it back, then checks the file with
 * javax.sound.midi and with VSQDumper's text dump. It also checks AutoPhoneticsUtils.toNNPhonetics
 * on single-syllable phonetics. Each test that writes a file gets a fresh JUnit temp folder.
 */
package jalleza;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JallezaSystemTest {
	@TempDir
	Path dir;

	/**
	 * Note i gets pitch 60+i, start 1920+480·i, length 240 and dynamics 70+i, with a 3/8 meter at
	 * tempo 150 and two pre-measures; only note 1 is relabelled.
	 */
	private JallezaMIDI song() {
		JallezaMIDI midi = new JallezaMIDI();
		midi.setTempo(150);
		midi.setMeterNumerator(3);
		midi.setMeterDenominator(8);
		midi.getMaster().setPreMeasure(2);
		JallezaTrack track = new JallezaTrack();
		// enough notes that the text spans many 119-byte DM chunks
		for (int i = 0; i < 20; i++) {
			track.addNote(new JallezaNote(60 + i, 1920 + i * 480, 240, "か", "k a", 70 + i));
		}
		track.getNotes().get(1).setLabel("あ");
		track.getNotes().get(1).setPhonetics("a");
		track.getOpeningBPList().add(new ListValue(1920, 127));
		midi.addTrack(track);
		return midi;
	}

	@Test
	public void writeAndReadBackNotesLyricsTempoMeter() throws Exception {
		File file = dir.resolve("song.vsq").toFile();
		JallezaSystem.write(song(), file);
		JallezaMIDI read = JallezaSystem.read(file);

		assertEquals(150.0, read.getTempo());
		assertEquals(3, read.getMeterNumerator());
		assertEquals(8, read.getMeterDenominator());
		// song() never sets these two values, so they check what write stores on its own.
		assertEquals(24, read.getMetronome());
		assertEquals(8, read.getQuarterNotes());
		assertEquals(2, read.getMaster().getPreMeasure());
		assertEquals("Master Track", read.getTitle());
		List<JallezaNote> notes = read.getTracks().get(0).getNotes();
		assertEquals(20, notes.size());
		// Worked from the loop with i = 1: pitch 61, start 1920+480 = 2400, length 240, dynamics
		// 71, with the label and phonetics set in song().
		JallezaNote n = notes.get(1);
		assertEquals("あ", n.getLabel());
		assertEquals("a", n.getPhonetics());
		assertEquals(61, n.getNote());
		assertEquals(1920 + 480, n.getStart());
		assertEquals(240, n.getLength());
		assertEquals(71, n.getDynamics());
		// The last note keeps the loop's label, so text after the relabelled note survives too.
		assertEquals("か", notes.get(19).getLabel());
	}

	@Test
	public void fileIsType1With480PpqAndSjisTextChunks() throws Exception {
		File file = dir.resolve("song.vsq").toFile();
		JallezaSystem.write(song(), file);
		assertEquals(1, MidiSystem.getMidiFileFormat(file).getType());
		Sequence seq = MidiSystem.getSequence(file);
		assertEquals(480, seq.getResolution());
		// One master track plus the single track the song adds.
		assertEquals(2, seq.getTracks().length);

		String dump = new VSQDumper().toDumpText(file);
		// Passing the dump as the message prints it when the check fails; dump lines end in CRLF.
		assertTrue(dump.contains("[meta-title]Master Track\r\n"), dump);
		assertTrue(dump.contains("[meta-tempo]150.0"));
		assertTrue(dump.contains("L0=\"あ\",\"a\",1.000000,0,0\r\n"));
		assertTrue(dump.contains("[OpeningBPList]\r\n1920=127\r\n"));
		assertFalse(dump.contains("DM:0"));
	}

	@Test
	public void dumpShowsControllerData() throws Exception {
		File file = dir.resolve("nrpn.mid").toFile();
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track track = seq.createTrack();
		// Controllers 99 and 98 select a parameter and 6 sends its data value 60; the assertion
		// expects the dump to show that value as a note number.
		for (int[] cc : new int[][] { { 99, 0x50 }, { 98, 2 }, { 6, 60 }, { 99, 0x50 } }) {
			track.add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, 0, cc[0], cc[1]), 0));
		}
		MidiSystem.write(seq, 0, file);
		assertTrue(new VSQDumper().toDumpText(file).contains("Note Message:note number=60\r\n"));
	}

	@Test
	public void fileWithOnlyOneTrackReadsAsNull() throws Exception {
		File file = dir.resolve("one.mid").toFile();
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		// Only one track, with no track beyond the master, so read gives null instead of a song.
		seq.createTrack();
		MidiSystem.write(seq, 0, file);
		assertNull(JallezaSystem.read(file));
	}

	@Test
	public void nnPhoneticsFollowTheNextConsonant() {
		// The NN sound follows the next consonant: p or b' gives m, k gives N, J stays J, ts gives
		// n, and a bare vowel gives N\.
		assertEquals("m", AutoPhoneticsUtils.toNNPhonetics("p a"));
		assertEquals("m", AutoPhoneticsUtils.toNNPhonetics("b' a"));
		assertEquals("N", AutoPhoneticsUtils.toNNPhonetics("k a"));
		assertEquals("J", AutoPhoneticsUtils.toNNPhonetics("J i"));
		assertEquals("n", AutoPhoneticsUtils.toNNPhonetics("ts M"));
		assertEquals("N\\", AutoPhoneticsUtils.toNNPhonetics("a"));
	}
}
