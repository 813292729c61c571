/*
 * Turns per-frame pitch and volume readings (ESPS) into MIDI notes and writes them as standard
 * MIDI files with javax.sound.midi. espsesToNote walks the frames at a fixed tick spacing. It maps
 * each frequency to a note number through the note_pitchs table and an optional scale filter, then
 * fills unpitched gaps according to noPitchMode. The plain makeMIDI writes those frame notes to
 * one track. The subtitle variant merges the notes inside each subtitle into one averaged note and
 * can spread it over chorus tracks. noVoices and lastNote are instance fields that espsesToNote
 * updates while it runs, and setPertick keeps cal_1000 in step with pertick.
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

public class PitchToMIDI {

  public static Log log = LogFactory.getLog(PitchToMIDI.class);

  /**
   * Program number sent by initializeTrack as a program change on channel 0.
   */
  private int instrument = 1;

  /**
   * Semitones added to every key when a note is written to a track; it is applied after scale
   * filtering, so a shifted key need not lie in the filter's scale.
   */
  protected int shiftNote = 0;

  /**
   * Pitch-class names indexed by the result of noteToScale, so index 0 is C and index 9 is A.
   */
  public static String[] names = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

  protected int defaultVelocity = 64;

  private boolean pitchNoVoice = true;

  /**
   * Measurement threshold. With ignoreMinVolumePitch, pitched frames below it are treated as
   * unpitched. Unpitched frames above it count as sound, and those at or below it count as silence
   * that flushes noVoices.
   */
  private int volumeMin = 500;

  /**
   * When false, espsesToNote starts the first frame at tick (int)(pertick*4*0.0075); at pertick
   * 128 that is 3.84, truncated to 3.
   */
  private boolean ignoreOffset = false;

  protected boolean forceInsert = true;

  /**
   * Pitch classes 0..11 in noteToScale numbering (C = 0) that notes are snapped to; null disables
   * snapping. filterdNote sorts this array in place.
   */
  protected int[] scaleFilter = null;
  /**
   * Interval list parsed by parseChorus, such as "4+7"; when non-null, the subtitle makeMIDI
   * writes one track per entry.
   */
  private String chorusLine = null;
  /**
   * When false, every voiced frame gets defaultVelocity instead of a velocity scaled from its
   * measurement.
   */
  private boolean parseVelocity = false;
  /**
   * When false, every voiced frame gets defaultNote, and the detected pitch is kept only in the
   * frame's PitchNoteData.
   */
  private boolean parseNote = false;
  private boolean ignoreMinVolumePitch = true;
  /**
   * Chooses how espsesToNote fills NO_NOTE frames. NOPITCH_VALUE writes defaultNote directly; the
   * other modes leave 0 and replace it in a second pass.
   */
  private int noPitchMode = NOPITCH_VALUE;
  public final static int NOPITCH_MAJOR = 0;
  public final static int NOPITCH_AVERAGE = 1;
  public final static int NOPITCH_VALUE = 2;
  public final static int NOPITCH_AFTER = 3;
  public final static int NOPITCH_BEFORE = 4;
  public final static int NOPITCH_CLOSE = 5;
  /**
   * Starting value for the BEFORE and AFTER fills. The int default is 0, which equals
   * NOPITCH_MAJOR, so unless it is set, gaps at the edges take the most frequent note.
   */
  private int noPitchAlternativeMode;

  private boolean ignoreSmallTu = true;

  /**
   * 88 frequencies in Hz, one per semitone, from 27.5 (index 0) to about 4186 (index 87); index i
   * stands for note i + MIDI_OFFSET.
   */
  public static double note_pitchs[] = new double[] { 27.5d, 29.135235559269688d, 30.867706810042687d, 32.7031961616527d, 34.6478293891135d, 36.708096524974316d,
      38.890873519199936d, 41.20344518701423d, 43.65352952129351d, 46.24930345064996d, 48.999430129170484d, 51.913087848887784d, 55.0d, 58.27047088140453d,
      61.73541336884975d, 65.40639205713052d, 69.29565849622452d, 73.41619275117742d, 77.7817467218628d, 82.40689003866913d, 87.30705868728619d, 92.4986065248718d,
      97.99885985952928d, 103.8261752752493d, 110.0d, 116.54094128853936d, 123.47082623522826d, 130.8127835819113d, 138.59131642844417d, 146.8323849048125d,
      155.56349281065155d, 164.81377940661966d, 174.61411666397075d, 184.99721229688743d, 195.99771892143522d, 207.6523497054461d, 220.0d, 233.08188162853938d,
      246.9416514655141d, 261.6255660991232d, 277.1826317288786d, 293.6647686145403d, 311.126984355155d, 329.6275574718021d, 349.2282319067383d, 369.9944230880625d,
      391.99543624762373d, 415.3046977207872d, 440.0d, 466.16376136d, 493.8833009211433d, 523.2511300688476d, 554.3652612017378d, 587.3295348389113d, 622.2539661780138d,
      659.2551122607299d, 698.4564609710702d, 739.9888431647004d, 783.9908693047543d, 830.6093920613646d, 880.0d, 932.3275189258428d, 987.766597822517d,
      1046.5022558788976d, 1108.7305178914366d, 1174.6590648974839d, 1244.5079272914352d, 1318.510219155711d, 1396.9129162573277d, 1479.9776803065513d, 1567.9817322285219d,
      1661.2187773623093d, 1760.0d, 1864.6550302633707d, 1975.5331876054945d, 2093.0045032402d, 2217.4610267587955d, 2349.3181202342903d, 2489.0158444536855d,
      2637.0204275799247d, 2793.82582114503d, 2959.9553485674046d, 3135.963451695071d, 3322.4375412037793d, 3520.0d, 3729.3100453501124d, 3951.0663591319108d, 4186.008989445209d };

  /**
   * Maps without scale filtering.
   */
  public static PitchNoteData pitchToNoteNumber(double pitch) {
    return pitchToNoteNumber(pitch, null);
  }

  /**
   * Midpoint between the first two table entries, about 28.32 Hz; anything below it maps to the
   * lowest note.
   */
  public static final double under_0_note = note_pitchs[0] + (note_pitchs[1] - note_pitchs[0]) / 2d;

  /**
   * Midpoint between the last two table entries, about 4068.5 Hz; anything above it maps to the
   * highest note.
   */
  public static final double over_last_note = note_pitchs[note_pitchs.length - 1] - (note_pitchs[note_pitchs.length - 1] - note_pitchs[note_pitchs.length - 1 - 1]) / 2d;

  /**
   * Table index 0 is note 21, so index 48 (440 Hz) is note 69 and index 87 is note 108.
   */
  public static final int MIDI_OFFSET = 21;

  /**
   * A detected frequency together with the note chosen for it. level is a fraction of the semitone
   * gap set by pitchToNoteNumber: positive when the lower note is chosen, negative when the upper
   * one is, and 0 at the table's edges.
   */
  public static class PitchNoteData {
    private int note;
    private double pitch;
    private double level;

    public PitchNoteData(int note, double pitch, double level) {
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
      return "PitchNoteData:note=" + note + ",pitch=" + pitch + ",level=" + level;
    }

    /**
     * Frames made by addAverageNote for notes without pitch data carry pitch 0 and level 0, so
     * this returns true for them.
     */
    public boolean isNoVoice() {
      if (pitch == 0d && level == 0d)
        return true;
      return false;
    }
  }

  /**
   * Linear scan for the table pair that brackets the pitch, then a choice of the nearer side.
   * Example: 450 Hz lies between 440 (index 48) and 466.16. The half gap is 13.08, and 450 is not
   * above 453.08, so the result is note 69 with level (466.16-450)/26.16 ≈ 0.62. 460 Hz gives note
   * 70 with level -(466.16-460)/26.16 ≈ -0.24. The isUpper flag passed to filterdNote breaks ties
   * toward the side the pitch sits on.
   */
  public static PitchNoteData pitchToNoteNumber(double pitch, int[] scaleFilters) {
    if (pitch < under_0_note) {
      int note = filterdNote(MIDI_OFFSET, true, scaleFilters);
      return new PitchNoteData(note, pitch, 0d);
    } else if (pitch > over_last_note) {
      int note = filterdNote(note_pitchs.length - 1 + MIDI_OFFSET, true, scaleFilters);
      return new PitchNoteData(note, pitch, 0d);
    } else {
      for (int i = 0; i < note_pitchs.length - 1; i++) {
        double base = noteNumberToPitch(i + MIDI_OFFSET);
        double base_plus = noteNumberToPitch((i + 1) + MIDI_OFFSET);
        if (pitch < base) {
          int note = filterdNote(i + MIDI_OFFSET, false, scaleFilters);
          return new PitchNoteData(note, pitch, 0d);
        } else if (pitch < base_plus) {
          double half = (base_plus - base) / 2d;
          // Above the midpoint, the upper note wins; level is negative, between -0.5 and 0.
          if (pitch > base + half) {
            int note = filterdNote(i + 1 + MIDI_OFFSET, false, scaleFilters);
            double level = (-1d * (base_plus - pitch)) / (half * 2d);
            return new PitchNoteData(note, pitch, level);
          } else {
            int note = filterdNote(i + MIDI_OFFSET, true, scaleFilters);
            double level = 0d;
            // An exact table hit gives level 0; otherwise level falls from near 1 just above base
            // to 0.5 at the midpoint.
            if (pitch != base) {
              level = (base_plus - pitch) / (half * 2d);
            }
            return new PitchNoteData(note, pitch, level);
          }
        }
      }
      // Reached only when none of the comparisons above held, as happens for NaN.
      int note = filterdNote(note_pitchs.length - 1 + MIDI_OFFSET, false, scaleFilters);
      return new PitchNoteData(note, pitch, 0d);
    }
  }

  /**
   * Pitch class with C = 0: note 60 gives (60-12)%12 = 0, and note 69 gives 9 (A).
   */
  public static int noteToScale(int note) {
    return (note - MIDI_OFFSET + 9) % 12;
  }

  /**
   * Snaps a note to the nearest note in the table range (21..108) whose pitch class is in
   * scaleFilters. Note 0 (NO_NOTE) and a null filter pass through unchanged. Example with C major
   * {0,2,4,5,7,9,11}: note 61 (class 1) has 60 one below and 62 one above. That is a tie, so
   * isUpper true gives 62 and false gives 60.
   */
  public static int filterdNote(int note, boolean isUpper, int[] scaleFilters) {
    if (note == 0)
      return 0;
    if (scaleFilters == null)
      return note;
    // This reorders the caller's array, which may be the scaleFilter field itself.
    Arrays.sort(scaleFilters);
    int myScale = noteToScale(note);
    log.trace("note=" + note + ",scale=" + myScale);
    for (int i = 0; i < scaleFilters.length; i++) {
      if (scaleFilters[i] == myScale) {
        return note;
      }
    }
    // 256 marks "no candidate on this side"; it exceeds any distance between table notes.
    int nearDown = 256;
    int nearUp = 256;
    for (int i = 0; i < note_pitchs.length; i++) {
      int tmpS = noteToScale(i + MIDI_OFFSET);
      for (int j = 0; j < scaleFilters.length; j++) {
        if (scaleFilters[j] == tmpS && i + MIDI_OFFSET != note) {
          if (i + MIDI_OFFSET < note) {
            nearDown = Math.min(nearDown, note - (i + MIDI_OFFSET));
          } else {
            nearUp = Math.min(nearUp, (i + MIDI_OFFSET) - note);
          }
          break;
        }
      }
    }
    if (nearDown == nearUp) {
      // No table note matched the filter on either side, for example with an empty filter, so the
      // note is kept.
      if (nearDown == 256)
        return note;
      if (isUpper) {
        return note + nearUp;
      } else {
        return note - nearDown;
      }
    } else if (nearUp > nearDown) {
      return note - nearDown;
    } else {
      return note + nearUp;
    }
  }

  /**
   * 78.125 * 128 = 10000, so a measurement of 10000 or more reaches the velocity cap.
   */
  static double per = 78.125;

  /**
   * Scales a measurement to a MIDI velocity: 5000 / 78.125 = 64, anything from 9921.875 up is
   * capped at 127, and zero or negative gives 0.
   */
  public static int toVelocity(double value) {
    if (value <= 0) {
      return 0;
    }
    int v = (int) (value / per);
    return Math.min(v, 127);
  }

  /**
   * Loud but unpitched frames waiting for a decision. The next voiced frame gives them its note; a
   * quiet frame or the end of the input gives them noNoteValue.
   */
  private List<NoteData> noVoices;

  /**
   * Note of the most recent voiced frame, or 0 after a quiet frame. It persists between
   * espsesToNote calls.
   */
  private int lastNote;

  /**
   * One note span in ticks. pitchNoteDatas and velocityBent are filled only by addAverageNote,
   * with one entry per merged frame note.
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
      StringBuilder buf = new StringBuilder(" comment=");
      buf.append(comment).append(" note=").append(note).append(",start=").append(start).append(",end=").append(end).append(",velocity=").append(velocity);
      return buf.toString();
    }

    public NoteData() {

    }

    public NoteData(int start, int end, int note, int velocity, PitchNoteData noteData) {
      this(start, end, note, velocity);
      this.pitchNoteData = noteData;
    }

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

  /**
   * PPQ resolution of written sequences and the base of all tick arithmetic.
   */
  protected int pertick = 128;

  /**
   * Beats per minute for the tempo meta event; at 240 a quarter note is 0.25 s, so pertick*4 ticks
   * make one second, matching cal_1000.
   */
  private int tempo = 240;
  /**
   * Note used when parseNote is off, for NOPITCH_VALUE gaps, and for forced subtitle notes.
   */
  protected int defaultNote = 48;

  /**
   * Marks a frame with no pitch; filterdNote passes 0 through unchanged, so the marker survives
   * until the gap fill.
   */
  public final static int NO_NOTE = 0;

  /**
   * Writes one note per frame note to a single track and saves it as a type 0 MIDI file.
   */
  public void makeMIDI(ESPS[] espses, File file) throws IOException {
    log.info("makeMIDI:" + espses.length + " espses,file=" + file.getAbsolutePath());
    Sequence seq = null;
    try {
      seq = new Sequence(Sequence.PPQ, pertick);
    } catch (InvalidMidiDataException e) {
      e.printStackTrace();
    }

    Track track = initializeTrack(seq, tempo, instrument);
    NoteData[] notes = espsesToNote(espses, scaleFilter);

    for (int i = 0; i < notes.length; i++) {
      log.trace("note:" + notes[i].getNote() + ",pitch=" + espses[i].getPitch());
    }

    for (int i = 0; i < notes.length; i++) {
      addNote(track, notes[i], shiftNote);
    }
    if (track.size() == 0) {
      throw new IOException("empty midi");
    }
    MidiSystem.write(seq, 0, file);
  }

  /**
   * Ticks per analysis frame: 128/16 = 8 ticks, which cal_1000 turns into 15.625 ms.
   */
  protected int getEspsesTick() {
    return pertick / 16;
  }

  /**
   * True only when volume filtering is on and the measurement is under volumeMin.
   */
  private boolean isShouldIgnoreESPS(int index, ESPS esps) {
    boolean ret = false;
    if (ignoreMinVolumePitch) {
      if (esps.getMeasurements() < getVolumeMin()) {
        log.trace("should remove:" + index);
        return true;
      }
    }
    return ret;
  }

  /**
   * Converts frames to consecutive tick-aligned NoteData, one span of getEspsesTick ticks per
   * frame. Voiced frames get a note, loud unpitched frames extend or queue, and quiet frames add
   * nothing and clear state. A second pass then replaces NO_NOTE entries unless noPitchMode is
   * NOPITCH_VALUE.
   */
  protected NoteData[] espsesToNote(ESPS[] espses, int[] currentScale) {
    List<NoteData> noteList = new ArrayList<NoteData>();
    // In NOPITCH_VALUE mode gaps get defaultNote at once; in the other modes they get 0 so the
    // pass below can find them.
    int noNoteValue = NO_NOTE;
    if (noPitchMode == NOPITCH_VALUE)
      noNoteValue = defaultNote;
    int tick = getEspsesTick();
    int lastIndex = 0;
    int current = 0;
    // A loud unpitched frame reuses the last voiced note if it comes within 30 frames after
    // lastIndex.
    int keepLastNote = 30;
    if (!ignoreOffset) {
      current = (int) (pertick * 4 * 0.0075);
    }
    log.trace("offset:" + current);
    for (int i = 0; i < espses.length; i++) {
      PitchNoteData pd = null;
      // Voiced means pitch above 0 and not dropped by the volume check.
      if (((espses[i].getPitch() > 0) & !isShouldIgnoreESPS(i, espses[i]))) {
        log.trace(pitchToNoteNumber(espses[i].getPitch(), currentScale) + " " + espses[i].getMeasurements());
        int note;
        // pd is computed in both branches so the detected pitch is kept even when the note is
        // fixed.
        if (parseNote) {
          pd = pitchToNoteNumber(espses[i].getPitch(), currentScale);
          note = pd.getNote();
        } else {
          pd = pitchToNoteNumber(espses[i].getPitch(), currentScale);
          note = defaultNote;
        }

        int velocity;
        if (parseVelocity) {
          velocity = toVelocity(espses[i].getMeasurements());
        } else {
          velocity = defaultVelocity;
        }
        // Queued loud unpitched frames that precede this voiced frame take its note.
        if (noVoices != null) {
          NoteData[] datas = noVoices.toArray(new NoteData[noVoices.size()]);
          for (int j = 0; j < datas.length; j++) {
            log.trace("no voice add:note=" + note);
            addNote(noteList, datas[j].getStart(), datas[j].getEnd(), note, datas[j].getVelocity());
          }
          noVoices = null;
        }

        log.trace("addNote:" + noteToMillisecond(current) + "," + noteToMillisecond(current + tick) + "," + note + "," + velocity);
        // The list form of addNote filters with the scaleFilter field, not currentScale.
        addNote(noteList, current, (current + tick), note, velocity, pd);
        lastNote = note;
        lastIndex = i;
      } else {
        long startms = noteToMillisecond(current);
        long endms = noteToMillisecond(current + tick);
        log.trace("no pitch:" + startms + "," + endms);
        if (espses[i].getMeasurements() > volumeMin) {
          log.trace("*0:" + espses[i].getMeasurements());
          int velocity = defaultVelocity;
          if (parseVelocity) {
            velocity = toVelocity(espses[i].getMeasurements());
          }
          // lastIndex also moves on quiet frames. It starts at 0 while lastNote may remain from a
          // previous call, so the first 31 frames can reuse that note.
          if (lastNote != 0 && lastIndex + keepLastNote >= i) {

            log.trace("end novoice");
            if (lastNote == 43) {
              log.info("add last note:note=" + lastNote + ",index=" + i + " lastIndex=" + lastIndex);
            }
            addNote(noteList, current, current + tick, lastNote, velocity);
          } else {
            // Too far from a voiced note: defer until the next voiced or quiet frame decides the
            // note.
            if (noVoices == null) {
              noVoices = new ArrayList<NoteData>();
            }
            NoteData data = new NoteData(current, current + tick, noNoteValue, velocity);
            noVoices.add(data);
          }
        } else {
          // Quiet frame: pending frames get noNoteValue, and the next loud unpitched frame cannot
          // reuse the previous note.
          log.trace("0:" + espses[i].getMeasurements());
          if (noVoices != null) {
            log.info("no voice sounds");
            NoteData[] datas = noVoices.toArray(new NoteData[noVoices.size()]);
            for (int j = 0; j < datas.length; j++) {
              log.trace("start novoice");
              log.info("addNoVoice:" + datas[j].getVelocity() + "," + noteToMillisecond(datas[j].getStart()) + "," + noteToMillisecond(datas[j].getEnd()));
              addNote(noteList, datas[j].getStart(), datas[j].getEnd(), noNoteValue, datas[j].getVelocity());
            }
            noVoices = null;
          }
          noVoices = null;
          lastNote = 0;
          lastIndex = i;
        }
      }
      // Every frame advances time, even when nothing was added, so later notes keep their real
      // position.
      current += tick;
    }
    // Frames still pending at the end get noNoteValue.
    if (noVoices != null) {
      log.info("no voice sounds");
      NoteData[] datas = noVoices.toArray(new NoteData[noVoices.size()]);
      for (int j = 0; j < datas.length; j++) {
        log.trace("start novoice");
        log.info("addNoVoice:" + datas[j].getVelocity() + "," + noteToMillisecond(datas[j].getStart()) + "," + noteToMillisecond(datas[j].getEnd()));
        addNote(noteList, datas[j].getStart(), datas[j].getEnd(), noNoteValue, datas[j].getVelocity());
      }
      noVoices = null;
    }
    log.trace(current + " tick, " + toSec((double) current / (double) (pertick * 4)) + " sec");
    NoteData[] noteDatas = noteList.toArray(new NoteData[noteList.size()]);
    // Gap fill for the modes that left NO_NOTE entries.
    if (noPitchMode != NOPITCH_VALUE) {
      int tmp_avc = 0;
      int major = defaultNote;
      int[] tmpnotes = new int[128];
      long tmpTotal = 0;
      for (int i = 0; i < noteDatas.length; i++) {
        // Zeros add nothing to tmpTotal and are not counted, so the average covers only real
        // notes: 60, 0 and 64 give 124/2 = 62.
        if (noteDatas[i].getNote() >= 0 && noteDatas[i].getNote() < 128) {
          tmpTotal = tmpTotal + noteDatas[i].getNote();
          if (noteDatas[i].getNote() != NO_NOTE) {
            tmp_avc++;
            tmpnotes[noteDatas[i].getNote()]++;
          }
        }
      }
      if (tmp_avc == 0)
        tmp_avc = 1;
      int average = (int) (tmpTotal / tmp_avc);
      average = filterdNote(average, true, currentScale);
      int tmpv = 0;
      // The strict comparison keeps the lowest note when counts tie; with no real notes,
      // defaultNote is used.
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
      major = filterdNote(major, true, currentScale);
      log.trace("filter:" + tmp + "," + major + " mode=" + noPitchMode);
      // This local hides the field and seeds the BEFORE and AFTER fills with the alternative
      // chosen by noPitchAlternativeMode.
      int lastNote = filterdNote(defaultNote, true, currentScale);
      if (noPitchAlternativeMode == NOPITCH_AVERAGE)
        lastNote = average;
      else if (noPitchAlternativeMode == NOPITCH_MAJOR)
        lastNote = major;

      // Walking backward, each gap takes the next real note after it; trailing gaps take the seed.
      if (noPitchMode == NOPITCH_AFTER) {
        for (int i = noteDatas.length - 1; i >= 0; i--) {
          if (noteDatas[i].getNote() == NO_NOTE) {
            log.trace("nopitch:NOPITCH_AFTER" + lastNote);
            noteDatas[i].setNote(lastNote);
          } else {
            lastNote = noteDatas[i].getNote();
          }
        }
        return noteDatas;
      }

      // AVERAGE and MAJOR fill every gap with one value; BEFORE walks forward, so each gap takes
      // the previous real note and leading gaps take the seed.
      for (int i = 0; i < noteDatas.length; i++) {
        if (noPitchMode == NOPITCH_AVERAGE) {
          if (noteDatas[i].getNote() == NO_NOTE) {
            log.trace("nopitch:NOPITCH_AVERAGE" + average);
            noteDatas[i].setNote(average);
          }
        } else if (noPitchMode == NOPITCH_MAJOR) {
          if (noteDatas[i].getNote() == NO_NOTE) {
            log.trace("nopitch:NOPITCH_MAJOR" + major);
            noteDatas[i].setNote(major);
          }
        } else if (noPitchMode == NOPITCH_BEFORE) {
          if (noteDatas[i].getNote() == NO_NOTE) {
            log.trace("nopitch:NOPITCH_BEFORE" + lastNote);
            noteDatas[i].setNote(lastNote);
          } else {
            lastNote = noteDatas[i].getNote();
          }
        }
      }
    }
    return noteDatas;
  }

  /**
   * Creates a track that starts with a tempo meta event and a program change at tick 0.
   */
  public static Track initializeTrack(Sequence seq, int tempo, int instrument) {
    Track track = null;
    try {
      track = seq.createTrack();
      MetaMessage tempoMessage = new MetaMessage();
      // Microseconds per quarter as three big-endian bytes: tempo 240 gives 250000, that is bytes
      // 3, 208, 144.
      int l = 60000000 / tempo;
      tempoMessage.setMessage(0x51, new byte[] { (byte) (l / 65536), (byte) ((l % 65536) / 256), (byte) (l % 256) }, 3);

      track.add(new MidiEvent(tempoMessage, 0));
      ShortMessage message = new ShortMessage();
      // The three-argument setMessage uses channel 0, with instrument as the program number.
      message.setMessage(ShortMessage.PROGRAM_CHANGE, instrument, 0);
      track.add(new MidiEvent(message, 0));
    } catch (InvalidMidiDataException e) {
      e.printStackTrace();
    }
    return track;
  }

  /**
   * Assigns each frame note to a subtitle and returns one merged note per subtitle, in subtitle
   * order; subtitles with no notes get a short centred note when forceInsert is on.
   */
  protected List<NoteData> toNoteDataList(ESPS[] espses, StandardSubObject[] subtitles, int[] currentScaleFilter) {
    NoteData[] notes = espsesToNote(espses, currentScaleFilter);
    List<NoteData>[] subNotes = new List[subtitles.length];
    if (subtitles.length > 0) {
      for (int i = 0; i < notes.length; i++) {
        for (int j = 0; j < subtitles.length; j++) {
          // A note overlapping several subtitles goes only to the first one it intersects.
          if (inTime(notes[i], subtitles[j])) {
            log.trace("intime:" + noteToMillisecond(notes[i].getStart()) + "-" + noteToMillisecond(notes[i].getEnd()));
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
    for (int i = 0; i < subNotes.length; i++) {
      if (subNotes[i] != null) {
        addAverageNote(noteDataList, subNotes[i], subtitles[i], currentScaleFilter);
      } else {
        // Example at pertick 128: minTick is 8, and a subtitle from 1000 to 2000 ms spans ticks
        // 512 to 1024. stick = 512 + (512-8)/2 = 764, so the note covers 764..772, centred at tick
        // 768 (1500 ms).
        if (forceInsert) {
          int minTick = pertick / 16;
          int startTick = timeToTick(subtitles[i].getStartTime());
          int endTick = timeToTick(subtitles[i].getEndTime());
          int stick = startTick + ((endTick - startTick) - minTick) / 2;
          log.info("add empty note:s=" + stick);
          NoteData data = new NoteData(stick, stick + minTick, filterdNote(defaultNote, true, currentScaleFilter), defaultVelocity);
          data.setComment(subtitles[i].getText());
          noteDataList.add(data);
        }
      }
    }
    return noteDataList;
  }

  /**
   * Writes the merged subtitle notes as a type 1 MIDI file; no notes at all, as with an empty
   * subtitle array, gives "empty midi".
   */
  public void makeMIDI(ESPS[] espses, StandardSubObject[] subtitles, File file) throws IOException {
    log.trace("makeMIDI:" + espses.length + " espses,file=" + file.getAbsolutePath());
    List<NoteData> noteDataList = toNoteDataList(espses, subtitles, scaleFilter);
    if (noteDataList.size() > 0) {
      Sequence seq = null;
      try {
        seq = new Sequence(Sequence.PPQ, pertick);
      } catch (InvalidMidiDataException e) {
        e.printStackTrace();
      }

      if (chorusLine == null) {
        Track track = initializeTrack(seq, tempo, instrument);
        for (int i = 0; i < noteDataList.size(); i++) {
          addNote(track, noteDataList.get(i), shiftNote);
        }
      } else {
        // Each parsed interval gets its own track.
        int[] choruses = parseChorus(chorusLine);
        addChoruses(seq, choruses, noteDataList, tempo, instrument, shiftNote);
      }

      MidiSystem.write(seq, 1, file);
    } else {
      throw new IOException("empty midi");
    }
  }

  /**
   * Makes one track per chorus entry, each with its own tempo and program events. It writes the
   * j-th note returned by Chorus.getChorusNote to track j, so that array must not be longer than
   * choruses.
   */
  public static void addChoruses(Sequence seq, int[] choruses, List<NoteData> noteDataList, int tempo, int instrument, int shiftNote) {
    Track[] tracks = new Track[choruses.length];
    for (int i = 0; i < choruses.length; i++) {
      tracks[i] = initializeTrack(seq, tempo, instrument);
    }
    for (int i = 0; i < noteDataList.size(); i++) {
      NoteData noteData = noteDataList.get(i);
      int[] notes = Chorus.getChorusNote(noteData.getNote(), choruses);
      for (int j = 0; j < notes.length; j++) {
        addNote(tracks[j], noteData.getStart(), noteData.getEnd(), notes[j], noteData.getVelocity(), shiftNote);
      }
    }
  }

  /**
   * Rounds half up to two decimals: 3.14159 becomes 3.14.
   */
  public double toSec(double v) {
    return new BigDecimal(v).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
  }

  /**
   * Merges one subtitle's notes into a single NoteData. It covers the earliest start to the latest
   * end, takes the integer mean of notes and velocities, and keeps per-frame pitch data and
   * velocities. The list is never empty here, because toNoteDataList calls this only for subtitles
   * that received notes.
   */
  protected void addAverageNote(List<NoteData> container, List<NoteData> list, StandardSubObject subtitle, int[] currentScale) {
    NoteData[] notes = list.toArray(new NoteData[list.size()]);
    int start = 0;
    int end = 0;
    long totalNote = 0;
    long totalVelocity = 0;
    long zeroNote = 0;
    long zeroVelocity = 0;

    String debugLine = "";
    NoteData data = new NoteData();
    String debugKey = "\u7e3a\uff64";
    if (subtitle.getText().equals(debugKey))
      log.trace("debug");

    for (int i = 0; i < notes.length; i++) {
      if (subtitle.getText().equals(debugKey))
        log.trace(notes[i]);
      if (i == 0) {
        start = notes[i].start;
        end = notes[i].end;
      } else {
        start = Math.min(notes[i].getStart(), start);
        end = Math.max(notes[i].getEnd(), end);
      }

      debugLine = debugLine + "(" + i + ")" + notes[i].getNote() + "," + notes[i].getVelocity();
      totalNote = totalNote + notes[i].getNote();
      totalVelocity = totalVelocity + notes[i].getVelocity();
      if (notes[i].getNote() == 0) {
        zeroNote++;
      }
      if (notes[i].getVelocity() == 0) {
        zeroVelocity++;
      }

      if (notes[i].getPitchNoteData() != null) {
        data.getPitchNoteDatas().add(notes[i].getPitchNoteData());
      } else {
        // Notes without pitch data get a placeholder with pitch 0 and level 0, which isNoVoice
        // reports as true.
        data.getPitchNoteDatas().add(new PitchNoteData(notes[i].getNote(), 0, 0));
      }
      data.getVelocityBent().add(notes[i].getVelocity());
    }

    // Zeros count toward this mean. Example: notes 60, 62 and 65 give 187/3 = 62 before snapping
    // upward with currentScale.
    int note = (int) (totalNote / (long) notes.length);
    int velocity = (int) (totalVelocity / (long) notes.length);

    int filterd = filterdNote(note, true, currentScale);

    log.trace(subtitle.getText() + ",note size=" + notes.length + " totalNote=" + totalNote + " totalVelocity=" + totalVelocity + " zeroNote=" + zeroNote + " zeroVelocity=" + zeroVelocity + " before filter=" + note + "after filter=" + filterd + " scaleFilter=" + currentScale);
    log.trace("note values(note,pitch)" + debugLine);

    data.setComment(subtitle.getText());
    data.setStart(start);
    data.setEnd(end);
    data.setNote(filterd);
    data.setVelocity(velocity);
    log.trace(data);
    container.add(data);
  }

  /**
   * Milliseconds per tick at 4 ticks-per-quarter multiples: 1000/(128*4) = 1.953125. It is
   * recomputed whenever setPertick is called.
   */
  private double cal_1000 = 1000d / (double) (pertick * 4);

  /**
   * Added to every key written: note 60 with shift 0 becomes key 72.
   */
  public final static int JAVA_NOTE_OFFSET = 12;

  /**
   * Converts the tick span to truncated milliseconds and asks the subtitle whether it overlaps.
   */
  public boolean inTime(NoteData note, StandardSubObject sub) {
    long start = (long) (note.getStart() * cal_1000);
    long end = (long) (note.getEnd() * cal_1000);
    return sub.intersect(start, end);
  }

  /**
   * Truncates milliseconds to ticks: 1000 ms at pertick 128 is 1000/1.953125 = 512.
   */
  public int timeToTick(long time) {
    int tick = (int) (time / cal_1000);
    return tick;
  }

  /**
   * Both list forms snap ties upward using the scaleFilter field.
   */
  public void addNote(List<NoteData> list, int start, int end, int note, int velocity, PitchNoteData pitchNoteData) {
    note = filterdNote(note, true, scaleFilter);
    list.add(new NoteData(start, end, note, velocity, pitchNoteData));
  }

  public void addNote(List<NoteData> list, int start, int end, int note, int velocity) {
    note = filterdNote(note, true, scaleFilter);
    list.add(new NoteData(start, end, note, velocity));
  }

  /**
   * Truncates ticks to milliseconds: 8 ticks at pertick 128 is 15.625, giving 15.
   */
  public long noteToMillisecond(int value) {
    return (long) (cal_1000 * value);
  }

  public void addNote(Track track, NoteData note, int currentShiftNote) {
    addNote(track, note.getStart(), note.getEnd(), note.getNote(), note.getVelocity(), currentShiftNote);
  }

  /**
   * Same as the NoteData form of addNote.
   */
  public void addNoteData(Track track, NoteData note, int currentShiftNote) {
    addNote(track, note.getStart(), note.getEnd(), note.getNote(), note.getVelocity(), currentShiftNote);
  }

  /**
   * Adds a note-on at start and a note-off at end on channel 0, keyed note + 12 + shiftNote. If
   * the key or velocity is outside 0..127, setMessage throws before the first add, and the
   * exception is printed.
   */
  public static void addNote(Track track, int start, int end, int note, int velocity, int shiftNote) {

    ShortMessage noteOn1 = new ShortMessage();
    log.info("addnote:" + note + "," + (note + JAVA_NOTE_OFFSET + shiftNote));
    try {
      noteOn1.setMessage(ShortMessage.NOTE_ON, note + JAVA_NOTE_OFFSET + shiftNote, velocity);
      track.add(new MidiEvent(noteOn1, start));


      ShortMessage noteOn2 = new ShortMessage();
      noteOn2.setMessage(ShortMessage.NOTE_OFF, note + JAVA_NOTE_OFFSET + shiftNote, 0);
      track.add(new MidiEvent(noteOn2, end));
    } catch (InvalidMidiDataException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads signed integers joined by '+' or '-': "4+7-12" gives [4, 7, -12], and "-5" gives [-5]. A
   * digit string too long for int throws NumberFormatException, and an empty line gives an empty
   * array.
   */
  public static int[] parseChorus(String line) {
    List<Integer> list = new ArrayList<Integer>();
    String numLine = "";
    int option = 1;

    for (int i = 0; i < line.length(); i++) {

      if (line.charAt(i) == '+') {
        if (numLine.length() > 0) {
          list.add(new Integer(Integer.parseInt(numLine)) * option);
          numLine = "";
        }
        option = 1;
      } else if (line.charAt(i) == '-') {
        if (numLine.length() > 0) {
          list.add(new Integer(Integer.parseInt(numLine)) * option);
          numLine = "";
        }
        option = -1;
      } else {
        if (Character.isDigit(line.charAt(i))) {
          numLine += line.charAt(i);
        } else {
          log.warn("contain wrong char:" + line);
          // Parsing stops at the first other character, but digits read before it are still added
          // below: "3+5x9" gives [3, 5].
          break;
        }
      }
    }
    if (numLine.length() > 0) {
      list.add(new Integer(Integer.parseInt(numLine)) * option);
      numLine = "";
    }

    return ArrayUtils.toPrimitive(list.toArray(new Integer[list.size()]));
  }

  /**
   * Wraps bare pitches in ESPS objects; only the pitch is set on each.
   */
  public void makeMIDI(Double[] pitchs, File file) throws IOException {

    ESPS[] esps = new ESPS[pitchs.length];
    for (int i = 0; i < pitchs.length; i++) {
      esps[i] = new ESPS();
      esps[i].setPitch(pitchs[i]);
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
   * Inverse table lookup: note 69 gives 440 Hz, and notes outside 21..108 give 0.
   */
  public static double noteNumberToPitch(int note) {
    note = note - MIDI_OFFSET;
    if (note >= 0 && note < note_pitchs.length)
      return note_pitchs[note];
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

  /**
   * Used only for the tempo meta event; cal_1000 and the millisecond conversions do not change
   * with it.
   */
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

  /**
   * The array is kept by reference and sorted in place by filterdNote.
   */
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
   * Recomputes cal_1000 so millisecond and tick conversions follow the new resolution: 256 gives
   * 1000/1024 ms per tick.
   */
  public void setPertick(int pertick) {
    this.pertick = pertick;
    cal_1000 = 1000d / (double) (this.pertick * 4);
  }

  public int getNoPitchMode() {
    return noPitchMode;
  }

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
