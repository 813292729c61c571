/*
 * Converts a sequence of pitch and volume frames (ESPS objects) into a standard MIDI file through
 * javax.sound.midi. Each frame becomes a short note: its pitch is matched to the nearest entry of
 * a frequency table and can be snapped to an allowed scale, or a default note and velocity are
 * used. Voiced frames without pitch borrow the surrounding note. The frame notes are either
 * written directly to one track, or grouped per subtitle into one averaged note, optionally spread
 * over several chorus tracks. The conversion keeps state in instance fields between frames
 * (noVoices, lastNote), so an instance should not run two conversions at once.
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
 * Instances hold the conversion settings (tempo, ticks per quarter, default note and velocity,
 * scale filter, chorus line, transposition), set through the setters before calling a makeMIDI
 * overload.
 */
public class PitchToMIDI {

  public static Log log = LogFactory.getLog(PitchToMIDI.class);

  private int instrument = 1; // 音色（プログラム番号）

  /** 移調のための半音単位でのシフト量 */
  protected int shiftNote = 0;

  /**
   * Index matches the value returned by noteToScale, so names[noteToScale(60)] is "C" and
   * names[noteToScale(69)] is "A".
   */
  public static String[] names = { "C", "C#", "D", "D#", "E", "F", "F#", "G",
      "G#", "A", "A#", "B" };

  /** ボリュームを解析しない場合のデフォルトの強さ */
  protected int defaultVelocity = 64;

  /** ピッチがない場合サウンドがあれば加える */
  private boolean pitchNoVoice = true;
  /**
   * 音声ありと認識される最小のvolume
   */
  private int volumeMin = 500;

  /**
   * When false, espsesToNote starts the first frame a few ticks after zero instead of at tick 0.
   */
  private boolean ignoreOffset = false;

  /**
   * When true, a subtitle that no frame note overlaps still gets one short note of defaultNote in
   * toNoteDataList.
   */
  protected boolean forceInsert = true;

  /**
   * Allowed pitch classes 0 to 11 (same indexing as names); null disables snapping. filterdNote
   * sorts this array in place.
   */
  protected int[] scaleFilter = null;

  /** カラオケバージョン NULLの場合ただのMIDI */
  private String chorusLine = null;

  /**
   * When false, every note gets defaultVelocity instead of a velocity derived from the frame's
   * measurement.
   */
  private boolean parseVelocity = false;

  /**
   * When false, every pitched frame uses defaultNote and the frequency table is not consulted.
   */
  private boolean parseNote = false;

  /**
   * MIDI番号と周波数の対応表
   */
  public static double[] note_pitchs = { 27.5, 29.135235559269688,
      30.867706810042687, 32.7031961616527, 34.6478293891135, 36.708096524974316,
      38.890873519199936, 41.20344518701423, 43.65352952129351,
      46.24930345064996, 48.999430129170484, 51.913087848887784, 55.0,
      58.27047088140453, 61.73541336884975, 65.40639205713052, 69.29565849622452,
      73.41619275117742, 77.7817467218628, 82.40689003866913, 87.30705868728619,
      92.4986065248718, 97.99885985952928, 103.8261752752493, 110.0,
      116.54094128853936, 123.47082623522826, 130.8127835819113,
      138.59131642844417, 146.8323849048125, 155.56349281065155,
      164.81377940661966, 174.61411666397075, 184.99721229688743,
      195.99771892143522, 207.6523497054461, 220.0, 233.08188162853938,
      246.9416514655141, 261.6255660991232, 277.1826317288786, 293.6647686145403,
      311.126984355155, 329.6275574718021, 349.2282319067383, 369.9944230880625,
      391.99543624762373, 415.3046977207872, 440.0, 466.16376136,
      493.8833009211433, 523.2511300688476, 554.3652612017378, 587.3295348389113,
      622.2539661780138, 659.2551122607299, 698.4564609710702, 739.9888431647004,
      783.9908693047543, 830.6093920613646, 880.0, 932.3275189258428,
      987.766597822517, 1046.5022558788976, 1108.7305178914366,
      1174.6590648974839, 1244.5079272914352, 1318.510219155711,
      1396.9129162573277, 1479.9776803065513, 1567.9817322285219,
      1661.2187773623093, 1760.0, 1864.6550302633707, 1975.5331876054945,
      2093.0045032402, 2217.4610267587955, 2349.3181202342903,
      2489.0158444536855, 2637.0204275799247, 2793.82582114503,
      2959.9553485674046, 3135.963451695071, 3322.4375412037793, 3520.0,
      3729.3100453501124, 3951.0663591319108, 4186.008989445209 };

  /**
   * Same as the two-argument form with no scale filter, so the nearest table note is returned
   * unchanged.
   */
  public static PitchNoteData pitchToNoteNumber(double pitch) {
    return pitchToNoteNumber(pitch, null);
  }

  // note_pitchsの下限・上限（それぞれ、0番目と最終番目の音に、幅1の半分を足して引いたもの。
  public static final double under_0_note = PitchToMIDI.note_pitchs[0]
      + (PitchToMIDI.note_pitchs[1] - PitchToMIDI.note_pitchs[0]) / 2;
  /**
   * Midpoint between the two highest table frequencies; pitches above it map to the top note.
   * under_0_note is the matching midpoint at the bottom, about 28.32 Hz.
   */
  public static final double over_last_note = PitchToMIDI.note_pitchs[PitchToMIDI.note_pitchs.length - 1]
      - (PitchToMIDI.note_pitchs[PitchToMIDI.note_pitchs.length - 1] - PitchToMIDI.note_pitchs[PitchToMIDI.note_pitchs.length - 1 - 1]) / 2;

  // 配列の添字と実際のノート番号の差
  public static final int MIDI_OFFSET = 21;

  /**
   * Result of a frequency lookup: the chosen note number, the input frequency, and how far the
   * frequency sits from that note as a signed fraction of a semitone.
   */
  public static class PitchNoteData {

    private int note;

    private double pitch;

    /**
     * Ranges from about -0.5 to 0.5; it stays 0 for out-of-range pitches and for placeholders
     * built from unpitched notes.
     */
    private double level = 0;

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
      return "PitchNoteData:note=" + note + ",pitch=" + pitch + ",level="
          + level;
    }

    /**
     * True only when both pitch and level are 0, which is how addAverageNote marks frames that had
     * no pitch.
     */
    public boolean isNoVoice() {
      if ((this.pitch == 0) && (this.level == 0)) return true;
      return false;
    }
  }

  /**
   * ピッチから一番近いノート番号を求め、スケールフィルタを適用して返す。
   * 範囲外のピッチの場合は最低音もしくは最高音を返す。
   * 
   * @param pitch
   * @param scaleFilters
   * @return
   */
  public static PitchNoteData pitchToNoteNumber(double pitch, int[] scaleFilters) {
    // Pitches below the lower midpoint clamp to note 21, the first table entry, with level 0.
    if (pitch < under_0_note) {
      // 最低振幅以下の場合は最低音を返す
      int note = filterdNote(MIDI_OFFSET, true, scaleFilters);
      return new PitchNoteData(note, pitch, 0);
    } else if (pitch > over_last_note) {
      // 最高振幅以上の場合は最高音を返す
      int note = filterdNote(note_pitchs.length - 1 + MIDI_OFFSET, true,
          scaleFilters);
      return new PitchNoteData(note, pitch, 0);
    }
    // ノートを１つずつしらべる
    for (int i = 0; i < note_pitchs.length - 1; i++) {
      // ノートのピッチ
      double base = noteNumberToPitch(i + MIDI_OFFSET);
      double base_plus = noteNumberToPitch(i + 1 + MIDI_OFFSET);
      // Each iteration brackets the pitch between table entries i and i+1; the note number is the
      // index plus MIDI_OFFSET.
      if (pitch < base) {
        int note = filterdNote(i + MIDI_OFFSET, false, scaleFilters);
        return new PitchNoteData(note, pitch, 0);
      } else if (pitch < base_plus) {
        // 基準のピッチから半音に対する距離の割合
        double half = (base_plus - base) / 2;
        // Above the midpoint the upper note wins. Example: 455 Hz lies between 440 (note 69) and
        // 466.16 (note 70); the midpoint is 453.08, so note 70 is chosen with level
        // -(466.16-455)/26.16, about -0.43.
        if (pitch > base + half) {
          // 基準の音より大きいのでプラス方向にする
          int note = filterdNote(i + 1 + MIDI_OFFSET, false, scaleFilters);
          // Negative level means the pitch is below the chosen note; the divisor half*2 is the
          // full semitone width.
          double level = -1 * (base_plus - pitch) / (half * 2);
          return new PitchNoteData(note, pitch, level);
        } else {
          int note = filterdNote(i + MIDI_OFFSET, true, scaleFilters);
          double level = 0;
          // Lower half keeps note i. Example: 450 Hz gives note 69 and level 10/26.16, about 0.38;
          // an exact table frequency leaves level at 0.
          if (pitch != base) {
            level = (pitch - base) / (half * 2);
          }
          return new PitchNoteData(note, pitch, level);
        }
      }
    }
    // 規定ピッチより大きいので、最高値を返す
    int note = filterdNote(note_pitchs.length - 1 + MIDI_OFFSET, false,
        scaleFilters);
    return new PitchNoteData(note, pitch, 0);
  }

  /**
   * Pitch class with C as 0: (note - 12) % 12, so 60 gives 0 and 69 gives 9. Notes below 12 yield
   * a negative value.
   */
  public static int noteToScale(int note) {
    return (note - 21 + 9) % 12;
  }

  /**
   * Snaps a note to the nearest note whose pitch class is in scaleFilters. A note already in the
   * filter, or any note when the filter is null, is returned unchanged, so calling it twice gives
   * the same result.
   */
  public static int filterdNote(int note, boolean isUpper, int[] scaleFilters) {
    if (scaleFilters == null) {
      // フィルター無しの場合
      return note;
    }
    // Sorts the caller's array itself, so the order of the scaleFilter field changes after the
    // first call.
    Arrays.sort(scaleFilters);
    int myScale = noteToScale(note);
    log.info("note=" + note + ",scale=" + myScale);
    // フィルタの範囲内なら、それを返す
    for (int i = 0; i < scaleFilters.length; i++) {
      if (scaleFilters[i] == myScale) {
        // 該当したのでそのまま返す
        return note;
      }
    }
    // フィルタの範囲外の場合 一番近い音を返す
    int nearDown = 0x100;
    // 0x100 acts as "no candidate found"; it exceeds any distance within the 88-note table, so
    // Math.min replaces it on the first match.
    int nearUp = 0x100;
    for (int i = 0; i < note_pitchs.length; i++) {
      int tmpS = noteToScale(i + MIDI_OFFSET);
      for (int j = 0; j < scaleFilters.length; j++) {
        if (scaleFilters[j] == tmpS) {
          // 該当した（ノートと現在の音が同じ音の場合はだめ）
          if (i + MIDI_OFFSET == note) {
            continue; // 次の音へ
          }
          // The distance is collected separately below and above the note, keeping the smallest on
          // each side over the whole table.
          if (i + MIDI_OFFSET < note) {
            // 自分より下
            nearDown = Math.min(nearDown, note - (i + MIDI_OFFSET));
          } else {
            // 自分より上
            nearUp = Math.min(nearUp, (i + MIDI_OFFSET) - note);
          }
          break;
        }
      }
    }
    // 採用するノートが決まったので返す
    if (nearDown == nearUp) {
      // 両方が同距離の場合
      if (nearDown == 0x100) {
        // 候補がない場合、そのまま
        return note;
      } else if (isUpper) {
        // Equal distances are resolved by isUpper. Example: with a C major filter
        // {0,2,4,5,7,9,11}, note 61 (class 1) is 1 from 60 and 1 from 62, so isUpper gives 62 and
        // otherwise 60. When both remain 0x100 (no allowed class in range), the note is returned
        // as is.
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
   * Divisor from measurement to MIDI velocity: 78.125 * 128 is 10000, so measurements near 10000
   * and above reach the maximum.
   */
  static double per = 78.125;

  /**
   * Truncates measurement / per and caps at 127. Example: 5000 gives 64, 12000 gives 153 capped to
   * 127, and 0 or negative gives 0.
   */
  public static int toVelocity(double value) {
    if (value <= 0) return 0;
    int v = (int) (value / per);
    return Math.min(v, 127);
  }

  /**
   * One note in tick units: start and end ticks, note number before JAVA_NOTE_OFFSET and shiftNote
   * are added, velocity, and a comment holding subtitle text when built per subtitle.
   */
  public static class NoteData {

    private int start;

    private int end;

    private int note;

    private int velocity;

    /**
     * Filled only by addAverageNote, with one entry per source frame note, in list order.
     */
    private List<PitchNoteData> pitchNoteDatas = new ArrayList<PitchNoteData>();

    /**
     * Parallel to pitchNoteDatas: the velocity of each source frame note merged into this one.
     */
    private List<Integer> velocityBent = new ArrayList<Integer>();

    private String comment;

    private PitchNoteData pitchNoteData;

    public String toString() {
      return "note=" + note + ",start=" + start + ",end=" + end + ",velocity="
          + velocity;
    }

    public NoteData() {
    }

    public NoteData(int start, int end, int note, int velocity,
        PitchNoteData noteData) {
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

  /** 4分音符あたりのティック数 */
  protected int pertick = 128;

  /** テンポ（BPM） */
  private int tempo = 240;

  /** ピッチ指定なしの場合に使用されるノート番号 */
  protected int defaultNote = 48;

  /**
   * Writes every frame note to a single track and saves it as a type 0 MIDI file. Subtitles and
   * chorusLine are not used here.
   */
  public void makeMIDI(ESPS[] espses, File file) throws IOException {

    log.info("makeMIDI:" + espses.length + " espses,file="
        + file.getAbsolutePath());
    Sequence seq = null;
    try {
      seq = new Sequence(Sequence.PPQ, pertick);
    } catch (InvalidMidiDataException e) {
      e.printStackTrace();
    }
    // Tempo and program change are placed at tick 0 before any note.
    Track track = initializeTrack(seq, tempo, instrument);

    NoteData[] notes = espsesToNote(espses);

    for (int i = 0; i < notes.length; i++) {
      System.out
          .println("note:" + notes[i].getNote() + ",pitch=" + espses[i].getPitch());
    }
    for (int i = 0; i < notes.length; i++) {
      addNote(track, notes[i]);
    }

    // MIDIシーケンスをファイルに書き込む。
    if (track.size() == 0) {
      throw new IOException("empty midi");
    }
    // File type 0 holds a single track, which matches the one track built here.
    MidiSystem.write(seq, 0, file);

  }

  /** ESPSの1データあたりのティック数 */
  protected int getEspsesTick() {
    // 128 ticks per quarter gives 8 ticks per frame; with cal_1000 that is 15.625 ms per frame.
    return pertick / 16;
  }

  /**
   * ESPSからノーツ情報の配列に変換する。
   * ピッチがなく音がある場合は前のノーツの音になる。前のノーツがない場合は次のノーツの音、
   * 次のノーツもなければdefaultNoteの音になる。
   * 
   * @param espses
   * @return
   */
  protected NoteData[] espsesToNote(ESPS[] espses) {
    // Each frame produces at most one note spanning exactly one frame (tick ticks); consecutive
    // frames with the same note are not merged.
    List<NoteData> noteList = new ArrayList<NoteData>();
    int tick = getEspsesTick();
    int current = 0;
    // pertick * 4 * 0.0075 truncated; with pertick 128 this is 3.84, so frames start at tick 3
    // (about 5 ms).
    if (!ignoreOffset) {
      // 開始位置のオフセット
      current = (int) (pertick * 4 * 0.0075d);
    }
    log.info("offset:" + current);
    PitchNoteData pd = null;
    for (int i = 0; i < espses.length; i++) {
      pd = null;
      if (espses[i].getPitch() > 0) {
        log.info(pitchToNoteNumber(espses[i].getPitch(), this.scaleFilter) + " "
            + espses[i].getMeasurements());

        int note;
        if (this.parseNote) {
          pd = pitchToNoteNumber(espses[i].getPitch(), this.scaleFilter);
          note = pd.getNote();
        } else {
          note = this.defaultNote;
        }
        // ESPSのボリュームから計算する
        int velocity;
        if (this.parseVelocity) {
          velocity = toVelocity(espses[i].getMeasurements());
        } else {
          velocity = this.defaultVelocity;
        }

        // Voiced but unpitched frames buffered before this point, since the last silence, are
        // written with this frame's note.
        if (noVoices != null) {
          NoteData[] datas = (NoteData[]) noVoices.toArray(new NoteData[0]);
          for (int j = 0; j < datas.length; j++) {
            log.trace("start novoice");
            addNote(
                noteList,
                datas[j].getStart(),
                datas[j].getEnd(),
                note,
                datas[j].getVelocity());
          }
          noVoices = null;
        }
        log.info("addNote:" + noteToMillisecond(current) + ","
            + noteToMillisecond(current + tick) + "," + note + "," + velocity);
        addNote(noteList, current, current + tick, note, velocity, pd);
        // Remembered so that following unpitched but voiced frames repeat it. This field is not
        // cleared when a new conversion starts.
        lastNote = note;
      } else {
        // ピッチ指定のない場合
        long startms = noteToMillisecond(current);
        long endms = noteToMillisecond(current + tick);
        log.trace("no pitch:" + startms + "," + endms);
        // Strictly greater: a measurement equal to volumeMin counts as silence.
        if (espses[i].getMeasurements() > volumeMin) {
          log.trace("*0:" + espses[i].getMeasurements());
          // 音がある場合
          int velocity;
          if (this.parseVelocity) {
            velocity = toVelocity(espses[i].getMeasurements());
          } else {
            velocity = defaultVelocity;
          }

          // lastNote 0 means no pitched frame since the last silence, so the frame waits in
          // noVoices for a later pitch.
          if (lastNote == 0) {
            if (noVoices == null) {
              noVoices = new ArrayList<NoteData>();
            }
            NoteData data = new NoteData(current, current + tick, 0, velocity);
            noVoices.add(data);
          } else {
            log.trace("end novoice");
            addNote(noteList, current, current + tick, lastNote, velocity);
          }
        } else {
          // 音がない場合
          log.trace("0:" + espses[i].getMeasurements());
          // Silence ends the run: buffered frames that never met a pitch fall back to defaultNote,
          // and lastNote is reset so later voiced frames buffer again.
          if (noVoices != null) {
            log.info("no voice sounds");
            NoteData[] datas = (NoteData[]) noVoices
                .toArray(new NoteData[noVoices.size()]);
            for (int j = 0; j < datas.length; j++) {
              log.trace("start novoice");
              log.info("addNoVoice:" + datas[j].getVelocity() + ","
                  + noteToMillisecond(datas[j].getStart()) + ","
                  + noteToMillisecond(datas[j].getEnd()));
              addNote(noteList, datas[j].getStart(), datas[j].getEnd(),
                  defaultNote, datas[j].getVelocity());
            }
            noVoices = null;
          }
          noVoices = null;
          lastNote = 0;
        }
      }
      current += tick;
    }
    // Frames still buffered when the input ends also fall back to defaultNote.
    if (noVoices != null) {
      log.info("no voice sounds");
      NoteData[] datas = (NoteData[]) noVoices
          .toArray(new NoteData[noVoices.size()]);
      for (int j = 0; j < datas.length; j++) {
        log.trace("start novoice");
        log.info("addNoVoice:" + datas[j].getVelocity() + ","
            + noteToMillisecond(datas[j].getStart()) + ","
            + noteToMillisecond(datas[j].getEnd()));
        addNote(noteList, datas[j].getStart(), datas[j].getEnd(), defaultNote,
            datas[j].getVelocity());
      }
      noVoices = null;
    }
    log.info(current + " tick, " + toSec((double) current / (pertick * 4))
        + " sec");
    return (NoteData[]) noteList.toArray(new NoteData[noteList.size()]);
  }

  /**
   * トラックを作成して、テンポとプログラムチェンジをセットする。
   * 
   * @param seq
   * @param tempo
   * @param instrument
   */
  public static Track initializeTrack(Sequence seq, int tempo, int instrument) {
    Track t = null;
    try {
      t = seq.createTrack();
      // テンポをセット
      MetaMessage mm1 = new MetaMessage();
      // Microseconds per quarter note, as the MIDI set-tempo meta event (type 0x51) expects.
      // Example: 240 BPM gives 250000. A tempo of 0 throws ArithmeticException.
      int microseconds = 60000000 / tempo; //テンポをμ秒単位で指定
      // Three bytes, most significant first: 250000 becomes 3, 208, 144.
      mm1.setMessage(0x51, new byte[] { (byte) (microseconds / (256 * 256)),
          (byte) (microseconds % (256 * 256) / 256),
          (byte) (microseconds % (256)), },
          3);
      t.add(new MidiEvent(mm1, 0));

      // 音色（プログラムチェンジ）をセット
      ShortMessage pc = new ShortMessage();
      // Channel 0, with instrument as the program number; a value outside 0 to 127 is rejected and
      // only the stack trace is printed.
      pc.setMessage(ShortMessage.PROGRAM_CHANGE, instrument, 0);
      t.add(new MidiEvent(pc, 0));
    } catch (InvalidMidiDataException e) {
      e.printStackTrace();
    }
    return t;
  }

  /**
   * 字幕ごとに追加して返す
   * 
   * @param espses
   * @param subtitles
   * @return
   */
  protected List<NoteData> toNoteDataList(ESPS[] espses,
      StandardSubObject[] subtitles) {
    NoteData[] notes = espsesToNote(espses);
    // One bucket per subtitle, created only when a note falls into it, so a null entry means no
    // frame note overlapped that subtitle.
    List[] subNotes = new ArrayList[subtitles.length];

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
            // A note joins only the first subtitle it overlaps, in array order. Notes overlapping
            // no subtitle are dropped.
            break; // 入れたからほかには必要なし
          }
        }
      }
    }
    List<NoteData> noteDataList = new ArrayList<NoteData>();
    for (int i = 0; i < subNotes.length; i++) {
      if (subNotes[i] != null) {
        addAverageNote(noteDataList, subNotes[i], subtitles[i]);
      } else if (forceInsert) {
        // 空白時間も追加の場合
        int minTick = pertick / 16;
        // Subtitle times are milliseconds converted back to ticks with the same cal_1000 factor
        // used by inTime.
        int startTick = timeToTick(subtitles[i].getStartTime());
        int endTick = timeToTick(subtitles[i].getEndTime());

        // Centers a minTick-long note in the subtitle. Example: 1000 to 2000 ms is ticks 512 to
        // 1024, so stick is 512 + (512 - 8)/2 = 764 and the note spans 764 to 772.
        int stick = startTick + ((endTick - startTick - minTick) / 2);
        log.info("add empty note:s=" + stick);
        NoteData data = new NoteData(stick, stick + minTick, filterdNote(defaultNote, true, scaleFilter), defaultVelocity);
        data.setComment(subtitles[i].getText());
        noteDataList.add(data);
      }
    }
    for (int i = 0; i < noteDataList.size(); i++) {
    }
    return noteDataList;
  }

  /**
   * 字幕ごとのMIDIデータを作成する
   * 
   * @param espses
   * @param subtitles
   * @param file
   * @throws IOException
   */
  public void makeMIDI(ESPS[] espses, StandardSubObject[] subtitles, File file)
      throws IOException {

    log.info("makeMIDI:" + espses.length + " espses,file="
        + file.getAbsolutePath());
    // An empty subtitle array, or subtitles with no notes while forceInsert is false, leads to the
    // "empty midi" exception below.
    List<NoteData> noteDataList = toNoteDataList(espses, subtitles);

    // MIDIシーケンスをファイルに書き込む。
    if (noteDataList.size() > 0) {
      Sequence seq = null;
      try {
        seq = new Sequence(Sequence.PPQ, pertick);
      } catch (InvalidMidiDataException e) {
        e.printStackTrace();
      }
      // Without a chorus line there is one track. Otherwise each offset parsed from chorusLine
      // gets its own track.
      if (this.chorusLine == null) {
        Track track = initializeTrack(seq, tempo, instrument);
        for (int i = 0; i < noteDataList.size(); i++) {
          addNote(track, (NoteData) noteDataList.get(i));
        }
      } else {
        int[] choruses = parseChorus(chorusLine);
        addChoruses(seq, choruses, noteDataList, tempo, instrument, shiftNote);
      }
      // Type 1 allows the several tracks built by addChoruses.
      MidiSystem.write(seq, 1, file);
    } else {
      throw new IOException("empty midi");
    }

  }

  /**
   * コーラスバージョンのMIDIを作成する。
   * 
   * @param seq
   * @param choruses
   * @param notes
   * @param tempo
   * @param instrument
   * @param shiftNote
   */
  public static void addChoruses(Sequence seq, int[] choruses,
      List<NoteData> notes, int tempo, int instrument, int shiftNote) {
    // Each track repeats the tempo and program change so it can play on its own.
    Track[] tracks = new Track[choruses.length];
    for (int i = 0; i < choruses.length; i++) {
      tracks[i] = initializeTrack(seq, tempo, instrument);
    }
    for (int i = 0; i < notes.size(); i++) {
      NoteData noteData = (NoteData) notes.get(i);
      // Track j receives the j-th returned note, so the result must not hold more entries than
      // choruses.
      int[] notes2 = Chorus.getChorusNote(noteData.getNote(), choruses);
      for (int j = 0; j < notes2.length; j++) {
        addNote(tracks[j], noteData.getStart(), noteData.getEnd(), notes2[j],
            noteData.getVelocity(), shiftNote);
      }
    }

  }

  public double toSec(double value) {
    // Rounds half up to two decimals, for example 3.14159 becomes 3.14.
    return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP)
        .doubleValue();
  }

  /**
   * 字幕時間内の音の平均を取る。
   * 
   * @param container
   * @param list
   * @param subtitle
   */
  protected void addAverageNote(List<NoteData> container, List<NoteData> list,
      StandardSubObject subtitle) {
    // Merges the frame notes of one subtitle into one note: start is the earliest start, end the
    // latest end, and note and velocity are truncated averages. The list must not be empty,
    // because the averages divide by its size.
    NoteData[] notes = (NoteData[]) list.toArray(new NoteData[0]);
    int start = 0;
    int end = 0;
    long totalNote = 0;
    long totalVelocity = 0;
    NoteData data = new NoteData();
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
      
      if (notes[i].getPitchNoteData() != null) {
        data.getPitchNoteDatas().add(notes[i].getPitchNoteData());
      } else {
        // 音程なし
        data.getPitchNoteDatas().add(new PitchNoteData(notes[i].getNote(), 0, 0));
      }
      data.getVelocityBent().add(notes[i].getVelocity());
    }
    // Example: notes 60, 62 and 63 sum to 185; 185 / 3 truncates to 61, which the filter below may
    // then move.
    int note = (int) (totalNote / notes.length);
    int velocity = (int) (totalVelocity / notes.length);
    // An average of notes in the scale can fall outside it, so the result is snapped again, upward
    // on a tie.
    int filterd = filterdNote(note, true, scaleFilter);
    data.setComment(subtitle.getText());
    data.setStart(start);
    data.setEnd(end);
    data.setNote(filterd);
    data.setVelocity(velocity);
    container.add(data);
  }

  /**
   * Milliseconds per tick, taking pertick*4 ticks as one second: with 128 this is 1000/512 =
   * 1.953125. The value is computed when the object is created from the initial pertick, so
   * setPertick does not change it. At the default tempo of 240, one quarter lasts 250 ms, which
   * agrees with this factor.
   */
  private double cal_1000 = 1000d / (pertick * 4);

  /** MIDIに書き込む際にノート番号に足すオフセット */
  public static final int JAVA_NOTE_OFFSET = 12;

  public boolean inTime(NoteData note, StandardSubObject sub) {
    // Tick to millisecond conversions truncate toward zero before the overlap test.
    long start = (long) (note.getStart() * cal_1000);
    long end = (long) (note.getEnd() * cal_1000);
    return sub.intersect(start, end);

  }

  /**
   * msをtickに変換する。
   * 
   * @param time
   * @return
   */

  public int timeToTick(long time) {
    // Inverse of noteToMillisecond, truncated: 1000 ms becomes 512 ticks.
    int tick = (int) (time / cal_1000);
    return tick;
  }

  public void addNote(List<NoteData> list, int start, int end, int note, int velocity,
      PitchNoteData pitchNoteData) {
    // Frame notes are snapped upward on a tie when they are stored, so later steps receive already
    // filtered notes.
    note = filterdNote(note, true, scaleFilter);
    list.add(new NoteData(start, end, note, velocity, pitchNoteData));
  }

  public void addNote(List<NoteData> list, int start, int end, int note, int velocity) {
    note = filterdNote(note, true, scaleFilter);
    list.add(new NoteData(start, end, note, velocity));
  }

  /** note（ティック）をms(mill-sec)に変換する */
  public long noteToMillisecond(int value) {
    // Truncates: tick 3 gives 5 ms.
    return (long) (cal_1000 * value);
  }

  public void addNote(Track track, NoteData note) {
    addNote(track, note.getStart(), note.getEnd(), note.getNote(), note
        .getVelocity(), shiftNote);
  }

  /**
   * Same output as addNote(Track, NoteData).
   */
  public void addNoteData(Track track, NoteData note) {
    addNote(track, note.getStart(), note.getEnd(), note.getNote(), note
        .getVelocity(), shiftNote);
  }

  /**
   * 半音単位でのシフト量（shiftNote）を指定すると、移調を行う。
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
    // Writes a note-on at start and a note-off at end on channel 0, at note + 12 + shiftNote. A
    // pitch or velocity outside 0 to 127 makes the first setMessage throw, so neither event is
    // added and only the stack trace is printed.
    ShortMessage noteOn = new ShortMessage();
    System.out.println("addnote:"+note + "," + (note + JAVA_NOTE_OFFSET + shiftNote));
    try {
      noteOn.setMessage(ShortMessage.NOTE_ON, note + JAVA_NOTE_OFFSET
          + shiftNote, velocity);

      track.add(new MidiEvent(noteOn, start));
      ShortMessage noteOff = new ShortMessage();
      noteOff.setMessage(ShortMessage.NOTE_OFF, note + JAVA_NOTE_OFFSET
          + shiftNote, 0);
      track.add(new MidiEvent(noteOff, end));
    } catch (InvalidMidiDataException e) {
      e.printStackTrace();
    }

  }

  /**
   * Parses signed semitone offsets such as "+4-3+7" into {4, -3, 7}. A sign applies to the number
   * that follows it, and unsigned numbers count as positive, so "4-3" gives {4, -3}. An empty
   * string gives an empty array.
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
      } else if (Character.isDigit(line.charAt(i))) {
        numLine = numLine + line.charAt(i);
      } else {
        log.warn("contain wrong char:" + line);
        // Parsing stops at the first character that is not a digit or sign; digits read before it
        // are still kept by the check below, so "3 5" gives {3}.
        break;
      }
    }
    // The final number has no following sign to flush it, so it is added here.
    if (numLine.length() > 0) {
      list.add(new Integer(Integer.parseInt(numLine)) * option);
      numLine = "";
    }
    return ArrayUtils.toPrimitive((Integer[]) list
        .toArray(new Integer[list.size()]));
  }

  public void makeMIDI(Double[] pitchs, File file) throws IOException {
    ESPS[] esps = new ESPS[pitchs.length];
    // Each slot gets a new ESPS before its pitch is set.
    for (int i = 0; i < pitchs.length; i++) {
      // Only the pitch is set. Velocity is still taken from defaultVelocity unless parseVelocity
      // is on.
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

  public static double noteNumberToPitch(int note) {
    // 添字を直す
    note = note - MIDI_OFFSET;
    // Accepts notes 21 through 108 (table size plus MIDI_OFFSET) and returns 0 outside that range;
    // for example, 69 gives 440.0.
    if ((note < 0) || (note >= note_pitchs.length)) {
      return 0;
    }

    return note_pitchs[note];
  }

  public int getShiftNote() {
    return shiftNote;
  }

  /**
   * Added to every note number when events are written, after scale filtering, so the filter
   * applies to the untransposed notes.
   */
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
   * Used only for the tempo meta event. Tick and millisecond conversions use cal_1000 instead.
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
   * The array is sorted in place by filterdNote.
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

  /**
   * chorusを指定すると、コーラス用のトラックを作成する。
   * 
   * @return chorusLine
   */

  public String getChorusLine() {
    return chorusLine;
  }

  /**
   * chorusを指定すると、コーラス用のトラックを作成する。
   * 
   * @param chorusLine
   *            chorusを設定。
   */
  public void setChorusLine(String chorusLine) {
    this.chorusLine = chorusLine;
  }

  public int getPertick() {
    return pertick;
  }

  /**
   * Changes the resolution and the frame length, but not cal_1000.
   */
  public void setPertick(int pertick) {
    this.pertick = pertick;
  }

  /**
   * Buffered voiced frames that had no pitch and no previous note. Null means nothing is buffered;
   * it is set back to null after each flush.
   */
  private List<NoteData> noVoices;

  /**
   * Last pitched note of the current run; 0 means no pitched frame since the last silence.
   */
  private int lastNote;

}
