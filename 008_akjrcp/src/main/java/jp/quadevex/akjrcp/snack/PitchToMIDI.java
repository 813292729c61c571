/*
 * Converts a frame-by-frame pitch track (ESPS records holding a pitch and a volume measurement)
 * into a single-track MIDI file. espsesToNote walks the frames and gives each one pertick/16
 * ticks. It rounds voiced pitches to the nearest equal-tempered note, optionally snaps them to an
 * allowed scale through filterdNote, and decides which note loud unvoiced frames get. makeMIDI
 * writes the result after initializeTrack adds the tempo and instrument events, and its subtitle
 * variant first merges each subtitle's overlapping notes into one averaged note. The instance
 * fields noVoices and lastNote carry state from frame to frame, so conversions on one instance
 * share them.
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

import jp.quadevex.akjrcp.subtitle.StandardSubObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Conversion settings are instance fields with defaults, while the pitch/note/scale helpers are
 * static and need no instance.
 */
public class PitchToMIDI {
	/** ログ */
	public static Log log = LogFactory.getLog(PitchToMIDI.class);
	/** ベースとなる楽器の音色番号(0-127) */
	private int instrument = 55;
	/** ノートをずらす */
	private int shiftNote = 12;
	/** スケール配置 */
	public static String [] names = {
		"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"	};
	/** ベロシティ有効フラグ */
	private boolean setVelocity = true;
	/** デフォルトのベロシティ(デフォルトの音量) */
	private int defaultVelocity = 64;
	/** 無声部もピッチを使用するフラグとする */
	private boolean pitchNoVoice = true;
	/** 音量下限値 */
	private int volumeMin = 500;
	/** 表データの開始オフセットを無視 */
	private boolean ignoreOffset = false;
	/** 歌詞が無いタイミングでの音符の挿入を許容*/
	private boolean forceInsert = true;
	/** 音階フィルタ */
	private int [] scaleFilter = null;
	/**
	 * Equal-tempered frequencies in Hz, from 27.5 up to about 4186; index i holds the pitch of
	 * note number i + MIDI_OFFSET, so index 0 is note 21 and the last index is note 108.
	 */
	public static double[] note_pitchs ={
			27.5, 29.135235559269688, 30.867706810042687, 32.7031961616527,
			34.6478293891135, 36.708096524974316, 38.890873519199936, 41.20344518701423, 43.65352952129351,
			46.24930345064996, 48.999430129170484, 51.913087848887784, 55.0, 58.27047088140453, 61.73541336884975,
			65.40639205713052, 69.29565849622452, 73.41619275117742, 77.7817467218628, 82.40689003866913,
			87.30705868728619, 92.4986065248718, 97.99885985952928, 103.8261752752493, 110.0, 116.54094128853936,
			123.47082623522826, 130.8127835819113, 138.59131642844417, 146.8323849048125, 155.56349281065155,
			164.81377940661966, 174.61411666397075, 184.99721229688743, 195.99771892143522, 207.6523497054461, 220.0,
			233.08188162853938, 246.9416514655141, 261.6255660991232, 277.1826317288786, 293.6647686145403,
			311.126984355155, 329.6275574718021, 349.2282319067383, 369.9944230880625, 391.99543624762373,
			415.3046977207872, 440.0, 466.16376136, 493.8833009211433, 523.2511300688476, 554.3652612017378,
			587.3295348389113, 622.2539661780138, 659.2551122607299, 698.4564609710702, 739.9888431647004,
			783.9908693047543, 830.6093920613646, 880.0, 932.3275189258428, 987.766597822517, 1046.5022558788976,
			1108.7305178914366, 1174.6590648974839, 1244.5079272914352, 1318.510219155711, 1396.9129162573277,
			1479.9776803065513, 1567.9817322285219, 1661.2187773623093, 1760.0, 1864.6550302633707, 1975.5331876054945,
			2093.0045032402, 2217.4610267587955, 2349.3181202342903, 2489.0158444536855, 2637.0204275799247,
			2793.82582114503, 2959.9553485674046, 3135.963451695071, 3322.4375412037793, 3520.0, 3729.3100453501124,
			3951.0663591319108, 4186.008989445209 };
	public static int pitchToNoteNumber(double pitch) {
		// Same rounding with no scale filter, so the note is returned unchanged by filterdNote.
		return pitchToNoteNumber(pitch, null);
	}
	/**
	 * Midpoint between the two lowest table pitches (about 28.32 Hz); anything lower is clamped to
	 * note 21.
	 */
	public static final double under_0_note = note_pitchs[0] 
	                   + (note_pitchs[1] - note_pitchs[0])/2;
	/**
	 * Midpoint between the two highest table pitches (about 4068.5 Hz); anything higher is clamped
	 * to note 108.
	 */
	public static final double over_last_note = note_pitchs[note_pitchs.length - 1] 
	             - (note_pitchs[note_pitchs.length - 1] - note_pitchs[note_pitchs.length - 1 - 1])/2;
	/**
	 * Note number of table index 0, so noteNumberToPitch and pitchToNoteNumber agree on the index
	 * mapping.
	 */
	public static final int MIDI_OFFSET = 21;
	/**
	 * ピッチを最寄りのノートナンバーに変換する．
	 * scaleFiltersにノートが設定されている場合，それにしたがう．
	 * @param pitch ピッチ
	 * @param scaleFilters 許可する音階(ド，ド#=0，1)
	 * @return ノートナンバー
	 */
	public static int pitchToNoteNumber(double pitch, int[] scaleFilters) {
		// isUpper true means that if filtering finds allowed notes equally far below and above,
		// the upper one wins.
		if(pitch < under_0_note) return filterdNote(MIDI_OFFSET, true, scaleFilters);
		if(pitch > over_last_note) return filterdNote(note_pitchs.length -1 + MIDI_OFFSET,
				true, scaleFilters);
		// Walks adjacent table pairs; the first pair whose upper pitch exceeds the input brackets
		// it.
		for(int i = 0; i< note_pitchs.length -1; i++) {
			double base = noteNumberToPitch(i + MIDI_OFFSET);
			double base_plus = noteNumberToPitch(i + 1 + MIDI_OFFSET);
			if(pitch < base) return filterdNote(i+MIDI_OFFSET, false, scaleFilters);
			// Rounds to the nearer note of the pair, with an exact midpoint going down. Example:
			// 450 Hz lies between 440 (note 69) and 466.16 (note 70); the midpoint is 453.08, so
			// it yields note 69.
			if(pitch < base_plus) {
				double half = (base_plus - base) / 2;
				if(pitch > base + half) return filterdNote(i + 1+MIDI_OFFSET, false, scaleFilters);
				return filterdNote(i + MIDI_OFFSET, true, scaleFilters);
			}
		}
		// Reached only when no comparison succeeds, for example a NaN pitch, which yields the top
		// note 108.
		return filterdNote(note_pitchs.length -1 + MIDI_OFFSET, false, scaleFilters);
	}
	/**
	 * ノートナンバーを音階に変換する．
	 * 音名はPitchToMIDI.namesを参照すること．
	 * @param note ノートナンバー
	 * @return 音階
	 */
	public static int noteToScale(int note) {
		// Gives 0 for C through 11 for B for any note of 12 or more, since subtracting 21 and
		// adding 9 is the same as subtracting 12. Example: 69 gives 57 % 12 = 9, which is "A" in
		// names; notes below 12 give negative values.
		return (note - MIDI_OFFSET + 9) %12;
	}
	/**
	 * フィルタリングされたノートを適切なノートを返還する．
	 * @param note
	 * @param isUpper
	 * @param scaleFilters
	 * @return
	 */
	public static int filterdNote(int note, boolean isUpper, int [] scaleFilters) {
		// A null filter means every scale degree is allowed.
		if(scaleFilters == null) return note;
		// Sorts the caller's array in place, so the filter passed in is reordered.
		Arrays.sort(scaleFilters);
		int myScale = PitchToMIDI.noteToScale(note);
		log.info("note="+note+",scale="+myScale);
		//今のノートの音階がそのまま許可されていれば，それをそのまま返す．
		for(int i = 0; i<scaleFilters.length ;i++) {
			if(scaleFilters[i] == myScale) return note;
		}
		// 256 acts as "nothing found in this direction"; it is larger than any distance within the
		// 21..108 table range.
		int nearDown = 256;
		int nearUp = 256;
		// Scans every table note from 21 to 108 whose scale degree is in the filter and records
		// the nearest distance below and above the input note.
		for(int i = 0; i< note_pitchs.length; i++) {
			int tmpS = noteToScale(i + MIDI_OFFSET);
			for(int j = 0; j<scaleFilters.length; j++) {
				if(scaleFilters[j] != tmpS) continue;
				if(i + MIDI_OFFSET == note) continue;
				if(i + MIDI_OFFSET < note) {
					nearDown = Math.min(nearDown, note - (i + MIDI_OFFSET));					
				} else {
					nearUp = Math.min(nearUp, (i + MIDI_OFFSET) - note);
				}
				// One matching filter entry is enough for this note, so the remaining entries are
				// skipped.
				break;
			}
		}
		// Equal distances mean either a tie or, when both stay 256, a filter with no value in
		// 0..11, which leaves the note unchanged. Example: note 61 (C#) with filter {0,2} has 60
		// and 62 both one step away, so isUpper picks 62.
		if(nearDown == nearUp) {
			if(nearDown == 256) return note;
			if(isUpper) return note + nearUp;
			return note - nearDown;
		} else if(nearUp > nearDown) {
			return note - nearDown;
		} else {
			return note + nearUp;
		}
	}
	public static void main(String [] argv) {
		for(int i = 0;i<128;i++) {
		}
	}
	/** 音量をベロシティに変換する係数 */
	static double per = 78.125;
	/** 無声部のノート保存領域 */
	private List<NoteData> noVoices;
	/** 直前の有声部のノートナンバー */
	private int lastNote;
	/**
	 * 音量をベロシティ[0-127]に変換する．
	 * @param value 音量
	 * @return ベロシティ値
	 */
	public static int toVelocity(double value) {
		// Zero or negative volume gives velocity 0.
		if(value <= 0) return 0;
		// Divides by 78.125, so a volume of 10000 maps to 128 and is capped at 127. Example: 5000
		// / 78.125 = 64, and the default volumeMin of 500 maps to 6.
		int v = (int)(value / per);
		return Math.min(v, 127);
	}
	/**
	 * ノートデータ
	 */
	public class NoteData {
		/** 開始ティック */
		private int start;
		/** 終了ティック */
		private int end;
		/** ノートナンバー */
		private int note;
		/** ベロシティ */
		private int velocity;
		/**
		 * Holds one buffered unvoiced frame; its note stays 0 until the frame is written with a
		 * real note.
		 */
		public NoteData(int start, int end, int note, int velocity) {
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
	/** PPQ */
	private int pertick = 128;
	/** テンポ */
	private int tempo = 240; 
	/** デフォルトノート */
	private int defaultNote = 40;
	/**
	 * ESPSデータをMIDIファイルとして保存する．
	 * @param espses ESPSデータ
	 * @param file 保存ファイル
	 * @throws IOException
	 */
	public void makeMIDI(ESPS [] espses, File file) throws IOException {
		// Writes one note per Note produced by espsesToNote, after the tempo and program change
		// events at tick 0.
		log.info("makeMIDI:" + espses.length+" espses,file="+file.getAbsolutePath());
		Sequence seq = null;
		try {
			// The default resolution is 128 ticks per quarter note.
			seq = new Sequence(Sequence.PPQ, pertick);
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
		Track track = initializeTrack(seq);
		Note [] notes = espsesToNote(espses);
		for(int i = 0;i<notes.length;i++) {
			System.out.println("note:"+notes[i].getNote()+",pitch="+espses[i].getPitch());
		}
		for(int i = 0; i<notes.length; i++) {
			addNote(track, notes[i]);
		}
		if(track.size() == 0) throw new IOException("empty midi");
		// Written as MIDI file type 0, that is, a single track.
		MidiSystem.write(seq, 0, file);
	}
	/**
	 * ESPSデータからノートデータへの変換を実施する．
	 * @param espses
	 * @return
	 */
	private Note[] espsesToNote(ESPS [] espses) {
		List<Note> noteList = new ArrayList<Note>();
		// Each frame takes pertick/16 = 8 ticks. At 1000/512 ms per tick that is 15.625 ms.
		int tick = pertick/16;
		int current = 0;
		// Unless ignoreOffset is set, notes start at (int)(128*4*0.0075) = 3 ticks instead of tick
		// 0.
		if(!ignoreOffset) current = (int)(pertick*4*0.0075);
		log.info("offset:" + current);
		for(int i = 0; i<espses.length; i++) {
			// A positive pitch marks a voiced frame. Zero or negative pitch is handled below as
			// unvoiced.
			if(espses[i].getPitch() > 0) {
				log.trace((pitchToNoteNumber(espses[i].getPitch(), scaleFilter) + shiftNote) + " " 
						+ espses[i].getMeasurements());
				int note = pitchToNoteNumber(espses[i].getPitch(), scaleFilter);
				int velocity = defaultVelocity;
				// With setVelocity on, velocity follows the frame volume via toVelocity; otherwise
				// defaultVelocity (64) is used.
				if(setVelocity) velocity = toVelocity(espses[i].getMeasurements());
				// Loud unvoiced frames buffered before this voiced frame are written now, with
				// this frame's note and their own ticks and velocities.
				if(noVoices != null) {
					NoteData [] datas = noVoices.toArray(new NoteData [noVoices.size()]);
					for(int j = 0; j<datas.length ;j++) {
						log.trace("start novoice");
						addNote(noteList, datas[j].getStart(), datas[j].getEnd(), note + shiftNote, datas[j].getVelocity());
					}
					noVoices = null;
				}
				log.info("addNote:"+noteToMillisecond(current)+","+noteToMillisecond(current+tick)+"," + (note+shiftNote) + "," + velocity);
				addNote(noteList, current, current+tick, note+shiftNote, velocity);
				// Stored without shiftNote so that later unvoiced frames can add the shift
				// themselves.
				lastNote = note;
			} else {
				long startms = noteToMillisecond(current);
				long endms = noteToMillisecond(current+tick);
				log.trace("no pitch:" + startms + "," + endms);
				// An unvoiced frame louder than volumeMin still sounds. Otherwise it counts as
				// silence.
				if(espses[i].getMeasurements() > volumeMin) {
					log.trace("*0:" + espses[i].getMeasurements());
					int velocity = defaultVelocity;
					if(setVelocity) velocity = toVelocity(espses[i].getMeasurements());
					// lastNote 0 means no voiced frame since the last silence, so the frame is
					// buffered until a note is known.
					if(lastNote == 0) {
						if(noVoices == null) noVoices = new ArrayList<NoteData>();
						NoteData data = new NoteData(current, current+tick, 0, velocity);
						noVoices.add(data);
					} else {
						log.trace("end novoice");
						// Following a voiced frame, a loud unvoiced frame repeats the last voiced
						// note.
						addNote(noteList, current, current+tick, lastNote +shiftNote,velocity);
					}
				} else {
					// Silence ends the current run: frames still buffered get defaultNote (40)
					// plus shiftNote, and lastNote is reset to 0.
					log.trace("0:" + espses[i].getMeasurements());
					if(noVoices != null) {
						log.info("no voice sounds");
						NoteData [] datas = noVoices.toArray(new NoteData [noVoices.size()]);
						for(int j = 0; j<datas.length ;j++) {
							log.trace("start novoice");
							log.info("addNoVoice:"+datas[j].getVelocity()
									+"," + noteToMillisecond(datas[j].getStart())
									+ "," + noteToMillisecond(datas[j].getEnd()));
							addNote(noteList, datas[j].getStart(), datas[j].getEnd(), defaultNote + shiftNote, datas[j].getVelocity());
						}
						noVoices = null;
					}
					noVoices = null;
					lastNote = 0;
				}
			}
			// Each frame advances time by 8 ticks, whether or not it produced a note.
			current += tick;
		}
		// Frames still buffered at the end of the input also get defaultNote plus shiftNote.
		if(noVoices != null) {
			log.info("no voice sounds");
			NoteData [] datas = noVoices.toArray(new NoteData [noVoices.size()]);
			for(int j = 0; j<datas.length ;j++) {
				log.trace("start novoice");
				log.info("addNoVoice:"+datas[j].getVelocity()
						+"," + noteToMillisecond(datas[j].getStart())
						+ "," + noteToMillisecond(datas[j].getEnd()));
				addNote(noteList, datas[j].getStart(), datas[j].getEnd(), defaultNote + shiftNote, datas[j].getVelocity());
			}
			noVoices = null;
		}
		// Reports total length in seconds, taking 512 ticks as one second (four quarters of 128
		// ticks).
		log.info(current+" tick, " + toSec((double)current / (double)(pertick*4)) + " sec");
		return noteList.toArray(new Note [noteList.size()]);
	}
	/**
	 * midiを初期化する．
	 * @param seq midi系列
	 * @return nullでなければ初期化完了
	 */
	private Track initializeTrack(Sequence seq) {
		Track track = null;
		try {
			track = seq.createTrack();
			//テンポ設定
			MetaMessage tempoMessage = new MetaMessage();
			// Microseconds per quarter note. At the default tempo of 240 this is 250000, which
			// agrees with the 1000/512 ms per tick used elsewhere.
			int l = 60000000/tempo;
			// Tempo meta event 0x51 takes this value as three big-endian bytes. For 250000 these
			// are 3, 208 and 144.
			tempoMessage.setMessage(0x51, new byte[]{(byte)(l / 65536), (byte)(l % 65536 / 256), (byte) (l % 256)}, 3);
			track.add(new MidiEvent(tempoMessage, 0));
			ShortMessage message = new ShortMessage();
			// Selects the instrument number (default 55) as the program on channel 0.
			message.setMessage(ShortMessage.PROGRAM_CHANGE, instrument, 0); //音色設定
			track.add(new MidiEvent(message, 0));
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
		return track;
	}
	/**
	 * MIDIを発生させて，指定した字幕に含まれるノートの平均値を算出
	 * @param espses
	 * @param subtitles
	 * @param file
	 * @throws IOException
	 */
	public void makeMIDI(ESPS [] espses, StandardSubObject [] subtitles, File file) throws IOException {
		log.info("makeMIDI:" + espses.length+" espses,file="+file.getAbsolutePath());
		Sequence seq = null;
		try {
			seq = new Sequence(Sequence.PPQ, pertick);
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
		Track track = initializeTrack(seq);
		Note [] notes = espsesToNote(espses);
		// One list per subtitle, left null when no note overlaps it.
		List [] subNotes = new List[subtitles.length];
		if(subtitles.length > 0) {
			// A note that overlaps no subtitle is dropped from the output.
			for(int i = 0; i <notes.length; i++) {
				for(int j = 0; j<subtitles.length ;j++) {
					if(!inTime(notes[i], subtitles[j])) continue;
					log.info("intime:" + noteToMillisecond(notes[i].getStart())
							+ "-" + noteToMillisecond(notes[i].getEnd()));
					if(subNotes[j] == null) subNotes[j] = new ArrayList<Note>();
					subNotes[j].add(notes[i]);
					break; //最初に一致した字幕にのみ追加する
				}
			}
		}
		// Each subtitle yields at most one note: the average of its notes, or an optional
		// placeholder.
		for(int i = 0; i<subNotes.length ;i++) {
			if(subNotes[i] != null) {
				addAverageNote(track, subNotes[i]);
			} else if(forceInsert) {
				int minTick = pertick/16;
				int startTick = timeToTick(subtitles[i].getStartTime());
				int endTick = timeToTick(subtitles[i].getEndTime());
				// Centres an 8-tick note in the subtitle span. Example: 1000–2000 ms maps to ticks
				// 512–1024, so stick = 512 + (512 − 8)/2 = 764 and the note covers 764–772.
				int stick = startTick + (endTick - startTick - minTick)/2;
				log.info("add empty note:s="+stick);
				// The placeholder uses the filtered defaultNote without shiftNote.
				addNote(track, stick, 
						stick + minTick, filterdNote(defaultNote, true, scaleFilter), defaultVelocity);
			}
		}
		if(track.size() == 0) throw new IOException("empty midi");
		MidiSystem.write(seq, 0, file);
	}
	/**
	 * 小数第３位を四捨五入する．
	 * @param v
	 * @return
	 */
	public double toSec(double v) {
		// Rounds half up to two decimals. Example: 1.236 gives 1.24.
		return new BigDecimal(v).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	/**
	 * 平均化されたノートを作成する．
	 * @param track
	 * @param list
	 */
	private void addAverageNote(Track track, List list) {
		// The list is never empty here, because a subtitle's list is created only when a note is
		// added to it.
		Note [] notes = (Note []) list.toArray(new Note[list.size()]);
		int start = 0;
		int end = 0;
		long totalNote =0;
		long totalVelocity = 0;
		// The merged note spans from the earliest start to the latest end of the subtitle's notes.
		for(int i = 0; i<notes.length; i++) {
			if(i == 0) {
				start = notes[i].start;
				end = notes[i].end;
			} else {
				start = Math.min(notes[i].getStart(), start);
				end = Math.max(notes[i].getEnd(), end);
			}
			totalNote += notes[i].getNote();
			totalVelocity += notes[i].getVelocity();
		}
		// Integer division truncates. Example: notes 64, 65 and 67 sum to 196, and 196/3 gives 65.
		int note = (int) (totalNote/notes.length);
		int velocity = (int) (totalVelocity/notes.length);
		//filteringに落ちる場合があるので，無理にノートの位置を再現しないようにする．
		int filterd = filterdNote(note, true, scaleFilter);
		noteToScale(filterd);
		addNote(track, start, end, filterd, velocity);
	}
	/** tickからミリ秒への換算係数 */
	private double cal_1000 = 1000.0 / (pertick * 4); /* 4 is 4/4 */
	/** Java側のMIDIノート番号へのオフセット */
	public static final int JAVA_NOTE_OFFSET = 12;
	/**
	 * ノートが字幕の期間に含まれているかどうかを算出する．
	 * @param note ノートデータ
	 * @param sub 字幕データ
	 * @return 含まれていれば真
	 */
	public boolean inTime(Note note, StandardSubObject sub) {
		// Converts ticks to whole milliseconds with the same factor as noteToMillisecond and
		// leaves the overlap test to the subtitle's intersect.
		long start = (long)(note.getStart() * cal_1000);
		long end = (long)(note.getEnd() * cal_1000);
		return sub.intersect(start, end);
	}
	/**
	 * 時刻をtickに変換する．
	 * @param time 時刻
	 * @return tick値
	 */
	public int timeToTick(long time) {
		// Inverse of noteToMillisecond, truncated. Example: 1000 ms / (1000/512) gives tick 512.
		int tick = (int)(time/cal_1000);
		return tick;
	}

	public static class Note {
		/** 開始ティック */
		private int start;
		/** 終了ティック */
		private int end;
		/** ノートナンバー */
		private int note;
		/** ベロシティ */
		private int velocity;
		public Note(int start, int end, int note, int velocity) {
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
	 * ノート列へ音符の追加を行う．	
	 * @param list
	 * @param start
	 * @param end
	 * @param note
	 * @param velocity
	 */
	public void addNote(List list, int start, int end, int note, int velocity) {
		// Filtering runs again on the final number, after shiftNote has been added, so both
		// shifted and default notes land on the allowed scale.
		note = filterdNote(note, true, scaleFilter);
		list.add(new Note(start, end, note, velocity));
	}
	/**
	 * tick値をミリ秒に変換する．
	 * @param value
	 * @return
	 */
	public long noteToMillisecond(int value) {
		// Truncates to whole milliseconds. Example: tick 8 gives 15.
		return (long)(cal_1000 * value);
	}
	/**
	 * トラックに音符を追加する．
	 * @param track
	 * @param noteData
	 */
	public static void addNote(Track track, Note noteData) {
		ShortMessage noteOn1 = new ShortMessage();
		try {
		// JAVA_NOTE_OFFSET (12) is added only when the message is built. If that pushes the number
		// above 127, setMessage throws, the exception is printed, and this note adds no events.
		noteOn1.setMessage(ShortMessage.NOTE_ON, noteData.getNote() + JAVA_NOTE_OFFSET, noteData.getVelocity());
		track.add(new MidiEvent(noteOn1, noteData.getStart()));
		ShortMessage noteOn2 = new ShortMessage();
		noteOn2.setMessage(ShortMessage.NOTE_OFF, noteData.getNote() + JAVA_NOTE_OFFSET, 0);
		track.add(new MidiEvent(noteOn2, noteData.getEnd())); 
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
	}
	/**
	 * トラックに音符を追加する．
	 * @param track トラック
	 * @param start 開始tick
	 * @param end 終了tick
	 * @param note ノート
	 * @param velocity　音量
	 */
	public static void addNote(Track track, int start, int end, int note, int velocity) {
		ShortMessage noteOn1 = new ShortMessage();
		try {
		// Same event pair as the Note-based overload: NOTE_ON at start and NOTE_OFF with velocity
		// 0 at end, both on channel 0.
		noteOn1.setMessage(ShortMessage.NOTE_ON, note + JAVA_NOTE_OFFSET, velocity);
		track.add(new MidiEvent(noteOn1, start));
		ShortMessage noteOn2 = new ShortMessage();
		noteOn2.setMessage(ShortMessage.NOTE_OFF, note + JAVA_NOTE_OFFSET, 0);
		track.add(new MidiEvent(noteOn2, end)); 
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
	}
	/**
	 * ピッチの配列リストからMIDIデータを生成する．
	 * @param pitchs ピッチ列
	 * @param file 　保存ファイル
	 * @throws IOException 例外
	 */
	public void makeMIDI(Double [] pitchs, File file) throws IOException {
		// Wraps each pitch in an ESPS with only its pitch set, then converts as usual.
		ESPS [] esps = new ESPS[pitchs.length];
		for(int i = 0; i<pitchs.length; i++) {
			esps[i] = new ESPS();
			esps[i].setPitch(pitchs[i]);
		}
		makeMIDI(esps, file);
	}
	/**
	 * ピッチ列からMIDIデータを生成する．
	 * @param pitchs ピッチ列
	 * @param file 保存ファイル
	 * @throws IOException 例外
	 */
	public void makeMIDI(double[] pitchs, File file) throws IOException {
		// Primitive-array form of the same wrapping.
		ESPS [] esps = new ESPS[pitchs.length];
		for(int i = 0; i<pitchs.length; i++) {
			esps[i] = new ESPS();
			esps[i].setPitch(pitchs[i]);
		}
		makeMIDI(esps, file);
	}
	/**
	 * ノートナンバーをピッチに変換する．
	 * @param note
	 * @return
	 */
	public static double noteNumberToPitch(int note) {
		// Inverse of the table indexing. Notes outside 21..108 return 0.
		note = note - 21;
		if(note >= 0 && note < note_pitchs.length) {
			return note_pitchs[note];
		} else return 0;
	}
	/**
	 * ノートをずらすオフセットを取得する．
	 * @return
	 */
	public int getShiftNote() {
		// The shift is added to voiced notes, repeated notes and default notes before the scale
		// filter is applied.
		return shiftNote;
	}
	public void setShiftNote(int shiftNote) {
		this.shiftNote = shiftNote;
	}
	public int getVolumeMin() {
		return volumeMin;
	}
	/**
	 * Unvoiced frames at or below this volume end the current run instead of sounding.
	 */
	public void setVolumeMin(int volumeMin) {
		this.volumeMin = volumeMin;
	}
	public int getTempo() {
		return tempo;
	}
	/**
	 * Read only by initializeTrack for the tempo meta event. Tick and millisecond conversions use
	 * the fixed factor derived from pertick.
	 */
	public void setTempo(int tempo) {
		this.tempo = tempo;
	}
	public boolean isIgnoreOffset() {
		return ignoreOffset;
	}
	/**
	 * When true, the first frame starts at tick 0 instead of tick 3.
	 */
	public void setIgnoreOffset(boolean ignoreOffset) {
		this.ignoreOffset = ignoreOffset;
	}
	public boolean isForceInsert() {
		return forceInsert;
	}
	/**
	 * Controls whether a subtitle with no overlapping notes gets a short filtered defaultNote
	 * placeholder.
	 */
	public void setForceInsert(boolean allowEmptySubtitleNote) {
		this.forceInsert = allowEmptySubtitleNote;
	}
}
