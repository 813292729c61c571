/*
 * Converts a sequence of pitch-analysis frames (ESPS objects) into a single-track MIDI file.
 * makeMIDI writes a tempo event and a program change, then gives each frame a 15-tick slot and,
 * through addNote, emits a note-on/note-off pair for voiced frames. Loud unvoiced frames reuse the
 * previous voiced note, or are buffered in noVoices until the next voiced frame supplies one.
 * pitchToNoteNumber maps a frequency to a note number by scanning the note_pitchs table through
 * noteNumberToPitch, and toVelocity scales a measurement to 0..127. lastNote and noVoices are
 * instance state carried from frame to frame and are not reset when makeMIDI starts.
 */
package jp.quadevex.akjrcp.snack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ピッチ→midiクラス
 *
 */
public class PitchToMIDI {

	public static Log log = LogFactory.getLog(PitchToMIDI.class);

	/** 楽器 */
	private int instrument = 55; // Orchestra Hit
	/** シフト */
	private int shift = 12;
	public static String[] names = new String[] { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

	/** ベロシティ利用 */
	private boolean setVelocity = true;

	/** デフォルトベロシティ */
	private int defaultVelocity = 64;
	
	/** 音量から判断 */
	private boolean pitchNoVoice = true;
	
	/** 無声音閾値*/
	private int noVoiceMin=900;

	/**
	 * Returns -1 outside 12..22500 Hz. Otherwise it finds the first table entry above the pitch
	 * and rounds to the nearer neighbour: 450 lies between the entries 440.0 and 466.16, half the
	 * gap is 13.08, and 450 < 453.08, so the lower note wins. A pitch below the first entry (e.g.
	 * 13) returns 0, and one above the last entry returns 127.
	 */
	public static int pitchToNoteNumber(double pitch) {
		if (pitch < 12 || pitch > 22500) {
			return -1;
		}
		// i stops at 126, so noteNumberToPitch(i + 1) never goes past index 127.
		for (int i = 0; i < 127; i++) {
			double base = noteNumberToPitch(i);
			double base_plus = noteNumberToPitch(i + 1);
			if (pitch < base) {
				return i;
			}
			if (pitch < base_plus) {
				double half = (base_plus - base) / 2;
				if (pitch > base + half) {
					return i + 1;
				} else {
					return i;
				}
			}
		}
		return 127;
	}

	/**
	 * Prints the table as "number=frequency" lines.
	 */
	public static void main(String[] argv) {
		for (int i = 0; i < 128; i++) {
			System.out.println(i + "=" + noteNumberToPitch(i));
		}
	}

	/**
	 * Divisor that maps a measurement onto the 0..127 velocity range.
	 */
	static double per = 78.125;

	/**
	 * 音量用の値
	 * velocityは0～127
	 * @param value 電圧
	 * @return velocity
	 */
	public static int toVelocity(double value) {
		if (value <= 0) {
			return 0;
		}
		// Example: 900 / 78.125 = 11.52, truncated to 11. A value of 10000 gives 128, which is
		// capped to 127.
		int v = (int) (value / per);
		return Math.min(v, 127);
	}

	/**
	 * One pending note in ticks. makeMIDI builds these only for unvoiced frames that have no note
	 * yet, keeping their slot and velocity until a voiced frame decides the note.
	 */
	public class NoteData {
		private int start;
		private int end;
		private int note;
		private int velocity;
		public NoteData(int start, int end, int note, int velocity) {
				this.start=start;
				this.end=end;
				this.note=note;
				this.velocity=velocity;
		}
		public int getEnd() {
			return end;
		}
		public void setEnd(int end) {
			this.end = end;
		}
		public int getNote() {
			return note;
		}
		public void setNote(int note) {
			this.note = note;
		}
		public int getStart() {
			return start;
		}
		public void setStart(int start) {
			this.start = start;
		}
		public int getVelocity() {
			return velocity;
		}
		public void setVelocity(int velocity) {
			this.velocity = velocity;
		}
	}

	/** テンポ */
	private int tempo = 240;
	/** 無音保存 */
	private List<NoteData> noVoices;
	/**
	 * Raw note number (without shift) of the last voiced frame. 0 means there is no voiced note to
	 * extend since the last quiet frame.
	 */
	private int lastNote;

	/**
	 * MIDIファイルを作成
	 *
	 * @param espses
	 * @param file
	 *            MIDIファイル
	 * @throws IOException
	 */
	public void makeMIDI(ESPS[] espses, java.io.File file) throws IOException {
		log.info("makeMIDI:" + espses.length + " espses,file=" + file.getAbsolutePath());
		try {
			// Resolution is 240 ticks per quarter note. With 250000 µs per quarter, one tick lasts
			// about 1041.67 µs, so a 15-tick slot lasts 15625 µs.
			Sequence sequence = new Sequence(Sequence.PPQ, tempo);
			Track track = sequence.createTrack();
			MetaMessage metaMassage = new MetaMessage();
			// 4分音符がくる値
			int m = 60000000 / tempo;
			// 81 = テンポ設定メタイベント
			metaMassage.setMessage(
					81, new byte[]{
							(byte) (m / 65536),
							(byte) ((m % 65536) / 256),
							(byte) (m % 256)
					}, 3);
			// Meta type 81 is the standard Set Tempo event: 250000 µs splits into the bytes 3, 208
			// and 144 (3*65536 + 208*256 + 144).
			track.add(new MidiEvent(metaMassage, 0));
			ShortMessage sm = new ShortMessage();

			// Selects the instrument on channel 0, which is the channel every note from addNote
			// uses.
			sm.setMessage(
					ShortMessage.PROGRAM_CHANGE,
					instrument,
					0);

			track.add(new MidiEvent(sm, 0));
			// Each frame gets size ticks, starting at tick 4. Frame i therefore occupies ticks
			// 4+15i to 19+15i, whether or not a note is written.
			int size = 15;
			int pos = 4;
			for (int i = 0; i < espses.length; i++) {

				if (espses[i].getPitch() > 0) {
					log.trace((pitchToNoteNumber(espses[i].getPitch()) + shift) + " "+ espses[i].getMeasurements());
					int note = pitchToNoteNumber(espses[i].getPitch());
					int velocity = defaultVelocity;
					if (setVelocity) {
						velocity = toVelocity(espses[i].getMeasurements());
					}
					// Buffered unvoiced frames get this frame's note but keep their own slots and
					// velocities, so they are placed before the current note.
					if (noVoices != null) {
						NoteData[] datas = noVoices.toArray(new NoteData[noVoices.size()]);
						for (int j = 0; j < datas.length; j++) {
							log.trace("start novoice");
							addNote(track,
									datas[j].getStart(),
									datas[j].getEnd(),
									note + shift,
									datas[j].getVelocity());
						}
						noVoices = null;
					}
					log.info("addNote:" + pos + "," + (pos + size) + "," + (note + shift) + "," + velocity);
					// イベント追加
					// ノートオン

					addNote(track, pos, pos + size, note + shift, velocity);
					lastNote = note;
				} else {
					// Unvoiced frames above noVoiceMin still sound; quieter ones count as silence.
					if (espses[i].getMeasurements()>noVoiceMin) {
						log.trace("*0:" + espses[i].getMeasurements());
						int velocity = defaultVelocity;
						if (setVelocity) {
							velocity = toVelocity(espses[i].getMeasurements());
						}
						// With no earlier voiced note the pitch is unknown, so the frame is
						// queued.
						if (lastNote == 0) {
							if (noVoices == null) {
								noVoices = new ArrayList<NoteData>();
							}
							NoteData data = new NoteData(pos, pos + size, 0, velocity);
							noVoices.add(data);
						} else {
							log.trace("end novoice");
							addNote(track, pos, pos + size, lastNote + shift, velocity);
						}
					}else{
						log.trace("0:" + espses[i].getMeasurements());
						// Silence ends a phrase: pending frames are dropped, and the next loud
						// unvoiced frame is queued again rather than reusing an old note.
						noVoices=null;
						lastNote=0;
					}
				}
				pos += size;
			}
			if (track.size() == 0) {
				throw new IOException("empty midi");
			}
			// Writes as MIDI file type 0.
			MidiSystem.write(sequence, 0, file);
			log.info((pos)+" tick, "+(pos)/tempo+" sec");
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The note-off uses velocity 0 on channel 0. A note number or velocity outside 0..127 makes
	 * setMessage throw, and that exception is only printed.
	 */
	public static void addNote(Track track, int startPos, int endPos, int note, int velocity) {
		ShortMessage sm = new ShortMessage();
		try {
			// ノートオン
			sm.setMessage(
					ShortMessage.NOTE_ON + 0,
					note,
					velocity);

			track.add(new MidiEvent(sm, startPos));
			// A MidiEvent keeps a reference to its message, so reusing the note-on object would
			// turn the first event into a note-off.
			sm = new ShortMessage();
			// ノートオフ
			sm.setMessage(
					ShortMessage.NOTE_OFF + 0,
					note,
					0);
			track.add(new MidiEvent(sm, endPos));
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}

	}

	/**
	 *
	 * @param pitchs
	 * @param midi
	 * @throws IOException
	 */
	public void makeMIDI(Double[] pitchs, java.io.File midi) throws IOException {
		// Wraps each pitch in an ESPS that has only its pitch set, then delegates to the ESPS
		// overload.
		ESPS[] espses = new ESPS[pitchs.length];
		for (int i = 0; i < pitchs.length; i++) {
			espses[i] = new ESPS();
			espses[i].setPitch(pitchs[i]);
		}
		makeMIDI(espses, midi);
	}

	/**
	 *
	 * @param pitchs
	 * @param midi
	 * @throws IOException
	 */
	public void makeMIDI(double[] pitchs, java.io.File midi) throws IOException {
		ESPS[] espses = new ESPS[pitchs.length];
		for (int i = 0; i < pitchs.length; i++) {
			espses[i] = new ESPS();
			espses[i].setPitch(pitchs[i]);
		}
		makeMIDI(espses, midi);
	}

	public static double[] note_pitchs = new double[] { 13.750000279781856, 14.567617838918553, 15.433853467830245,
			16.351598147370062, 17.323914765057356, 18.35404833717995, 19.445436838734228, 20.601722677346945,
			21.82676484947196, 23.124651819432007, 24.499715164288165, 25.95654403007546, 27.500000447650976,
			29.135235559269688, 30.867706810042687, 32.7031961616527, 34.6478293891135, 36.708096524974316,
			38.890873519199936, 41.20344518701423, 43.65352952129351, 46.24930345064996, 48.999430129170484,
			51.913087848887784, 55.00000067147646, 58.27047088140453, 61.73541336884975, 65.40639205713052,
			69.29565849622452, 73.41619275117742, 77.7817467218628, 82.40689003866913, 87.30705868728619,
			92.4986065248718, 97.99885985952928, 103.8261752752493, 110.00000089530192, 116.54094128853936,
			123.47082623522826, 130.8127835819113, 138.59131642844417, 146.8323849048125, 155.56349281065155,
			164.81377940661966, 174.61411666397075, 184.99721229688743, 195.99771892143522, 207.6523497054461,
			220.00000089530195, 233.08188162853938, 246.9416514655141, 261.6255660991232, 277.1826317288786,
			293.6647686145403, 311.126984355155, 329.6275574718021, 349.2282319067383, 369.9944230880625,
			391.99543624762373, 415.3046977207872, 440.0, 466.16376136, 493.8833009211433, 523.2511300688476,
			554.3652612017378, 587.3295348389113, 622.2539661780138, 659.2551122607299, 698.4564609710702,
			739.9888431647004, 783.9908693047543, 830.6093920613646, 879.9999964187924, 932.3275189258428,
			987.766597822517, 1046.5022558788976, 1108.7305178914366, 1174.6590648974839, 1244.5079272914352,
			1318.510219155711, 1396.9129162573277, 1479.9776803065513, 1567.9817322285219, 1661.2187773623093,
			1759.9999856751695, 1864.6550302633707, 1975.5331876054945, 2093.0045032402, 2217.4610267587955,
			2349.3181202342903, 2489.0158444536855, 2637.0204275799247, 2793.82582114503, 2959.9553485674046,
			3135.963451695071, 3322.4375412037793, 3519.9999570255086, 3729.3100453501124, 3951.0663591319108,
			4186.008989445209, 4434.922035469435, 4698.636221347226, 4978.0316686490005, 5274.040833696853,
			5587.6516195508075, 5919.91067304341, 6271.9268778661935, 6644.875055365877, 7039.999885401354,
			7458.620060346964, 7902.132686105661, 8372.017944820036, 8869.844034842557, 9397.27240445174,
			9956.06329678126, 10548.081624467713, 11175.303193623111, 11839.821297904024, 12543.853704684494,
			13289.750056648398, 14079.999713503388, 14917.240059987414, 15804.265307895013, 16744.035821499314,
			17739.687997492496, 18794.544732418064, 19912.126512529045, 21096.163163083453 };

	/**
	 * Any number outside 0..127 yields 0 rather than an index error, which makes pitchToNoteNumber
	 * treat that neighbour as 0 Hz.
	 */
	public static double noteNumberToPitch(int num) {
		if (num < 0 || num > 127) {
			return 0;
		}
		return note_pitchs[num];
	}


}
