/*
 * Turns a sequence of per-frame pitch and level measurements (ESPS objects) into MIDI note events
 * and writes them as a Standard MIDI File. espsesToNote walks the frames at a fixed tick spacing.
 * It maps each frequency to a note number through the note_pitchs table and the optional scale
 * filter, and it resolves unpitched but loud frames against neighbouring notes using the noVoices
 * and lastNote fields. Without subtitles, each frame's note is written to a type 0 file; with
 * subtitles, toNoteDataList groups frames by the subtitle they overlap and merges each group into
 * one averaged note, optionally spread over chorus tracks in a type 1 file. Tick and millisecond
 * conversions go through cal_1000, which setPertick keeps in step with pertick.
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
 * Instances hold configuration plus the scratch fields noVoices and lastNote, which espsesToNote
 * mutates, so conversions running at the same time on one instance share that state.
 */
public class PitchToMIDI {
	public static Log log = LogFactory.getLog(PitchToMIDI.class);
	//default instrument
	private int instrument = 1;
	//default note shift value
	protected int shiftNote = 0;
public static String[] names = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};

	/**
	 * Used when parseVelocity is false, and for notes inserted by toNoteDataList for subtitles
	 * that no frame overlaps.
	 */
	protected int defaultVelocity = 64;
	
	private boolean pitchNoVoice = true;

	/**
	 * An unpitched frame counts as sounding only when its measurement is strictly greater than
	 * this value.
	 */
	private int volumeMin = 500;

	/**
	 * When false, the first frame starts at (int)(pertick*4*0.0075) ticks instead of 0, which is 3
	 * ticks at pertick 128.
	 */
	private boolean ignoreOffset = false;

	/**
	 * When true, a subtitle that no note overlaps still gets one short note centred in its time
	 * span.
	 */
	protected boolean forceInsert = true;

	/**
	 * Allowed scale indices as returned by noteToScale; null disables filtering. filterdNote sorts
	 * this array in place.
	 */
	protected int[] scaleFilter = null;

	/**
	 * When non-null, subtitle output is split across tracks by parseChorus and addChoruses instead
	 * of going to a single track.
	 */
	private String chorusLine = null;

	/**
	 * When false, every note gets defaultVelocity instead of a value from the frame measurement.
	 */
	private boolean parseVelocity = false;

	/**
	 * When false, pitched frames get the no-pitch note value instead of a note derived from their
	 * frequency.
	 */
	private boolean parseNote = false;
	
	/**
	 * With NOPITCH_VALUE, notes without pitch use defaultNote directly; any other mode stores
	 * NO_NOTE first and lets the post-pass in espsesToNote replace it.
	 */
	private int noPitchMode = NOPITCH_VALUE;

	/**
	 * Selectors for noPitchMode and noPitchAlternativeMode; AFTER and BEFORE only have an effect
	 * as noPitchMode.
	 */
	public static final int NOPITCH_MAJOR = 0;
	public static final int NOPITCH_AVERAGE = 1;
	public static final int NOPITCH_VALUE = 2;
	public static final int NOPITCH_AFTER = 3;
	public static final int NOPITCH_BEFORE = 4;

	/**
	 * Left at the int default 0, which equals NOPITCH_MAJOR. Only AVERAGE and MAJOR change the
	 * fill value used for leading or trailing gaps in AFTER and BEFORE modes; any other value
	 * keeps the filtered defaultNote.
	 */
	private int noPitchAlternativeMode;

	private boolean ignoreSmallTu = true;
	
	/**
	 * 88 ascending frequencies, each about a semitone ratio above the previous one; index i
	 * belongs to note number i + MIDI_OFFSET, so the table covers notes 21 to 108.
	 */
	public static double[] note_pitchs = {
		27.5,
		29.135235559269688,
		30.867706810042687,
		32.7031961616527,
		34.6478293891135,
		36.708096524974316,
		38.890873519199936,
		41.20344518701423,
		43.65352952129351,
		46.24930345064996,
		48.999430129170484,
		51.913087848887784,
		55.0,
		58.27047088140453,
		61.73541336884975,
		65.40639205713052,
		69.29565849622452,
		73.41619275117742,
		77.7817467218628,
		82.40689003866913,
		87.30705868728619,
		92.4986065248718,
		97.99885985952928,
		103.8261752752493,
		110.0,
		116.54094128853936,
		123.47082623522826,
		130.8127835819113,
		138.59131642844417,
		146.8323849048125,
		155.56349281065155,
		164.81377940661966,
		174.61411666397075,
		184.99721229688743,
		195.99771892143522,
		207.6523497054461,
		220.0,
		233.08188162853938,
		246.9416514655141,
		261.6255660991232,
		277.1826317288786,
		293.6647686145403,
		311.126984355155,
		329.6275574718021,
		349.2282319067383,
		369.9944230880625,
		391.99543624762373,
		415.3046977207872,
		440.0,
		466.16376136,
		493.8833009211433,
		523.2511300688476,
		554.3652612017378,
		587.3295348389113,
		622.2539661780138,
		659.2551122607299,
		698.4564609710702,
		739.9888431647004,
		783.9908693047543,
		830.6093920613646,
		880.0,
		932.3275189258428,
		987.766597822517,
		1046.5022558788976,
		1108.7305178914366,
		1174.6590648974839,
		1244.5079272914352,
		1318.510219155711,
		1396.9129162573277,
		1479.9776803065513,
		1567.9817322285219,
		1661.2187773623093,
		1760.0,
		1864.6550302633707,
		1975.5331876054945,
		2093.0045032402,
		2217.4610267587955,
		2349.3181202342903,
		2489.0158444536855,
		2637.0204275799247,
		2793.82582114503,
		2959.9553485674046,
		3135.963451695071,
		3322.4375412037793,
		3520.0,
		3729.3100453501124,
		3951.0663591319108,
		4186.008989445209,
	};
	/**
	 * Midpoint between the first two entries, about 28.32; pitchToNoteNumber clamps anything lower
	 * to note 21.
	 */
	public static final double under_0_note = note_pitchs[0] + (note_pitchs[0+1] - note_pitchs[0]) / 2;

	/**
	 * Midpoint between the last two entries, about 4068.54; anything higher is clamped to note
	 * 108.
	 */
	public static final double over_last_note = note_pitchs[note_pitchs.length -1] - (note_pitchs[note_pitchs.length -1] - note_pitchs[note_pitchs.length-1 -1]) / 2;
	
	/**
	 * Note number of table index 0; noteNumberToPitch and pitchToNoteNumber both shift by it.
	 */
	public static final int MIDI_OFFSET = 21;

	/**
	 * Result of mapping one frequency: the chosen note, the input pitch, and a signed level that
	 * tells where the pitch sat between two table entries.
	 */
	public static class PitchNoteData {
		private int note;

		private double pitch;

		/**
		 * Zero when the pitch equals a table entry or was clamped; in [0.5, 1) when the lower note
		 * was chosen; in (-0.5, 0) when the upper note was chosen.
		 */
		private double level;

		public PitchNoteData(int note , double pitch ,double level) {
			this.note = note;
			this.pitch = pitch;
			this.level = level;
		}

		public int getNote() {
			return note;
		}

		public void setNote(int note) {
			this.note = note;
		}

		public double getPitch() {
			return pitch;
		}

		public void setPitch(double pitch) {
			this.pitch = pitch;
		}

		
		public double getLevel() {
			return level;
		}

		public void setLevel(double level) {
			this.level = level;
		}
		
		
		public String toString() {
			return "PitchNoteData:note=" + note + ",pitch=" + pitch+",level="+level;
		}
		/**
		 * True only when both pitch and level are zero, which is how addAverageNote marks frames
		 * that carried no PitchNoteData.
		 */
		public boolean isNoVoice() {
			if (pitch == 0 && level == 0) {
				return true;
			}
			return false;
		}
	}
	
	
	
	public static PitchNoteData pitchToNoteNumber(double pitch) {
		return pitchToNoteNumber(pitch,null);
	}
	
	/**
	 * Finds the pair of adjacent table entries around the pitch and picks whichever is nearer,
	 * splitting at their midpoint. For example, 445 lies between 440 (note 69) and 466.16; the
	 * midpoint is 453.08, so the result is note 69 with level (466.16-445)/26.16 ≈ 0.81. The
	 * chosen note is then moved by filterdNote when a scale filter is given.
	 */
	public static PitchNoteData pitchToNoteNumber(double pitch, int[] scaleFilters) {
		if (pitch < under_0_note) {
			int note = MIDI_OFFSET;
			note = filterdNote(note,true,scaleFilters);
			return new PitchNoteData(note,pitch, 0);	
		}else if (pitch > over_last_note) {
			int note = note_pitchs.length - 1 + MIDI_OFFSET;
			note = filterdNote(note,true,scaleFilters);
			return new PitchNoteData(note,pitch,0);
		}
		// Only indices 0..86 are visited, because each step also reads entry i+1; the range checks
		// above guarantee a match inside this loop for in-range numbers.
		for (int i = 0; i < note_pitchs.length - 1; i++) {
			double base = noteNumberToPitch(i+MIDI_OFFSET);
			double base_plus = noteNumberToPitch(i + 1+MIDI_OFFSET);
			//小さい方向
			if (pitch < base) {
				int note = i + MIDI_OFFSET;
				note = filterdNote(note,false,scaleFilters);
				return new PitchNoteData(note, pitch, 0);
			}else if (pitch < base_plus) {
				double half = (base_plus - base) / 2;
				//上位？
				if (pitch > base + half) {
					int note = i + 1+ MIDI_OFFSET;
					note = filterdNote(note,false,scaleFilters);
					// Upper-note case. For 460 between 440 and 466.16, the level is
					// -(466.16-460)/26.16 ≈ -0.24.
					double level = -1 * (base_plus - pitch) / (half * 2);
					return  new PitchNoteData(note, pitch, level);				
				}else {
					int note = i + MIDI_OFFSET;
					note = filterdNote(note,true,scaleFilters);
					double level = 0;
					// An exact table hit gives level 0 instead of the formula's 1.
					if (pitch != base) {
						level = (base_plus - pitch) / (half * 2);
					}
					return  new PitchNoteData(note, pitch, level);
				}
			}
		}
		int note = note_pitchs.length - 1 + MIDI_OFFSET;
		note = filterdNote(note,false,scaleFilters);
		return new PitchNoteData(note,pitch,0);
	}

	/**
	 * Scale index 0..11 for notes ≥ 12, counting from C_NOTE = 12; for example 21 → 9 and 60 → 0.
	 * For notes below 12, Java's % gives a negative or zero result.
	 */
	public static int noteToScale(int note) {
		final int C_NOTE = MIDI_OFFSET - 9;
		return (note - C_NOTE) % 12;
	}

	/**
	 * Moves a note whose scale index is not in scaleFilters to the nearest note that is in it,
	 * searching only notes 21..108. When both directions are equally far, isUpper chooses. For
	 * example, with C major {0,2,4,5,7,9,11}, note 61 (index 1) becomes 62 with isUpper true and
	 * 60 with false. NO_NOTE (0) and a null filter pass through unchanged.
	 */
	public static int filterdNote(int note ,boolean isUpper,int[] scaleFilters) {
		if (note == 0) {
			return 0;
		}
		if (scaleFilters == null) {
			return note;
		}
		// This sorts the caller's array in place, including the scaleFilter field.
		Arrays.sort(scaleFilters);
		//フィルタに対応してるかどうか
		final int myScale = noteToScale(note);
		log.info("note="+note+",scale="+myScale);
		for (int i = 0; i < scaleFilters.length; i++) {
			if (scaleFilters[i] == myScale) {
				return note;
			}
		}
		//上下方向のフィルタにあたるスケールが見つかるまでの距離
		int nearDown = 256;
		// 256 is a "not found" sentinel that is larger than any distance in the table range.
		int nearUp = 256;
		// Only the first matching filter entry per note is needed, hence the break; the note
		// itself is skipped so distances stay positive.
		for (int i = 0; i < note_pitchs.length; i++) {
			final int tmpS = noteToScale(i+MIDI_OFFSET);
			for (int j = 0; j < scaleFilters.length; j++) {
				if (scaleFilters[j] == tmpS && (i + MIDI_OFFSET) != note) {
				if (i + MIDI_OFFSET < note) {
					nearDown = Math.min(nearDown, note - (i + MIDI_OFFSET));
				}else {
					nearUp = Math.min(nearUp, i + MIDI_OFFSET - note);
				}
				break;
				}
			}
		}
		// Equal distances are either a real tie or both still 256, meaning no filter value matched
		// any table note (for example, indices outside 0..11); in that case the note is kept.
		if (nearDown == nearUp) {
			if (nearDown == 256) {
				//見つからない
				return note;
			}
			if (isUpper) {
				return note + nearUp;
			}
			return note - nearDown;
		}
		if (nearUp > nearDown) {
			return note - nearDown;
		}
		return note + nearUp;
	}

	/**
	 * 100/1.28 = 78.125 measurement units per velocity step.
	 */
	static double per = 100.0 / 1.28;

	/**
	 * Frames that were loud but unpitched before any pitched note; they are held here until the
	 * next pitched frame or silence decides which note they get.
	 */
	private List<NoteData> noVoices;

	/**
	 * Note of the previous sounding frame, or NO_NOTE after a silent frame; being a field, it
	 * keeps its value between calls to espsesToNote.
	 */
	private int lastNote;
	
	/**
	 * Zero or negative values give 0. Otherwise the value is divided by 78.125, truncated and
	 * capped at 127; for example, 5000 → 64 and anything from about 9922 up → 127.
	 */
	public static int toVelocity(double value) {
		if (value <= 0) {
			return 0;
		}
		int v = (int) (value / per);
		return Math.min(v, 127);
	}

	/**
	 * One note event in ticks. pitchNoteDatas and velocityBent are filled only by addAverageNote,
	 * which records the frames merged into it.
	 */
	public static class NoteData {
		private int start;

		private int end;
		private int note;

		private int velocity;

		private List<PitchNoteData> pitchNoteDatas = new ArrayList<PitchNoteData>();
			
		private List<Integer> velocityBent = new ArrayList<Integer>();

		private String comment;

		private PitchNoteData pitchNoteData;
		public String toString() {
			return " comment=" + comment +" note=" + note + ",start="+start+",end="+end +",velocity="+velocity;
		}
		
		public NoteData() {
			
		}
		public NoteData(int start , int end,int note ,int velocity,PitchNoteData noteData) {
			this(start,end,note,velocity);
			this.pitchNoteData = noteData; 
		}
		
		public NoteData(int start , int end,int note ,int velocity) {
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
		public List<PitchNoteData> getPitchNoteDatas() {
			return pitchNoteDatas;
		}
		public List<Integer> getVelocityBent() {
			return velocityBent;
		}
		public String getComment() {
			return comment;
		}
		public void setComment(String comment) {
			this.comment = comment;
		}
		public PitchNoteData getPitchNoteData() {
			return pitchNoteData;
		}
		public void setPitchNoteData(PitchNoteData pitchNoteData) {
			this.pitchNoteData = pitchNoteData;
		}
		
	}
	//per tic
	protected int pertick = 128;

	/**
	 * Used only for the tempo meta message; cal_1000 does not depend on it and matches real time
	 * only at 240, where a whole note lasts one second.
	 */
	private int tempo = 240;
	
	//no value instead with default value
	protected int defaultNote = 48;

	/**
	 * Marks a note still to be filled in; filterdNote passes it through unchanged.
	 */
	public static final int NO_NOTE = 0;

	/**
	 * Writes each frame's note into one track of an SMF type 0 file, applying shiftNote at write
	 * time.
	 */
	public void makeMIDI(ESPS[] espses, File file)
			throws IOException {
		log.info("makeMIDI:" + espses.length + " espses,file=" + file.getAbsolutePath());		
		Sequence seq = null;
		try {
			seq = new Sequence(Sequence.PPQ, this.pertick);
		} catch (InvalidMidiDataException e1) {
			e1.printStackTrace();
		}
		Track track = initializeTrack(seq, tempo, instrument);
		NoteData[] notes = espsesToNote(espses,scaleFilter);
		for (int i = 0; i < notes.length; i++) {
			log.info("note:"+notes[i].getNote() + ",pitch="+espses[i].getPitch());
		}
		for (int i = 0; i < notes.length; i++) {
			addNote(track, notes[i],shiftNote);
		}
		if (track.size() == 0) {
			throw new IOException("empty midi");
		}
		//SMF type 0
		MidiSystem.write(seq, 0, file);
	}

	/**
	 * Frame spacing in ticks: 8 at pertick 128, about 15.6 ms by noteToMillisecond. Integer
	 * division truncates when pertick is not a multiple of 16.
	 */
	protected int getEspsesTick() {
		return this.pertick / 16;
	}

	/**
	 * Emits at most one note per frame, each lasting one frame. Pitched frames get their own note;
	 * loud unpitched frames extend lastNote or wait in noVoices; quiet frames end the run. When
	 * noPitchMode is not NOPITCH_VALUE, a final pass replaces remaining NO_NOTE entries.
	 */
	protected NoteData[] espsesToNote(ESPS[] espses,int[] currentScale) {
		List<NoteData> noteList = new ArrayList<NoteData>();
		int noNoteValue = NO_NOTE;
		// This value is given to pitched frames when parseNote is off, and to buffered unpitched
		// frames that end up flushed without a following pitched note.
		if (this.noPitchMode == NOPITCH_VALUE) {
			noNoteValue = defaultNote;
		}
		int tick = getEspsesTick();
		int current = 0;
		//offset for sing
		//一定オフセットを加える
		if (!ignoreOffset) {
			// Integer truncation: 512 * 0.0075 = 3.84 becomes 3 ticks.
			current = (int) ((this.pertick * 4) * 0.0075);
		}
		log.info("offset:" + current);
		for (int i = 0; i < espses.length; i++) {
			PitchNoteData pd = null;
			if (espses[i].getPitch() > 0) {
				log.info(pitchToNoteNumber(espses[i].getPitch(), currentScale)
						+ " "
						+ espses[i].getMeasurements());
				int note;
				//for pitch
				if (this.parseNote) {
					pd = pitchToNoteNumber(espses[i].getPitch(), currentScale);
					note = pd.getNote();
				}else {
					// With parseNote off and a mode other than VALUE, this is NO_NOTE, so later
					// loud unpitched frames are buffered rather than joined to it.
					note = noNoteValue;
				}
				int velocity;	
				if (this.parseVelocity) {
					velocity = toVelocity(espses[i].getMeasurements());
				}else {
					velocity = defaultVelocity;
				}
				//no pitchの前に追加される
				if (noVoices != null) {
					//元のリストの影響を受けないように配列にする
					NoteData[] datas = noVoices.toArray(new NoteData[noVoices.size()]);
					// Buffered frames take this pitched frame's note, so a sound with no pitch
					// just before a voiced frame joins it.
					for (int j = 0; j < datas.length; j++) {
						log.trace("start novoice");
						addNote(noteList,datas[j].getStart() ,datas[j].getEnd(),note,datas[j].getVelocity());
					}
					noVoices = null;
				}
				log.info("addNote:"+noteToMillisecond(current)+","+noteToMillisecond(current + tick)+","+note+","+velocity);

				addNote(noteList,current, current + tick,note,velocity,pd);
				// Sets up the next loud unpitched frames to reuse this note.
				lastNote = note;
			}else {
				//発声していないが音が入っている場合
				long startms = noteToMillisecond(current);
				long endms = noteToMillisecond(current + tick);
				log.trace("no pitch:" + startms+","+endms);
				// Strictly greater, so a measurement equal to volumeMin counts as silence.
				if (espses[i].getMeasurements() > volumeMin) {
					log.trace("*0:"+espses[i].getMeasurements());
					int velocity = defaultVelocity;
					if (this.parseVelocity) {
						velocity = toVelocity(espses[i].getMeasurements());
					}
					// With no preceding note there is nothing to extend yet, so the frame waits
					// for the next pitched or silent frame.
					if (lastNote == NO_NOTE) {
						if (noVoices == null) {
							noVoices = new ArrayList<NoteData>();
						}
						NoteData data = new NoteData(current, current + tick, noNoteValue, velocity);
						noVoices.add(data);
						
					}else {
						// Continues the previous note with this frame's velocity.
						log.trace("end novoice");
						addNote(noteList,current,current + tick,lastNote,velocity);

					}
				}else {
					log.trace("0:"+espses[i].getMeasurements());
					// Silence ends a buffered run without a pitched frame, so those frames get
					// noNoteValue.
					if (noVoices != null) {
						log.info("no voice sounds");
						NoteData[] datas = noVoices.toArray(new NoteData[noVoices.size()]);
						for (int j = 0; j < datas.length; j++) {
							log.trace("start novoice");
							log.info("addNoVoice:" + datas[j].getVelocity() + "," + noteToMillisecond(datas[j].getStart())+ "," + noteToMillisecond(datas[j].getEnd()));								
							addNote(noteList,datas[j].getStart() ,datas[j].getEnd(),noNoteValue,datas[j].getVelocity());
						}
						noVoices = null;
					}
					noVoices = null;
					lastNote = NO_NOTE;
				}
			}
			
			current += tick;
		}
		
		// Frames still buffered when the input ends get noNoteValue, so none are lost.
		if (noVoices != null) {
			log.info("no voice sounds");				
			NoteData[] datas = noVoices.toArray(new NoteData[noVoices.size()]);
			for (int j = 0; j < datas.length; j++) {
				log.trace("start novoice");
				log.info("addNoVoice:" + datas[j].getVelocity() + "," + noteToMillisecond(datas[j].getStart())+ "," + noteToMillisecond(datas[j].getEnd()));						
				addNote(noteList,datas[j].getStart() ,datas[j].getEnd(),noNoteValue,datas[j].getVelocity());
			}
			noVoices = null;
		}
		log.info(current + " tick, " + toSec(((double) current / (this.pertick * 4))) + " sec");
		NoteData[] noteDatas = noteList.toArray(new NoteData[noteList.size()]);
		// Post-pass for the modes that stored NO_NOTE. The average divides the sum by the count of
		// non-zero notes (at least 1), for example [60, 0, 64] gives 124/2 = 62. The major note is
		// the most frequent non-zero note, with ties going to the lowest, or defaultNote if there
		// is none.
		if (this.noPitchMode != NOPITCH_VALUE) {
			int tmp_avc = 0;
			int major = defaultNote;
			int[] tmpnotes = new int[128];//note<128
			long tmpTotal = 0;
			for (int i = 0; i < noteDatas.length; i++) {
				if (noteDatas[i].getNote() >= 0 && noteDatas[i].getNote() < 128) {
					tmpTotal += noteDatas[i].getNote();
					if (noteDatas[i].getNote() != NO_NOTE) {
						tmp_avc++;
					}				
					if (noteDatas[i].getNote() != NO_NOTE) {
						tmpnotes[noteDatas[i].getNote()]++;
					}
				}
			}
			if (tmp_avc == 0) {
				tmp_avc = 1;
			}
			int average = (int) (tmpTotal / tmp_avc); 
			average = filterdNote(average,true,currentScale);
			int tmpv = 0;
			for (int i = 0; i < tmpnotes.length; i++) {
				if (tmpnotes[i] > tmpv) {
					tmpv = tmpnotes[i];
					major = i;
				}
			}
			if (tmpv == 0) {
				major = defaultNote;
			}
			int tmp = major;
			major = filterdNote(major,true,currentScale);
			System.out.println("filter:"+tmp+","+major+" mode="+this.noPitchMode);
			
			// This local shadows the lastNote field; it starts as the fallback for gaps with no
			// neighbour.
			int lastNote = filterdNote(defaultNote,true,currentScale);
			if (this.noPitchAlternativeMode == NOPITCH_AVERAGE) {
				lastNote = average;
			}else if (this.noPitchAlternativeMode == NOPITCH_MAJOR) {
				lastNote = major;
			}
			//強制的に前に入れる				
			if (this.noPitchMode == NOPITCH_AFTER) {
				// Walking backwards fills each NO_NOTE with the next later note; gaps at the end
				// get the fallback.
				for (int i = noteDatas.length - 1; i >= 0; i--) {
					if (noteDatas[i].getNote() == NO_NOTE) {
						noteDatas[i].setNote(lastNote);
					}else {
						lastNote = noteDatas[i].getNote();
					}
				}
				return noteDatas;
			}
			for (int i = 0; i < noteDatas.length; i++) {
				//基音（平均）
				if (this.noPitchMode == NOPITCH_AVERAGE) {
					if (noteDatas[i].getNote() == NO_NOTE) {
						noteDatas[i].setNote(average);
					}
				}else if (this.noPitchMode == NOPITCH_MAJOR) {
					//最頻出
					if (noteDatas[i].getNote() == NO_NOTE) {
						noteDatas[i].setNote(major);
					}
				}else if (this.noPitchMode == NOPITCH_BEFORE) {
					//前のに入れる
					if (noteDatas[i].getNote() == NO_NOTE) {
						// Forward fill from the previous note; gaps at the start get the fallback.
						noteDatas[i].setNote(lastNote);
					}else {
						lastNote = noteDatas[i].getNote();
					}
				}
			}
			return noteDatas;
		}
		return noteDatas;
	}
	/**
	 * Adds a new track beginning with a set-tempo meta event (type 0x51, microseconds per quarter
	 * note) and a program change to the instrument, both at tick 0.
	 */
	public static Track initializeTrack(Sequence seq, int tempo, int instrument) {
		Track track = null;
		try {
			track = seq.createTrack();
	MetaMessage tempoMessage = new MetaMessage();
	// For tempo 240, l = 250000, which splits into the three big-endian bytes 3, 208, 144.
	int l = 60000000 / tempo;
	tempoMessage.setMessage(0x51,new byte[]{(byte)(l/65536),(byte)(l%65536/256),(byte)(l % 256)}, 3);
	track.add(new MidiEvent(tempoMessage,0));
	ShortMessage message = new ShortMessage();
			// The three-argument setMessage puts the program change on channel 0.
			message.setMessage(ShortMessage.PROGRAM_CHANGE,instrument,0);
			track.add(new MidiEvent(message,0));
		} catch (InvalidMidiDataException e1) {
			e1.printStackTrace();
		}
		return track;
	}

	/**
	 * Assigns each note to the first subtitle whose time range it overlaps, so a note is counted
	 * once even where subtitles overlap. Each subtitle then yields at most one note, in subtitle
	 * order: the merged average of its notes, or a forced note when forceInsert is on.
	 */
	protected List<NoteData> toNoteDataList(ESPS[] espses,
			StandardSubObject[] subtitles,int[] currentScaleFilter) {
		NoteData[] notes = espsesToNote(espses,currentScaleFilter);
		List[] subNotes = new ArrayList[subtitles.length];
		if (subtitles.length > 0) {
			for (int i = 0; i < notes.length; i++) {
				for (int j = 0; j < subtitles.length; j++) {
					if (inTime(notes[i],subtitles[j])) {
						log.trace("intime:"+noteToMillisecond(notes[i].getStart()) + "-"+noteToMillisecond(notes[i].getEnd()));
														if (subNotes[j] == null) {
								subNotes[j] = new ArrayList<NoteData>();
							}
							subNotes[j].add(notes[i]);
							break;
					}
				}
			}
		}
		List<NoteData> noteDataList = new ArrayList<NoteData>();
		//add empty note
		for (int i = 0; i < subNotes.length; i++) {
			if (subNotes[i]!= null) {
			addAverageNote(noteDataList,subNotes[i],subtitles[i],currentScaleFilter);
			}else if (forceInsert){
				//no note sounds
				//一つの字あたり一音符、これを渡す
				int minTick = this.pertick / 16;
				int startTick = timeToTick(subtitles[i].getStartTime());
				int endTick = timeToTick(subtitles[i].getEndTime());
				//start
				int stick = startTick + ((endTick - startTick) - minTick)/2;
				log.info("add empty note:s="+stick);
				NoteData data = new NoteData(stick, stick + minTick, filterdNote(defaultNote,true,currentScaleFilter), defaultVelocity);
				data.setComment(subtitles[i].getText());
				noteDataList.add(data);
			}
		}
		for (int i = 0; i < noteDataList.size(); i++) {
			
		}
		return noteDataList;
	}

	/**
	 * Writes an SMF type 1 file, with either one track or one track per chorus entry; an empty
	 * note list throws instead of writing a file.
	 */
	public void makeMIDI(ESPS[] espses, StandardSubObject[] subtitles, File midiFile) throws IOException {
		log.info("makeMIDI:" + espses.length + " espses,file=" + midiFile.getAbsolutePath());
		List<NoteData> noteDataList = toNoteDataList(espses, subtitles,scaleFilter);
		if (noteDataList.size() > 0) {
			Sequence seq = null;
			try {
				seq = new Sequence(Sequence.PPQ, pertick);
			} catch (InvalidMidiDataException e1) {
				e1.printStackTrace();
			}
			if (chorusLine == null) {
			
			Track track = initializeTrack(seq, tempo, instrument);
				for (int i = 0; i < noteDataList.size(); i++) {
					addNote(track, noteDataList.get(i),shiftNote);
				}
			}else {
				int[] choruses = parseChorus(chorusLine);
				addChoruses(seq, choruses,noteDataList,tempo,instrument,shiftNote);
			}
			//SMF type 1
			MidiSystem.write(seq, 1, midiFile);
		}else {
			throw new IOException("empty midi");
		}
	}

	/**
	 * Each chorus entry gets its own initialized track, and track j receives the j-th note
	 * returned by Chorus.getChorusNote for every NoteData.
	 */
	public static void addChoruses(Sequence seq, int[] choruses,
			List<NoteData> noteDataList,int tempo,int instrument,int shiftNote) {
		Track[] tracks = new Track[choruses.length];
		for (int i = 0; i < choruses.length; i++) {
			tracks[i] = initializeTrack(seq, tempo, instrument);
		}
		for (int i = 0; i < noteDataList.size(); i++) {
			NoteData noteData = noteDataList.get(i);
			int[] notes = Chorus.getChorusNote(noteData.getNote(), choruses);
			for (int j = 0; j < notes.length; j++) {
				// tracks[j] requires the returned array to be no longer than choruses.
				addNote(tracks[j],noteData.getStart(),noteData.getEnd(), notes[j],noteData.getVelocity(),shiftNote);
			}
		}
	}

	/**
	 * Rounds half-up to two decimals, for example 3.14159 → 3.14.
	 */
	public double toSec(double v) {
		//round
		return new BigDecimal(v).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Merges one subtitle's notes into one NoteData spanning the earliest start to the latest end,
	 * with integer mean note and velocity. Per-frame PitchNoteData (or a no-voice placeholder) and
	 * velocities are kept in order. The list is never empty here, because toNoteDataList creates
	 * it only when adding a note.
	 */
	protected void addAverageNote(List<NoteData> container, List<NoteData> list, StandardSubObject subtitle,int[] currentScale) {
		NoteData[] notes = list.toArray(new NoteData[list.size()]);
		int start = 0;
		int end = 0;
		long totalNote = 0;
		long totalVelocity = 0;
		long zeroNote = 0;
		long zeroVelocity = 0;
		String debugLine = "";
		//pitch list
		NoteData data = new NoteData();
		for (int i = 0; i < notes.length; i++) {
			if (i == 0) {
				start = notes[i].start;
				end = notes[i].end;
			}else {
				start = Math.min(notes[i].getStart(),start);
				end = Math.max(notes[i].getEnd(),end);
			}
			debugLine = debugLine + "("+i + ")"+notes[i].getNote() +","+notes[i].getVelocity();
			// NO_NOTE entries are included in the sum and count, so they pull the mean down; for
			// example, 60, 62, 0 gives 122/3 = 40.
			totalNote += notes[i].getNote();
			totalVelocity += notes[i].getVelocity();
			if (notes[i].getNote() == NO_NOTE) {
				zeroNote++;
			}
			if (notes[i].getVelocity() == 0) {
				zeroVelocity++;
			}
			// Frames without PitchNoteData get a placeholder with pitch 0 and level 0, which
			// isNoVoice reports as true.
			if (notes[i].getPitchNoteData() != null) {
				data.getPitchNoteDatas().add(notes[i].getPitchNoteData());
			}else {
				//no pitch
				data.getPitchNoteDatas().add(new PitchNoteData(notes[i].getNote(),0,0));
			}
			data.getVelocityBent().add(notes[i].getVelocity());
		}
		int note = (int) (totalNote / notes.length);
		int velocity = (int) (totalVelocity / notes.length);
		// The mean can land on a scale index the filter disallows, so it is filtered again,
		// rounding upward on ties.
		int filterd = filterdNote(note,true,currentScale);
		log.info(subtitle.getText()+",note size=" + notes.length + " totalNote=" + totalNote + " totalVelocity=" + totalVelocity + " zeroNote=" + zeroNote + " zeroVelocity=" + zeroVelocity 
				+ " before filter=" + note + "after filter=" + filterd + " scaleFilter=" + currentScale);
		log.info("note values(note,pitch)" + debugLine);
		data.setComment(subtitle.getText());
		data.setStart(start);
		data.setEnd(end);
		data.setNote(filterd);
		data.setVelocity(velocity);
		log.info(data);
		container.add(data);
	}
	
	/**
	 * Derived from pertick at construction and recomputed by setPertick. With
	 * the default 128, a whole note is 512 ticks and one tick is about 1.953 ms.
	 */
	private double cal_1000 = 1000d / (this.pertick * 4); 
	public static final int JAVA_NOTE_OFFSET = 12;

	/**
	 * Both ends are truncated to whole milliseconds before the intersection test.
	 */
	public boolean inTime(NoteData note, StandardSubObject sub) {
		long start = (long) (note.getStart()  * cal_1000);
		long end = (long) (note.getEnd()  * cal_1000);
		return sub.intersect(start, end);
	}

	/**
	 * Inverse of noteToMillisecond, truncated; for example, 1500 ms → 768 ticks at pertick 128.
	 */
	public int timeToTick(long time) {
		int tick = (int) (time / cal_1000);
		return tick;
	}
	/**
	 * Filters with the scaleFilter field, not with any scale passed to the calling method.
	 */
	public void addNote(List<NoteData> list,int start,int end, int note,int velocity,PitchNoteData pitchNoteData) {
		note = filterdNote(note,true,scaleFilter);
		list.add(new NoteData(start, end, note, velocity,pitchNoteData));
	}

	public void addNote(List<NoteData> list,int start,int end, int note,int velocity) {
		note = filterdNote(note,true,scaleFilter);
		list.add(new NoteData(start, end, note, velocity));
	}

	public long noteToMillisecond(int value) {
		return (long) (cal_1000 * value);
	}

	public void addNote(Track track, NoteData note,int currentShiftNote) {
		addNote(track,note.getStart(),note.getEnd(),note.getNote(),note.getVelocity(),currentShiftNote);
	}
	/**
	 * Same behaviour as addNote(Track, NoteData, int).
	 */
	public void addNoteData(Track track, NoteData note,int currentShiftNote) {
		addNote(track,note.getStart(),note.getEnd(),note.getNote(),note.getVelocity(),currentShiftNote);
	}
	/**
	 * Writes a note-on at start and a note-off at end, with key note + 12 + shiftNote; for
	 * example, internal note 48 with no shift becomes key 60.
	 */
	public static void addNote(Track track, int start,int end, int note,int velocity,int shiftNote) {
		ShortMessage noteOn1 = new ShortMessage();
		log.info("addnote:"+note + ","+(note + JAVA_NOTE_OFFSET + shiftNote));
		try {
			// A key or velocity outside 0..127 makes setMessage throw before any event is added,
			// so that note is dropped with only a stack trace.
			noteOn1.setMessage(ShortMessage.NOTE_ON, note + JAVA_NOTE_OFFSET + shiftNote, velocity);

			track.add(new MidiEvent(noteOn1,start));
			ShortMessage noteOn2 = new ShortMessage();
			noteOn2.setMessage(ShortMessage.NOTE_OFF,note + JAVA_NOTE_OFFSET + shiftNote,0);

			track.add(new MidiEvent(noteOn2,end));
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads signed integers joined by '+' or '-', where each sign applies to the digits that
	 * follow; for example, "4+7-3" → [4, 7, -3], and an empty line gives an empty array. Too many
	 * digits for an int make parseInt throw NumberFormatException.
	 */
	public static int[] parseChorus(String line) {
		List<Integer> list = new ArrayList<Integer>();
		String numLine = "";
		int option = 1;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == '+') {
				if (numLine.length() > 0) {
					list.add(new Integer(Integer.parseInt(numLine))*option);
					numLine = "";
				}
				option = 1;
			}else if (line.charAt(i) == '-'){
				if (numLine.length() > 0) {
					list.add(new Integer(Integer.parseInt(numLine))*option);
					numLine = "";
				}
				option = -1;
			}else if (Character.isDigit(line.charAt(i))) {
				numLine += line.charAt(i);
			}else {
				log.warn("contain wrong char:"+line);
				// Stops at the first other character; digits read before it are still kept by the
				// step after the loop, so "4+7x9" gives [4, 7].
				break;
			}
		}
		if (numLine.length() > 0) {
			list.add(new Integer(Integer.parseInt(numLine) * option));
			numLine = "";
		}
		return ArrayUtils.toPrimitive(list.toArray(new Integer[list.size()]));

	}

	/**
	 * Wraps each value as a frame with only its pitch set; every element must be non-null, or
	 * doubleValue throws.
	 */
	public void makeMIDI(Double[] pitchs, File file) throws IOException {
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
	 * Table lookup; note numbers outside 21..108 return 0.
	 */
	public static double noteNumberToPitch(int note) {
		note -= MIDI_OFFSET;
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

	public int getPertick() {
		return pertick;
	}

	/**
	 * cal_1000 is cached, so it is recomputed here; otherwise tick and millisecond conversions
	 * would keep using the old resolution.
	 */
	public void setPertick(int pertick) {
		this.pertick = pertick;
		this.cal_1000 = 1000d / (this.pertick * 4);
	}

	public int getNoPitchMode() {
		return noPitchMode;
	}

	/**
	 * A value outside the NOPITCH constants still triggers the post-pass, but no fill branch
	 * matches, so NO_NOTE notes stay 0.
	 */
	public void setNoPitchMode(int noPitchMode) {
		this.noPitchMode = noPitchMode;
	}

	public int getNoPitchAlternativeMode() {
		return noPitchAlternativeMode;
	}

	public void setNoPitchAlternativeMode(int noPitchAlternativeMode) {
		this.noPitchAlternativeMode = noPitchAlternativeMode;
	}

}
