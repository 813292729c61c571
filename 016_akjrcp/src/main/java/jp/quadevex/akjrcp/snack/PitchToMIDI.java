/*
 * Turns a frame-by-frame series of pitch and loudness values into MIDI notes and writes them to a
 * standard MIDI file. espsesToNote walks the frames in order and gives each frame a fixed slice of
 * time. It maps each pitch to the nearest tabulated note and can snap it to allowed pitch classes.
 * The shared lastNote and noVoices fields let loud but unpitched frames take the note of a
 * neighbouring pitched frame. The single-track makeMIDI writes those notes as a type 0 file; the
 * subtitle variant groups the notes by the first subtitle each overlaps, averages each group into
 * one note, and writes a type 1 file with one track, or one track per chorus interval. Settings
 * such as parseNote, parseVelocity, scaleFilter and chorusLine are set through the setters before
 * makeMIDI is called.
 */
package jp.quadevex.akjrcp.snack;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import jp.quadevex.akjrcp.audio.Chorus;
import jp.quadevex.akjrcp.subtitle.StandardSubObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ESPSのピッチ系列をMIDIに変換します。<br>
 * 
 * 現状、コード名などは指定できないので、短いフレーズで変換して、C調との差分を自分で見ながら、変換して下さい。<br>
 * 
 * <pre>
 * パラメータについて
 * shiftNote:音符を移動します。1オクターブ移動するには12を指定してください。
 * volumeMin:実際に音をならすボリュームのしきい値。
 * 
 * 
 * </pre>
 * 
 */

public class PitchToMIDI {

	public static Log log = LogFactory.getLog(PitchToMIDI.class);
	// 楽器を指定します。デフォルトはピアノです。

	private int instrument = 1;

	// MIDI出力時の、音階のオフセット
	private int shiftNote = 0;

	/**
	 * Indexed by the pitch class from noteToScale, so 0 is C and 9 is A.
	 */
	public static String[] names = { "C", "C#", "D", "D#", "E", "F", "F#", "G",
			"G#", "A", "A#", "B" };

	private int defaultVelocity = 64;
	private boolean pitchNoVoice = true;
	/**
	 * Loudness threshold for unpitched frames: a measurement above it counts as sound that
	 * continues a note, and anything else counts as a rest.
	 */
	private int volumeMin = 500;
	/**
	 * When true, espsesToNote starts at tick 0 instead of the 3-tick start offset.
	 */
	private boolean ignoreOffset = false;
	
	/**
	 * When true, the subtitle makeMIDI adds a one-frame placeholder note for each subtitle that no
	 * note overlaps.
	 */
	private boolean forceInsert = true;
	/**
	 * Allowed pitch classes, 0 = C to 11 = B as in noteToScale; null turns snapping off.
	 */
	private int[] scaleFilter = null;
	/**
	 * Interval list in the +2+4-4-2 form read by parseChorus; null writes the plain notes on a
	 * single track.
	 */
	private String chorusLine = null;
	/**
	 * When false, every pitched frame uses defaultVelocity, and when parseNote is false every
	 * pitched frame uses defaultNote.
	 */
	private boolean parseVelocity = false;
	private boolean parseNote = false;
	// 音符とそのピッチ
	public static double note_pitchs[] = { 27.5, 29.135235559269688,
			30.867706810042687, 32.7031961616527, 34.6478293891135,
			36.708096524974316, 38.890873519199936, 41.20344518701423,
			43.65352952129351, 46.24930345064996, 48.999430129170484,
			51.913087848887784, 55.0, 58.27047088140453, 61.73541336884975,
			65.40639205713052, 69.29565849622452, 73.41619275117742,
			77.7817467218628, 82.40689003866913, 87.30705868728619,
			92.4986065248718, 97.99885985952928, 103.8261752752493, 110.0,
			116.54094128853936, 123.47082623522826, 130.8127835819113,
			138.59131642844417, 146.8323849048125, 155.56349281065155,
			164.81377940661966, 174.61411666397075, 184.99721229688743,
			195.99771892143522, 207.6523497054461, 220.0, 233.08188162853938,
			246.9416514655141, 261.6255660991232, 277.1826317288786,
			293.6647686145403, 311.126984355155, 329.6275574718021,
			349.2282319067383, 369.9944230880625, 391.99543624762373,
			415.3046977207872, 440.0, 466.16376136, 493.8833009211433,
			523.2511300688476, 554.3652612017378, 587.3295348389113,
			622.2539661780138, 659.2551122607299, 698.4564609710702,
			739.9888431647004, 783.9908693047543, 830.6093920613646, 880.0,
			932.3275189258428, 987.766597822517, 1046.5022558788976,
			1108.7305178914366, 1174.6590648974839, 1244.5079272914352,
			1318.510219155711, 1396.9129162573277, 1479.9776803065513,
			1567.9817322285219, 1661.2187773623093, 1760.0,
			1864.6550302633707, 1975.5331876054945, 2093.0045032402,
			2217.4610267587955, 2349.3181202342903, 2489.0158444536855,
			2637.0204275799247, 2793.82582114503, 2959.9553485674046,
			3135.963451695071, 3322.4375412037793, 3520.0,
			3729.3100453501124, 3951.0663591319108, 4186.008989445209 };

	/**
	 * @param pitch
	 * @return
	 */
	public static int pitchToNoteNumber(double pitch) {
		// Passes no scale filter, so the nearest table note is returned unchanged.
		return pitchToNoteNumber(pitch, null);

	}

	/** ピッチの最小値。これ以下なら、音階は最小となる */
	public static final double under_0_note = note_pitchs[0]
			+ (note_pitchs[1] - note_pitchs[0]) / 2;
	/** ピッチの最大値。これ以上なら、音域は最大となる */
	public static final double over_last_note = note_pitchs[note_pitchs.length - 1]
			- (note_pitchs[note_pitchs.length - 1] - note_pitchs[note_pitchs.length
					- 1 - 1])
			/ 2;
	/** MIDIの最小音符。MIDIのノートとpitchTableのとindexには21の差がある */
	public static final int MIDI_OFFSET = 21;

	/**
	 * @param pitch
	 * @param scaleFilters
	 * @return
	 */
	public static int pitchToNoteNumber(double pitch, int[] scaleFilters) {
		// The table holds 88 frequencies starting at 27.5 Hz, so index i is note i + 21. Pitches
		// below the midpoint of the two lowest entries (about 28.3 Hz) clamp to note 21, and
		// pitches above the midpoint of the two highest (about 4068.5 Hz) clamp to note 108.
		if (pitch < under_0_note) {
			return filterdNote(MIDI_OFFSET, true, scaleFilters);
		}
		if (pitch > over_last_note) {
			return filterdNote(note_pitchs.length - 1 + MIDI_OFFSET, true,
					scaleFilters);
		}
		double base, base_plus;
		// Finds the table pair that brackets the pitch and rounds to the nearer one; a pitch
		// exactly at the midpoint goes to the lower note. The isUpper flag passed on points toward
		// the raw pitch, so a scale-filter tie leans the same way. Example: 440 Hz lies between
		// entries 48 (440) and 49 (466.16); half is 13.08, 440 is not above 453.08, so the result
		// is note 69.
		for (int i = 0; i < note_pitchs.length - 1; i++) {
			base = noteNumberToPitch(i + MIDI_OFFSET);
			base_plus = noteNumberToPitch(i + 1 + MIDI_OFFSET);
			if (pitch < base) {

				// 同じ距離の場合は下の音に寄せます
				return filterdNote(i + MIDI_OFFSET, false, scaleFilters);
			} else if (pitch < base_plus) {
				double half = (base_plus - base) / 2;
				if (pitch > base + half) {

					// 同じ距離の場合は下の音に寄せます
					return filterdNote(i + 1 + MIDI_OFFSET, false, scaleFilters);
				} else {

					// 同じ距離の場合は上の音に寄せます
					return filterdNote(i + MIDI_OFFSET, true, scaleFilters);

				}
			}
		}
		// Reached only when no pair brackets the pitch, as with a NaN pitch, since every
		// comparison is then false.
		return filterdNote(note_pitchs.length - 1 + MIDI_OFFSET, false,
				scaleFilters);

	}

	public static int noteToScale(int note) {
		// Since 21 - 9 = 12, this is (note - 12) % 12. Example: 69 gives 57 % 12 = 9, which is A;
		// 60 gives 0, which is C.
		return (note - 21 + 9) % 12;
	}

	public static int filterdNote(int note, boolean isUpper, int[] scaleFilters) {
		if (scaleFilters == null) {
			return note;
		}
		// Sorts the caller's array in place, which for the instance methods is the scaleFilter
		// field itself. A note whose pitch class is allowed is returned as is.
		Arrays.sort(scaleFilters);
		int myScale = noteToScale(note);
		log.info("note=" + note + ",scale=" + myScale);
		for (int i = 0; i < scaleFilters.length; i++) {
			if (scaleFilters[i] == myScale) {
				return note;
			}
		}
		// 256 means that no allowed note has been found yet on that side. The scan covers the 88
		// table notes (21 to 108) and keeps the smallest distance below and above the input note.
		int nearDown = 256;
		int nearUp = 256;
		int tmpS;
		for (int i = 0; i < note_pitchs.length; i++) {
			tmpS = noteToScale(i + MIDI_OFFSET);
			for (int j = 0; j < scaleFilters.length; j++) {
				if (scaleFilters[j] == tmpS
						&& i + MIDI_OFFSET != note) {
					if (i + MIDI_OFFSET < note) {
						nearDown = Math.min(nearDown, note - (i + MIDI_OFFSET));
					} else {
						nearUp = Math.min(nearUp, i + MIDI_OFFSET - note);
					}
					break;
				}
			}
		}
		// Equal distances use isUpper to pick a side. When both are still 256, no table note
		// matched any filter entry (an empty filter, or values outside 0 to 11), so the note is
		// kept. Example with filter {0, 7}: note 62 has 60 two steps down and 67 five steps up,
		// giving 60. With C major, note 61 ties between 60 and 62, and isUpper decides.
		if (nearDown == nearUp) {
			if (nearDown == 256) { // 近いものがない
				return note;
			} else {
				if (isUpper) {
					return note + nearUp;
				} else {
					return note - nearDown;
				}
			}
		} else if (nearUp > nearDown) {
			return note - nearDown;
		} else {
			return note + nearUp;
		}

	}

	/**
	 * Divisor for toVelocity: 78.125 * 128 = 10000, so measurements from 0 to 10000 cover the
	 * whole velocity range.
	 */
	static double per = 78.125;

	/**
	 * 値を0-127の範囲に変換します。
	 * 
	 * @param value
	 * @return 0-127の範囲にスケーリングされた値
	 */
	public static int toVelocity(double value) {
		if (value <= 0) {
			return 0;
		}
		// Truncates and caps at 127; for example, 5000 / 78.125 = 64.
		int v = (int) (value / per);
		return Math.min(v, 127);
	}

	/**
	 * Loud unpitched frames seen while lastNote is 0. They are held until the next pitched frame
	 * gives them its note, or until a quiet frame or the end of input gives them defaultNote.
	 */
	private List<NoteData> noVoices;

	/**
	 * Note of the most recent pitched frame, reset to 0 by a quiet unpitched frame. As an instance
	 * field it carries over from one espsesToNote call to the next.
	 */
	private int lastNote;

	/**
	 * One note: start and end in ticks, a note number that is written with JAVA_NOTE_OFFSET and
	 * shiftNote added, and a velocity.
	 */
	public static class NoteData {
		private int start;
		private int end;
		private int note;
		private int velocity;

		public NoteData(int start, int end, int note, int velocity) {
			super();
			this.start = start;
			this.end = end;
			this.note = note;
			this.velocity = velocity;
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

	/**
	 * Ticks per quarter note and beats per minute. At these defaults a quarter note lasts 250 ms,
	 * so one second is 512 ticks, the rate cal_1000 uses.
	 */
	private int pertick = 128;
	private int tempo = 240;
	/** 音がないときのデフォルトノート */
	private int defaultNote = 48;

	public void makeMIDI(ESPS[] espses, File file) throws IOException {
		log.info("makeMIDI:" + espses.length + " espses,file="
				+ file.getAbsolutePath());
		Sequence seq = null;

		try {
			// If the sequence cannot be built, the exception is only printed and seq stays null.
			seq = new Sequence(javax.sound.midi.Sequence.PPQ, pertick);
		} catch (InvalidMidiDataException e) {

			e.printStackTrace();
		}
		Track track = initializeTrack(seq, tempo, instrument);
		NoteData[] notes = espsesToNote(espses);
		// debug
		for (int i = 0; i < notes.length; i++) {
			System.out.println("note:" + notes[i].getNote() + ",pitch="
					+ espses[i].getPitch());
		}

		// All notes go onto the single track; addNote adds JAVA_NOTE_OFFSET and shiftNote when it
		// writes each event.
		for (int i = 0; i < notes.length; i++) {
			this.addNote(track, notes[i]);
		}
		if (track.size() == 0) {
			throw new IOException("empty midi");
		}
		// タイプ0で、出力
		MidiSystem.write(seq, 0, file);
	}

	/**
	 * ESPSのピッチ系列をnote系列に変換します。
	 * 
	 * @param espses
	 * @return
	 */
	private NoteData[] espsesToNote(ESPS[] espses) {
		List<NoteData> noteList = new ArrayList<NoteData>();
		// MIDIのタイミングを計算する
		int tick = pertick / 16;
		int current = 0;

		// The offset is (int)(4 * 128 * 0.0075) = (int)3.84 = 3 ticks.
		if (!isIgnoreOffset()) {
			// 発話の開始部分はオフセットする 0.0075秒、/16分音符
			current = (int) (4 * pertick * 0.0075);

		}
		log.info("offset:" + current);
		int note;
		int velocity;
		for (int i = 0; i < espses.length; i++) {

			// 0以上の周波数があります
			if (espses[i].getPitch() > 0) {

				// ノート番号とmeasurementをログ出力します。
				log.trace(pitchToNoteNumber(espses[i].getPitch(), scaleFilter)
						+ " " + espses[i].getMeasurements());

				// ESPSの周波数から、音符の値を取得します。
				if (parseNote) {
					// The note is snapped here and again in addNote(list, ...). Snapping returns
					// an allowed or unmatched note unchanged, so the second pass keeps the same
					// value.
					note = pitchToNoteNumber(espses[i].getPitch(), scaleFilter);
				} else {
					note = defaultNote;
				}
				// 音の大きさを取得します
				if (this.parseVelocity) {
					velocity = toVelocity(espses[i].getMeasurements());
				} else {
					velocity = defaultVelocity;
				}
				// Queued unpitched frames take this frame's note but keep their own velocity, and
				// they are added before the current frame.
				if (noVoices != null) {
					NoteData[] datas = noVoices
							.toArray(new NoteData[noVoices.size()]);
					for (int j = 0; j < datas.length; j++) {
						log.trace("start novoice");

						addNote(noteList, datas[j].getStart(), datas[j]
								.getEnd(), note, datas[j].getVelocity());
					}
					noVoices = null;

				}
				log.info("addNote:" + noteToMillisecond(current) + ","
						+ noteToMillisecond(current + tick) + "," + note + ","
						+ velocity);
				addNote(noteList, current, current + tick, note, velocity);

				lastNote = note;
			} else {

				long startms = noteToMillisecond(current);
				long endms = noteToMillisecond(current + tick);

				log.trace("no pitch:" + startms + "," + endms);
				// 無声音の音量がしきい値より大きい場合、前の音符を伸ばします
				if (espses[i].getMeasurements() > volumeMin) {
					log.trace("*0:" + espses[i].getMeasurements());
					velocity = defaultVelocity;
					if (this.parseVelocity) {
						velocity = toVelocity(espses[i].getMeasurements());
					}
					if (lastNote == 0) {
						if (noVoices == null) {
							noVoices = new ArrayList<NoteData>();
						}
						// Stored directly rather than through addNote, so the placeholder 0 is
						// never snapped; it is replaced when the queue is flushed.
						NoteData data = new NoteData(current, current + tick,
								0, velocity);
						noVoices.add(data);
					} else {
						log.trace("end novoice");

						// 現在の最終ノートに、追加
						addNote(noteList, current, current + tick, lastNote,
								velocity);
					}

					// 音量が微小な時は休符とみなします
				} else {
					log.trace("0:" + espses[i].getMeasurements());

					// noVoices(音量のある0ピッチノート)がある場合のみ処理します
					if (noVoices != null) {
						log.info("no voice sounds");
						NoteData[] datas = noVoices
								.toArray(new NoteData[noVoices.size()]);
						for (int j = 0; j < datas.length; j++) {
							log.trace("start novoice");
							log.info("addNoVoice:" + datas[j].getVelocity()
									+ "," + noteToMillisecond(datas[j].getStart())
									+ "," + noteToMillisecond(datas[j].getEnd()));
							addNote(noteList, datas[j].getStart(), datas[j]
									.getEnd(), defaultNote, datas[j].getVelocity());
						}

			
						noVoices = null;
						
					}
					noVoices = null;

					// lastNoteを初期化
					lastNote = 0;
				}
			}

			// Time advances one frame for every input element, pitched or not, so note times stay
			// in line with frame positions.
			current = current + tick;
		}
		// Frames still queued at the end get defaultNote, just as they would at a quiet frame.
		if (noVoices != null) {
			log.info("no voice sounds");
			NoteData[] datas = noVoices
					.toArray(new NoteData[noVoices.size()]);
			for (int j = 0; j < datas.length; j++) {
				log.trace("start novoice");
				log.info("addNoVoice:" + datas[j].getVelocity()
						+ "," + noteToMillisecond(datas[j].getStart())
						+ "," + noteToMillisecond(datas[j].getEnd()));
				addNote(noteList, datas[j].getStart(), datas[j]
						.getEnd(), defaultNote, datas[j].getVelocity());
			}

		
			noVoices = null;
			
		}
		// Dividing by 512 ticks per second turns the final tick into seconds at the default
		// timing.
		log.info(current + " tick, "
				+ toSec((double) current / (pertick * 4)) + " sec");
		return noteList.toArray(new NoteData[noteList.size()]);
	}

	/**
	 * Creates a track with a set-tempo meta event and a program change, both at tick 0.
	 */
	public static Track initializeTrack(Sequence seq, int tempo, int instrument) {
		// 演奏seqにトラックを作成する
		Track track = null;
		try {
			track = seq.createTrack();
			// テンポ
			MetaMessage tm = new MetaMessage();
			// Microseconds per quarter note, split big-endian into three bytes; at 240 BPM, 250000
			// becomes 3, 208, 144.
			int l = 60000000 / tempo; // BPMから1拍の長さを求める(マイクロ秒)
			byte[] b = { (byte) (l / 65536), (byte) ((l % 65536) / 256),
					(byte) (l % 256) };
			tm.setMessage(0x51, b, 3);

			track.add(new MidiEvent(tm, 0));

			// 「0」をプログラムチェンジで、音色を選択
			ShortMessage m = new ShortMessage();
			// 192 is a program change on channel 0, with instrument as the program number. If a
			// message is rejected, the exception is printed and the track is returned as far as it
			// was built.
			m.setMessage(192, instrument, 0);

			track.add(new MidiEvent(m, 0));
		} catch (InvalidMidiDataException e) {

			e.printStackTrace();
		}
		return track;
	}

	/**
	 * ESPSのピッチ系列をnote系列に変換します。 subtitleに含まれるノートは平均化します
	 * 
	 * @param espses
	 * @param subtitles
	 * @param file
	 */
	public void makeMIDI(ESPS[] espses, StandardSubObject[] subtitles, File file)
			throws IOException {
		log.info("makeMIDI:" + espses.length + " espses,file="
				+ file.getAbsolutePath());

		NoteData[] notes = espsesToNote(espses);

		// subtitleごとに列挙

		List<NoteData>[] subNotes = new ArrayList[subtitles.length];
		// Each note joins only the first subtitle it overlaps, and notes that overlap none are
		// dropped. With no subtitles nothing is collected, and the method ends with the empty-midi
		// exception.
		if (subtitles.length > 0) {
			for (int i = 0; i < notes.length; i++) {

				for (int j = 0; j < subtitles.length; j++) {
					if (inTime(notes[i], subtitles[j])) {
						log.info("intime:" + noteToMillisecond(notes[i].getStart()) + "-"
								+ noteToMillisecond(notes[i].getEnd()));

						if (subNotes[j] == null) {
							subNotes[j] = new ArrayList<NoteData>();
						}

						subNotes[j].add(notes[i]);
						// 1つのnoteは1つのsubtitileにしか含まれない仕様
						break;
					}
				}
			}
		}

		// とにかくsubtitle単位に、MIDIを作成する
		List<NoteData> noteDataList = new ArrayList<NoteData>();
		// Output follows subtitle order, with one averaged note per subtitle that has notes.
		for (int i = 0; i < subNotes.length; i++) {
			if (subNotes[i] != null) {
				addAverageNote(noteDataList, subNotes[i]);
			} else if (forceInsert) {
				// 空白ノードを追加する
				int minTick = pertick / 16;
				int startTick = timeToTick(subtitles[i].getStartTime());
				int endTick = timeToTick(subtitles[i].getEndTime());

				// 最小の音符の幅だけ、中央に追加
				int stick = startTick + (endTick - startTick - minTick) / 2;
				log.info("add empty note:s=" + stick);
				noteDataList.add(new NoteData(stick, stick + minTick,
						filterdNote(defaultNote, true, scaleFilter), defaultVelocity));

			}
		}
		// NoteListからまとめてMIDIを生成する
		if (noteDataList.size() > 0) {
			Sequence seq = null;

			try {
				seq = new Sequence(javax.sound.midi.Sequence.PPQ, pertick);
			} catch (InvalidMidiDataException e) {

				e.printStackTrace();
			}

			
			// コーラスがない場合は本来のノート、ある場合はコーラスノートを登録します
			if (chorusLine == null) {
				Track track = initializeTrack(seq, tempo, instrument);
				for (int i = 0; i < noteDataList.size(); i++) {
					this.addNote(track, noteDataList.get(i));
				}
			} else {
				// コーラスとなる音階を取得します
				int[] choruses = parseChorus(chorusLine);

				// コーラスノートを追加します
				addChoruses(seq, choruses, noteDataList, tempo,
						instrument, shiftNote);
			}
			
			

			// タイプ1の多重のMIDIファイルを作成
			MidiSystem.write(seq, 1, file);

		} else {
			throw new IOException("empty midi");
		}

	}

	/**
	 * コーラスノートを追加します
	 * @param seq
	 * @param choruses
	 * @param noteDataList
	 * @param tempo
	 * @param instrument
	 * @param shiftNote
	 */
	public static void addChoruses(Sequence seq, int[] choruses,
			List<NoteData> noteDataList, int tempo, int instrument, int shiftNote) {
		// One track per parsed interval, each with its own tempo and program events. The j-th note
		// returned by Chorus.getChorusNote goes on track j, so tracks and returned notes are
		// paired by index.
		Track[] tracks = new Track[choruses.length];
		for (int i = 0; i < choruses.length; i++) {
			tracks[i] = initializeTrack(seq, tempo, instrument);
		}
		for (int i = 0; i < noteDataList.size(); i++) {
			NoteData noteData = noteDataList.get(i);
			int[] notes = Chorus.getChorusNote(noteData.getNote(), choruses);
			for (int j = 0; j < notes.length; j++) {
				addNote(tracks[j], noteData.getStart(), noteData.getEnd(),
						notes[j], noteData.getVelocity(), shiftNote);
			}
		}

	}

	public double toSec(double v) {
		// Rounds half-up to two decimals; for example, 1.234 gives 1.23.
		return new BigDecimal(v).setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}

	/**
	 * Only ever called with non-empty lists, because each subNotes entry is created when its first
	 * note is added. The span runs from the earliest start to the latest end. Note and velocity
	 * are truncated integer means, and the note is snapped with isUpper true. Example: notes 60,
	 * 62 and 63 give 185 / 3 = 61.
	 */
	private void addAverageNote(List<NoteData> container, List<NoteData> list) {
		NoteData[] notes = list.toArray(new NoteData[list.size()]);
		int start = 0;
		int end = 0;
		long totalNote = 0;
		long totalVelocity = 0;
		for (int i = 0; i < notes.length; i++) {
			if (i == 0) {
				start = notes[i].start;
				end = notes[i].end;
			} else {
				start = Math.min(notes[i].getStart(), start);
				end = Math.max(notes[i].getEnd(), end);
			}
			totalNote += notes[i].getNote();
			totalVelocity += notes[i].getVelocity();
		}
		int note = (int) (totalNote / notes.length);
		int velocity = (int) (totalVelocity / notes.length);
		// 平均化したノートをフィルタリングします
		int filterd = filterdNote(note, true, this.scaleFilter);
		noteToScale(filterd);
		container.add(new NoteData(start, end, filterd, velocity));

	}

	/**
	 * Milliseconds per tick, 1000 / 512 = 1.953125. It is computed from pertick when the object is
	 * built, and tempo plays no part in it.
	 */
	private double cal_1000 = (double) 1000 / (4 * pertick);

	/**
	 * Added to every note number when events are written, together with shiftNote.
	 */
	public final static int JAVA_NOTE_OFFSET = 12;

	public boolean inTime(NoteData note, StandardSubObject sub) {

		// Ticks are converted to truncated milliseconds before the overlap test.
		long start = (long) (note.getStart() * cal_1000);
		long end = (long) (note.getEnd() * cal_1000);
		return sub.intersect(start, end);
	}

	public int timeToTick(long time) {
		// Inverse of noteToMillisecond, truncated: 1000 ms gives 512 ticks.
		int tick = (int) (time / cal_1000);

		return tick;
	}

	public void addNote(List<NoteData> list, int start, int end, int note,
			int velocity) {
		// Snaps with isUpper true, so scale ties go up.
		note = filterdNote(note, true, this.scaleFilter);
		list.add(new NoteData(start, end, note, velocity));
	}

	public long noteToMillisecond(int value) {
		// Truncates; one 8-tick frame gives 15 ms.
		return (long) (cal_1000 * value);
	}

	/**
	 * トラックに音符を追加します
	 * 
	 * @param track
	 * @param note
	 */
	public void addNote(Track track, NoteData note) {
		// Uses the instance shiftNote, exactly as addNoteData does.
		addNote(track, note.getStart(), note.getEnd(), note.getNote(), note
				.getVelocity(), this.shiftNote);
	}

	public void addNoteData(Track track, NoteData note) {
		addNote(track, note.getStart(), note.getEnd(), note.getNote(), note
				.getVelocity(), shiftNote);

	}

	/**
	 * トラックにnoteを登録します。
	 * 
	 * @param track
	 * @param start
	 * @param end
	 * @param note
	 * @param velocity
	 * @param shiftNote
	 */
	public static void addNote(Track track, int start, int end, int note,
			int velocity, int shiftNote) {
		// noteOnメッセージを登録
		ShortMessage noteOn1 = new ShortMessage();
		try {

			// The written note is note + 12 + shiftNote; note 57 with shiftNote 0 is written as
			// 69. A note or velocity outside 0 to 127 makes setMessage throw before the note-on is
			// added, so the whole pair is skipped and the exception is printed.
			noteOn1.setMessage(ShortMessage.NOTE_ON,
					note + JAVA_NOTE_OFFSET + shiftNote, velocity);
			track.add(new MidiEvent(noteOn1, start));

			// noteOffメッセージを登録
			ShortMessage noteOn2 = new ShortMessage();
			// Note-off on channel 0 with velocity 0, placed at the end tick.
			noteOn2.setMessage(ShortMessage.NOTE_OFF, note + JAVA_NOTE_OFFSET
					+ shiftNote, 0);

			track.add(new MidiEvent(noteOn2, end));

		} catch (InvalidMidiDataException e) {

			e.printStackTrace();
		}
	}

	/**
	 * +2+4-4-2のような形式を解析します。
	 * 
	 * @param line
	 * @return
	 */
	public static int[] parseChorus(String line) {
		// A sign applies to the digits after it and lasts until the next sign; digits with no sign
		// are positive. Example: "+2+4-4-2" gives {2, 4, -4, -2}, and "12-3" gives {12, -3}. An
		// empty line gives an empty array.
		List<Integer> list = new ArrayList<Integer>();
		String numLine = "";
		int option = 1;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == '+') {
				if (numLine.length() > 0) {
					list.add(new Integer(Integer.parseInt(numLine))
							.intValue()
							* option);
					numLine = "";
				}
				option = 1;
			} else if (line.charAt(i) == '-') {
				if (numLine.length() > 0) {
					list.add(new Integer(Integer.parseInt(numLine))
							.intValue()
							* option);
					numLine = "";
				}
				option = -1;
			} else if (Character.isDigit(line.charAt(i))) {
				numLine = numLine + line.charAt(i);
			} else {
				// Any other character stops parsing. Digits already collected are still kept by
				// the check after the loop, so "+3x-1" gives {3}.
				log.warn("contain wrong char:" + line);
				break;
			}

		}
		if (numLine.length() > 0) {
			list.add(new Integer(Integer.parseInt(numLine)).intValue() * option);
			numLine = "";
		}

		return ArrayUtils.toPrimitive(list.toArray(new Integer[list.size()]));

	}

	public void makeMIDI(Double[] pitchs, File file) throws IOException {
		// Only the pitch of each frame is set before delegating to the single-track makeMIDI.
		ESPS[] esps = new ESPS[pitchs.length];
		for (int i = 0; i < pitchs.length; i++) {
			esps[i] = new ESPS();
			esps[i].setPitch(pitchs[i].doubleValue());

		}
		makeMIDI(esps, file);

	}

	public void makeMIDI(double[] pitchs, File file) throws IOException {
		ESPS[] esps = new ESPS[pitchs.length];
		for (int i = 0; i < pitchs.length; i++) {
			esps[i] = new ESPS();
			esps[i].setPitch(pitchs[i]);
		}
		makeMIDI(esps, file);
	}

	/**
	 * MIDIのnote番号を周波数に変換します。
	 * 
	 * @param note
	 * @return
	 */
	public static double noteNumberToPitch(int note) {
		// Inverse of the table lookup: note 69 is index 48, which is 440 Hz. Notes outside 21 to
		// 108 give 0.
		note = note - PitchToMIDI.MIDI_OFFSET;
		if (note >= 0 && note < note_pitchs.length) {
			return note_pitchs[note];
		}
		return 0;

	}

	public int getShiftNote() {
		return shiftNote;
	}

	public void setShiftNote(int shiftNote) {
		this.shiftNote = shiftNote;
	}

	public int getVolumeMin() {
		return volumeMin;
	}

	public void setVolumeMin(int volumeMin) {
		this.volumeMin = volumeMin;
	}

	public int getTempo() {
		return tempo;
	}

	public void setTempo(int tempo) {
		this.tempo = tempo;
	}

	public boolean isIgnoreOffset() {
		return ignoreOffset;
	}

	public void setIgnoreOffset(boolean ignoreOffset) {
		this.ignoreOffset = ignoreOffset;
	}

	public boolean isForceInsert() {
		return forceInsert;
	}

	public void setForceInsert(boolean allowEmptySubtitleNote) {
		this.forceInsert = allowEmptySubtitleNote;
	}

	public int[] getScaleFilter() {
		return scaleFilter;
	}

	public void setScaleFilter(int[] scaleFilter) {
		this.scaleFilter = scaleFilter;
	}

	public int getDefaultVelocity() {
		return defaultVelocity;
	}

	public void setDefaultVelocity(int defaultVelocity) {
		this.defaultVelocity = defaultVelocity;
	}

	public boolean isParseVelocity() {
		return parseVelocity;
	}

	public void setParseVelocity(boolean parseVelocity) {
		this.parseVelocity = parseVelocity;
	}

	public boolean isParseNote() {
		return parseNote;
	}

	public void setParseNote(boolean parseNote) {
		this.parseNote = parseNote;
	}

	public int getDefaultNote() {
		return defaultNote;
	}

	public void setDefaultNote(int defaultNote) {
		this.defaultNote = defaultNote;
	}

	public String getChorusLine() {
		return chorusLine;
	}

	public void setChorusLine(String chorusLine) {
		this.chorusLine = chorusLine;
	}

}
