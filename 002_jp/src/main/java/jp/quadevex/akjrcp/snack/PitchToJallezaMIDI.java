/*
 * Turns ESPS pitch-analysis frames and timed subtitle lyrics into a multi-track singing-voice
 * sequence and writes it with JallezaSystem. makeJallezaMIDI first creates the shared midi field.
 * It then groups analysis notes by subtitle in toNoteDataList, turns each note list into a track
 * in createJallezaTrack, and adds optional breath, stereo and harmony tracks built from the same
 * inputs. createJallezaTrack reads midi.getOffsetTick(), so it may only run after makeJallezaMIDI
 * has set the midi field. Each track carries notes with phonetics derived from hiragana lyrics,
 * plus per-tick dynamics and pitch-bend curves that normalizeDynamicsPBList and normalizePBList
 * can smooth.
 */
package jp.quadevex.akjrcp.snack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.commons.util.JapaneseUtils;
import jp.quadevex.akjrcp.subtitle.StandardSubObject;

import jalleza.AutoPhoneticsUtils;
import jalleza.ListValue;
import jalleza.PhoneticsUtils;
import jalleza.JallezaMIDI;
import jalleza.JallezaNote;
import jalleza.JallezaSystem;
import jalleza.JallezaTrack;

/**
 * 音程データからボーカロイドのMIDIを作ります。
 */
public class PitchToJallezaMIDI extends PitchToMIDI {

	/**
	 * ピッチベンドセンシビティ
	 */
	private int maxBendSens = 24;

	/**
	 * MIDIの空白時間。単位:measure
	 */
	private int preMeasure = 1;

	/**
	 * Breathiness値
	 */
	private int bre = 0;

	/**
	 * Brightness値
	 */
	private int bri = 64;

	/**
	 * Clearness値
	 */
	private int cle = 0;

	/**
	 * Opening値
	 */
	private int ope = 127;

	/**
	 * 基準性別値
	 */
	private int gender = 64;

	/**
	 * ポルタメント値
	 */
	private int por = 64;

	/**
	 * 息以外の音声の無い部分のDynamicsを無くすフラグ
	 */
	private boolean reduceNoVoice = true;

	/**
	 * 音程の細かいビブラートの有効フラグ。
	 */
	private boolean detailPitch;

	/**
	 * 音量の細かいビブラートの有効フラグ。
	 */
	private boolean detailDynamics;

	/**
	 * 音符の解像度
	 */
	private int detailLevel = 1;

	/**
	 * 音量の変化方法
	 */
	private String dynamicChangeStrategy;

	/**
	 * ステレオトラックを追加するかどうかのフラグ
	 */
	private boolean addStereoTrack;
	/**
	 * ステレオトラックのミキサー値
	 */
	private int stereoTrackMixer = -50;

	/**
	 * 息音声を別トラックとして吐き出すかどうかを決めるフラグ<br>
	 * これが有効だった場合、発生記号"br"から始まるものを全て別トラックとして吐き出します
	 */
	private boolean separateBreathTrack;

	/**
	 * 息トラックの音量を無視するかどうかのフラグ
	 */
	private boolean ignoreBreathDynamics = true;

	/**
	 * 息トラックのDynamics値
	 */
	private int defaultBreathDynamics = 32;

	/**
	 * 息音声を他トラックとして吐き出します。
	 */
	private boolean copyAsBreathTrack;

	/**
	 * 息トラックに使う発音記号
	 */
	private String copyAsBreathPhonetics = "br1";

	/**
	 * 息トラックに使う発音記号2
	 */
	private String copyAsBreathPhonetics2 = "br2";

	/**
	 * 息トラックの重ねトラックを作るかどうかのフラグ
	 */
	private boolean doubleBreathTrack;

	/**
	 * 分離した息トラックの重ねトラックを作るかどうかのフラグ
	 */
	private boolean doubleBreathOnSplit;

	/**
	 * ステレオトラックの割り振り
	 */
	private int stereoTrackPan = 64;

	/**
	 * N\の自動入力機能
	 */
	private boolean autoNNPhonetics;

	/**
	 * Overrides the base-class tick step for ESPS data: pertick is split into 16 parts and divided
	 * further by detailLevel, with integer division. With pertick 480, detailLevel 1 gives 30 and
	 * detailLevel 2 gives 15, so a larger detailLevel gives a finer step.
	 */
	@Override
	protected int getEspsesTick() {
		return pertick / (16 * detailLevel);
	}

	/**
	 * コンストラクタ
	 */
	public PitchToJallezaMIDI() {
		// Velocity is parsed because createJallezaTrack builds the dynamics curve from each
		// note's velocity samples.
		setParseVelocity(true);
	}

	/**
	 * ボーカロイドトラックの作成
	 *
	 * @param offset
	 * @param noteDataList
	 * @param currentShiftNote
	 * @return
	 */
	private JallezaTrack createJallezaTrack(final int offset, final List<NoteData> noteDataList,
			final int currentShiftNote) {
		// The six voice parameters are each written once, as a single point at offset, so they
		// hold for the whole track; only dynamics and pitch bend get per-note points below.
		final JallezaTrack track = new JallezaTrack();
		track.getEpRResidualBPList().add(new ListValue(offset, bre));
		track.getEpRESlopeBPList().add(new ListValue(offset, bri));
		track.getEpRESlopeDepthBPList().add(new ListValue(offset, cle));
		track.getOpeningBPList().add(new ListValue(offset, ope));
		track.getGenderFactorBPList().add(new ListValue(offset, gender));
		track.getPortamentoTimingBPList().add(new ListValue(offset, por));
		// Remembers the last sung character so that a "ー" note can reuse its vowel; starting at
		// "あ" means a leading "ー" is sung as the vowel of "あ".
		char lastChar = 'あ';
		for (int i = 0; i < noteDataList.size(); i++) {
			boolean noVoice = false;
			final NoteData note = noteDataList.get(i);
			// Converts analysis ticks to track ticks at 240 per pertick, shifted by offset. With
			// pertick 480 and offset 1920, a note from 960 to 1440 starts at 2400 and lasts 240.
			// The start goes through double, while the length stays in int arithmetic.
			final int startTick = offset + (int) (((double) note.getStart() * 240) / pertick);
			final int noteLength = ((note.getEnd() - note.getStart()) * 240) / pertick;
			// An empty or null lyric is replaced on the NoteData itself, so the list passed in is
			// changed and later readers of it see "あ".
			if (note.getComment() == null || note.getComment().equals("")) {
				note.setComment("あ");
			}
			// For "す", shouldNoVoice decides whether the fixed phonetic string "s S" replaces the
			// converted one; only this branch can set noVoice, which the dynamics block below
			// reads.
			if (note.getComment().equals("す")) {
				lastChar = note.getComment().charAt(0);
				if (shouldNoVoice(note)) {
					noVoice = true;
					// Every note is raised 12 semitones plus currentShiftNote: analysis note 57
					// with shift 0 becomes 69, and the up-harmony call with shift 12 gives 81.
					track.addNote(new JallezaNote(note.getNote() + 12 + currentShiftNote, startTick, noteLength, note
							.getComment(), "s S", defaultVelocity));
				} else {
					track.addNote(new JallezaNote(note.getNote() + 12 + currentShiftNote, startTick, noteLength, note
							.getComment(), PhoneticsUtils.hiraganaToPhonetics(note.getComment()), defaultVelocity));
				}
			} else if (note.getComment().equals("ー")) {
				// Sings the vowel of the previous lyric character; lastChar is not updated here,
				// so a run of "ー" notes all keep the same vowel, while each label stays "ー".
				final char comment = JapaneseUtils.getHiraganaVowel(lastChar);
				track.addNote(new JallezaNote(note.getNote() + 12 + currentShiftNote, startTick, noteLength,
						note.getComment(), PhoneticsUtils.hiraganaToPhonetics(new StringBuilder().append(comment)
								.toString()), defaultVelocity));
			} else {
				// For other lyrics the last character is remembered, so a multi-character lyric
				// passes the vowel of its final character on to a following "ー".
				if (note.getComment().equals("っ")) {
					lastChar = note.getComment().charAt(0);
				} else {
					lastChar = note.getComment().charAt(note.getComment().length() - 1);
				}
				track.addNote(new JallezaNote(note.getNote() + 12 + currentShiftNote, startTick, noteLength, note
						.getComment(), PhoneticsUtils.hiraganaToPhonetics(note.getComment()), defaultVelocity));
			}

			// Ticks per velocity sample, reused below as the spacing of pitch samples: a 240-tick
			// note with 8 velocity samples gives p = 30, so sample j lands at startTick + 30 * j.
			double p = (double) noteLength / note.getVelocityBent().size();
			if (detailDynamics) {
				for (int j = 0; j < note.getVelocityBent().size(); j++) {
					int v = note.getVelocityBent().get(j);
					// For a silent "す" with reduceNoVoice on, each level is raised to at least 3,
					// and the last sample becomes a falling ramp over p ticks, so the level fades
					// rather than stopping at one point.
					if (noVoice && reduceNoVoice) {
						if (v < 3) {
							v = 3;
						}
						if (j == note.getVelocityBent().size() - 1) {
							// Ramp slope per tick: with v = 30 and p = 30, s is 1 and the points
							// step through 30, 29, ... 1 at consecutive ticks. k runs while it is
							// below p, so a fractional p adds one more step.
							double s = v / p;
							for (int k = 0; k < p; k++) {
								double tmpv = (v - (s * k));
								track.getDynamicsBPList().add(
										new ListValue(startTick + (int) (j * p) + k, (int) tmpv));
							}
						} else {
							track.getDynamicsBPList().add(new ListValue(startTick + (int) (j * p), v));
						}
					} else {
						track.getDynamicsBPList().add(new ListValue(startTick + (int) (j * p), v));
					}
				}
			}
			// Each pitch sample becomes a bend value: the semitone distance from the note's own
			// pitch plus the sample's level, optionally averaged with its neighbours.
			if (detailPitch) {
				for (int j = 0; j < note.getPitchNoteDatas().size(); j++) {
					double offsetNote = 0.0;
					if (normalizePitch) {
						int count = 0;
						double total = 0;
						// The window covers k from j - range up to j + range - 1, so with range 1
						// it averages the previous and the current sample. Positions outside the
						// note count as 0 when containPitchOverRange is set, and are skipped
						// otherwise.
						for (int k = j - normalizePitchRange; k < j + normalizePitchRange; k++) {
							if (k >= 0 && k < note.getPitchNoteDatas().size()) {
								count++;
								final PitchNoteData data = note.getPitchNoteDatas().get(k);
								total += data.getNote() - note.getNote();
								total += data.getLevel();
							} else {
								if (containPitchOverRange) {
									count++;
									// range外は0
									total += 0;
								}
							}
						}
						offsetNote = (total / count);
					} else {
						final PitchNoteData data = note.getPitchNoteDatas().get(j);
						offsetNote = data.getNote() - note.getNote();
						offsetNote += data.getLevel();
					}
					// Semitones to bend units: 8191 / maxBendSens is integer division, giving 341
					// for the default 24, so an offset of 0.5 semitone gives 170 and 2 semitones
					// give 682.
					final int v = (int) ((8191 / maxBendSens) * offsetNote);
					final int tmp_location = startTick + (int) (j * p);
					// When this sample falls on the same tick as the zero reset left by the
					// previous note, that reset is dropped so two points do not share one tick.
					// The check runs only once the list holds more than one point.
					if (track.getPitchBendBPList().size() > 1) {
						ListValue last = track.getPitchBendBPList().get(track.getPitchBendBPList().size() - 1);
						if (last.getLocation() == tmp_location && last.getValue() == 0) {
							track.getPitchBendBPList().remove(track.getPitchBendBPList().size() - 1);
							log.trace(new StringBuilder("duplicated remove last:").append(tmp_location).toString());
						}
					}
					track.getPitchBendBPList().add(new ListValue(tmp_location, v));
				}
				// Each note returns bend to 0 at its end tick and writes maxBendSens at its start,
				// so the written sensitivity matches the divisor used above.
				track.getPitchBendBPList().add(new ListValue(startTick + noteLength, 0));
				track.getPitchBendSensBPList().add(new ListValue(startTick, maxBendSens));
			}
		}

		// ===============
		// 歌以外（休符部分）の波形の振幅を0に制限する処理
		//
		int vmargin = 200;
		// This needs at least one note in the track. makeJallezaMIDI only calls this after
		// checking that the list is non-empty.
		final int noteStart = track.getNotes().get(0).getStart();
		// noteEnd is the end of the last note in list order; together with noteStart it bounds the
		// smoothing windows below.
		final JallezaNote lastNote = track.getNotes().get(track.getNotes().size() - 1);
		final int noteEnd = lastNote.getStart() + lastNote.getLength();
		// Dynamics smoothing runs only with detailDynamics on. If it throws, the trace is printed
		// and the unsmoothed curve is kept, because the list is cleared only after a result comes
		// back. A normalizeVolumeRange of 0 ends here, because the averaging divides by a zero
		// count.
		if (detailDynamics && normalizeVolume) {
			try {
				final List<ListValue> newList = normalizeDynamicsPBList(track.getDynamicsBPList(), noteStart, noteEnd,
						vmargin, normalizeVolumeRange, midi.getOffsetTick());
				track.getDynamicsBPList().clear();
				for (int i = 0; i < newList.size(); i++) {
					track.getDynamicsBPList().add(newList.get(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Pitch smoothing runs when detailPitch is on and finalNormalizePitchRange is nonzero.
		// normalizePBList needs a non-empty list, and that holds because each note above adds at
		// least its end-of-note zero.
		if (detailPitch && finalNormalizePitchRange != 0) {
			final List<ListValue> newPList = normalizePBList(track.getPitchBendBPList(), noteStart, noteEnd, vmargin,
					finalNormalizePitchRange, midi.getOffsetTick());
			track.getPitchBendBPList().clear();
			for (int i = 0; i < newPList.size(); i++) {
				track.getPitchBendBPList().add(newPList.get(i));
			}
		}
		// If the first dynamics point lies after offset, a 0 point is put in front at offset, so
		// the level before the first note is set to silence.
		if (detailDynamics && track.getDynamicsBPList().size() > 0) {
			final ListValue value = track.getDynamicsBPList().get(0);
			if (value.getLocation() != offset) {
				final ListValue zero = new ListValue(offset, 0);
				track.getDynamicsBPList().add(0, zero);
			}
		}
		return track;
	}

	/**
	 * DynamicsのBPListを平均化
	 *
	 * @param list
	 * @param noteStart
	 * @param noteEnd
	 * @param margin
	 * @param range
	 * @param minTick
	 * @return
	 */
	public List<ListValue> normalizeDynamicsPBList(final List<ListValue> list, final int noteStart, final int noteEnd,
			final int margin, final int range, final int minTick) {
		// Resamples the step curve onto one slot per tick from noteStart - margin to noteEnd +
		// margin and zeroes every slot outside the notes. It optionally reshapes the slots with
		// ValueChangingTool, smooths them with a moving average and returns only the points where
		// the smoothed value changes. An empty list is returned as it is.
		if (list.size() == 0) {
			return list;
		}
		final List<ListValue> newList = new ArrayList<ListValue>();
		final ListValue[] lvalue = list.toArray(new ListValue[list.size()]);
		final int startPosition = noteStart - margin;
		final int endPosition = noteEnd + margin;
		// One slot per tick: with noteStart 480, noteEnd 1440 and margin 200, the array has 1360
		// slots covering ticks 280 to 1639.
		int[] volumeValues = new int[endPosition - startPosition];
		int lvalueIndex = 0;
		int lastValue = lvalue[0].getValue();
		// Inside the notes, each slot takes lastValue before the index may advance, and the index
		// moves once the position passes the next point's location, so a point at tick L first
		// shows at L + 2. Slots before the first point's location still get its value, and the
		// index moves at most one point per tick.
		for (int j = 0; j < volumeValues.length; j++) {
			long position = startPosition + j;
			if (position >= noteStart && position <= noteEnd) {
				volumeValues[j] = lastValue;
				if (lvalueIndex < lvalue.length - 1) {
					if (position > lvalue[lvalueIndex + 1].getLocation()) {
						lvalueIndex++;
						lastValue = lvalue[lvalueIndex].getValue();
					}
				}
			} else {
				volumeValues[j] = 0;
			}
		}
		// A null strategy skips the reshaping; otherwise ValueChangingTool, built with 127 and the
		// strategy name, returns the array that is smoothed next.
		if (dynamicChangeStrategy != null) {
			final ValueChangingTool vtool = new ValueChangingTool(127, dynamicChangeStrategy);
			volumeValues = vtool.change(volumeValues);
		}
		final int[] normalizedVolume = new int[volumeValues.length];
		// Moving average over k from j - range to j + range - 1 with integer division, so range 1
		// turns 0, 100, 100 into 0, 50, 100. Slots past either end are left out of the count, so
		// the edges average fewer values.
		for (int j = 0; j < volumeValues.length; j++) {
			int c = 0;
			int t = 0;
			for (int k = j - range; k < j + range; k++) {
				if (k >= 0 && k < volumeValues.length) {
					c++;
					t += volumeValues[k];
				}
			}
			normalizedVolume[j] = t / c;
		}
		// Points are written only where the smoothed value changes, which leaves one point per
		// flat stretch; positions below minTick update last but are not written.
		int last = -1;
		for (int i = 0; i < volumeValues.length; i++) {
			int position = startPosition + i;
			if (last != normalizedVolume[i]) {
				if (position >= minTick) {
					newList.add(new ListValue(position, normalizedVolume[i]));
				}
				last = normalizedVolume[i];
			}
		}
		return newList;
	}

	/**
	 * PitchBendのBPListを平均化
	 *
	 * @param list
	 * @param noteStart
	 * @param noteEnd
	 * @param margin
	 * @param range
	 * @param minTick
	 * @return
	 */
	public static List<ListValue> normalizePBList(final List<ListValue> list, final int noteStart, final int noteEnd,
			final int margin, final int range, final int minTick) {
		// Same resampling, moving average and change-only output as normalizeDynamicsPBList,
		// without the ValueChangingTool step and without the empty-list check, so list must hold
		// at least one point. Being static, it reads no instance settings.
		final List<ListValue> newList = new ArrayList<ListValue>();
		final ListValue[] lvalue = list.toArray(new ListValue[list.size()]);
		final int startPosition = noteStart - margin;
		final int endPosition = noteEnd + margin;
		final int[] volumeValues = new int[endPosition - startPosition];
		int lvalueIndex = 0;
		int lastValue = lvalue[0].getValue();
		for (int j = 0; j < volumeValues.length; j++) {
			long position = startPosition + j;
			if (position >= noteStart && position <= noteEnd) {
				volumeValues[j] = lastValue;
				if (lvalueIndex < lvalue.length - 1) {
					if (position > lvalue[lvalueIndex + 1].getLocation()) {
						lvalueIndex++;
						lastValue = lvalue[lvalueIndex].getValue();
					}
				}
			} else {
				// Slots outside the notes are 0, meaning no bend, so the average pulls the bend
				// toward 0 within range ticks of the first note's start.
				volumeValues[j] = 0;
			}
		}
		final int[] normalizedVolume = new int[volumeValues.length];
		for (int j = 0; j < volumeValues.length; j++) {
			int c = 0;
			int t = 0;
			for (int k = j - range; k < j + range; k++) {
				if (k >= 0 && k < volumeValues.length) {
					c++;
					t += volumeValues[k];
				}
			}
			normalizedVolume[j] = t / c;
		}
		int last = -1;
		for (int i = 0; i < volumeValues.length; i++) {
			int position = startPosition + i;
			if (last != normalizedVolume[i]) {
				if (position >= minTick) {
					newList.add(new ListValue(position, normalizedVolume[i]));
				}
				last = normalizedVolume[i];
			}
		}
		return newList;
	}

	/**
	 * 音程の平均化で範囲外の部分を0として数えるかどうかのフラグ
	 */
	private boolean containPitchOverRange = true;

	private double overDriveVolume = 1.0;

	/**
	 * 最終の音程データの平均MIDIを作成するかどうかのフラグ
	 */
	private boolean finalNormalizePitch = false;
	/**
	 * 音程の平均に対しての範囲
	 */
	private int finalNormalizePitchRange = 1;

	/**
	 * 音程の平均に対しての範囲
	 */
	private int normalizePitchRange = 1;

	/**
	 * 音程のMIDIの均一化を行う
	 */
	private boolean normalizePitch = false;

	/**
	 * 音量のMIDIの均一化を行う
	 */
	private boolean normalizeVolume = false;

	/**
	 * 音量の平均に対しての範囲
	 */
	private int normalizeVolumeRange = 1;

	/**
	 * 下のはもりに使う音階フィルタ
	 */
	private int[] downHamoriScale = null;

	/**
	 * 上のはもりに使う音階フィルタ
	 */
	private int[] upHamoriScale = null;

	/**
	 * Fader level for the up-harmony track, passed to setFeder.
	 */
	private int upMixer = -200;

	/**
	 * Fader level for the down-harmony track, passed to setFeder.
	 */
	private int downMixer = -200;

	/**
	 * midi作成最中のデータとして使います。
	 */
	private JallezaMIDI midi;

	/**
	 * Groups analysis notes by subtitle and turns each subtitle into note data, in subtitle order.
	 * Each note goes to the first subtitle that inTime accepts and to no other, because of the
	 * break. Breath subtitles with ignoreBreathDynamics become one fixed note covering the whole
	 * subtitle. Subtitles with notes go to addAverageNote. A subtitle with no notes gives a short
	 * centred note only when forceInsert is set, and is dropped otherwise.
	 */
	@Override
	protected List<NoteData> toNoteDataList(final ESPS[] espses, final StandardSubObject[] subtitles,
			final int[] currentScaleFilter) {
		final NoteData[] notes = espsesToNote(espses, currentScaleFilter);
		// Raw generic array indexed like subtitles; an entry stays null when no note fell inside
		// that subtitle, and that null picks the branches below.
		final List<NoteData>[] subNotes = new ArrayList[subtitles.length];
		if (subtitles.length > 0) {
			for (int i = 0; i < notes.length; i++) {
				for (int j = 0; j < subtitles.length; j++) {
					if (inTime(notes[i], subtitles[j])) {
						log.trace(new StringBuilder("intime:").append(noteToMillisecond(notes[i].getStart())).append("-")
								.append(noteToMillisecond(notes[i].getEnd())).toString());
						if (subNotes[j] == null) {
							subNotes[j] = new ArrayList<NoteData>();
						}
						subNotes[j].add(notes[i]);
						break;
					}
				}
			}
		}
		final List<NoteData> noteDataList = new ArrayList<NoteData>();
		for (int i = 0; i < subNotes.length; i++) {
			// A breath subtitle is recognised from its text. Its note uses defaultNote through the
			// scale filter and puts defaultBreathDynamics in the slot where the forced note below
			// passes defaultVelocity; its comment is the subtitle text.
			if (isBreath(subtitles[i].getText()) && ignoreBreathDynamics) {
				// 音量を無視　息固定
				int startTick = timeToTick(subtitles[i].getStartTime());
				int endTick = timeToTick(subtitles[i].getEndTime());
				NoteData data = new NoteData(startTick, endTick, filterdNote(defaultNote, true, currentScaleFilter),
						defaultBreathDynamics);
				data.setComment(subtitles[i].getText());
				noteDataList.add(data);
			} else if (subNotes[i] != null) {
				addAverageNote(noteDataList, subNotes[i], subtitles[i], currentScaleFilter);
			} else {
				if (forceInsert) {
					// A placeholder of pertick / 16 ticks is centred in the subtitle: with pertick
					// 480, start 1000 and end 1200, minTick is 30 and the note runs from 1085 to
					// 1115.
					int minTick = pertick / 16;
					int startTick = timeToTick(subtitles[i].getStartTime());
					int endTick = timeToTick(subtitles[i].getEndTime());
					int stick = startTick + ((endTick - startTick - minTick) / 2);
					log.info(new StringBuilder("add empty note:s=").append(stick).toString());
					NoteData data = new NoteData(stick, stick + minTick, filterdNote(defaultNote, true, currentScaleFilter), defaultVelocity);
					data.setComment(subtitles[i].getText());
					noteDataList.add(data);
				}
			}
		}
		return noteDataList;
	}

	/**
	 * 息表現か否かを判別します。
	 *
	 * @param phonetics 発生記号
	 * @return true 息音声の場合
	 */
	public boolean isBreath(final String phonetics) {
		// Only the prefix is checked, so "br1", "br2" and any other text starting with "br" count
		// as breath; a null argument throws NullPointerException.
		if (phonetics.startsWith("br")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * ボーカロイドのMIDIを作ります<br>
	 * ESPSと字幕とを両方利用します
	 *
	 * @param espses
	 * @param subtitles
	 * @param file
	 * @throws IOException
	 */
	public void makeJallezaMIDI(final ESPS[] espses, final StandardSubObject[] subtitles, final File file)
			throws IOException {
		// The midi field has to be set before any createJallezaTrack call, because that method
		// reads its offset tick. The stages then run in a fixed order: main track, automatic "N\"
		// phonetics, breath split, breath copy, stereo pair, up and down harmony, and finally the
		// write. An empty note list writes no file and throws IOException.
		midi = new JallezaMIDI();
		midi.getMaster().setPreMeasure(preMeasure);
		final List<NoteData> noteDataList = toNoteDataList(espses, subtitles, scaleFilter);
		if (noteDataList.size() > 0) {
			// note ticks are halved (x240 per quarter of 480), so half the tempo keeps real time
			midi.setTempo(getTempo() / 2.0);
			final int offset = midi.getOffsetTick();
			log.trace("start create jalleza midi track");
			final JallezaTrack mainTrack = createJallezaTrack(offset, noteDataList, shiftNote);
			midi.addTrack(mainTrack);

			// Each note whose phonetics is exactly "n" is replaced using the next note's
			// phonetics, or with N\ when it is the last note. The loop goes forward, so the next
			// note is read before it is changed itself.
			if (autoNNPhonetics) {
				final JallezaNote[] notes = mainTrack.getNotes().toArray(new JallezaNote[mainTrack.getNotes().size()]);
				for (int i = 0; i < notes.length; i++) {
					if (notes[i].getPhonetics().equals("n")) {
						if (i == notes.length - 1) {
							notes[i].setPhonetics("N\\");
						} else {
							String newN = AutoPhoneticsUtils.toNNPhonetics(notes[i + 1].getPhonetics());
							notes[i].setPhonetics(newN);
						}
					}
				}
			}

			// 息トラック
			if (separateBreathTrack) {
				// メイントラックからの分離のみ
				final JallezaTrack breath = (JallezaTrack) mainTrack.clone();
				// Notes whose phonetics start with "br" move from the main track into breathNote;
				// the loop walks a copied array, so removing from the live list skips no entries.
				final JallezaNote[] notes = mainTrack.getNotes().toArray(new JallezaNote[mainTrack.getNotes().size()]);
				final List<JallezaNote> breathNote = new ArrayList<JallezaNote>();
				for (int i = 0; i < notes.length; i++) {
					JallezaNote note = notes[i];
					if (note.getPhonetics().startsWith("br")) {
						breathNote.add(note);
						mainTrack.getNotes().remove(note);
					}
				}
				// With ignoreBreathDynamics, the copied dynamics curve is replaced by one constant
				// point at offset.
				if (ignoreBreathDynamics) {
					breath.getDynamicsBPList().clear();
					breath.getDynamicsBPList().add(new ListValue(offset, defaultBreathDynamics));
				}
				// The breath track is added only when breath notes were found; its cloned note
				// list is emptied and refilled with just those notes. The name is set afterwards
				// either way, even when the track is not added.
				if (breathNote.size() > 0) {
					breath.getNotes().removeAll(breath.getNotes());
					for (int i = 0; i < breathNote.size(); i++) {
						final JallezaNote note = breathNote.get(i);
						breath.getNotes().add(note);
					}
					midi.addTrack(breath);
					// doubleBreathOnSplit moves every second breath note onto a further track
					// through doubleBreathTrack.
					if (doubleBreathOnSplit) {
						final JallezaTrack b2 = doubleBreathTrack(midi, breath);
						b2.setName("breath2");
					}
				}
				breath.setName("breath1");
			}
			// メイントラックがなければトラックを消す
			if (mainTrack.getNotes().size() == 0) {
				// Drops the main track when all its notes were moved to the breath track.
				midi.getTracks().remove(mainTrack);
			}
			// 息トラック
			if (copyAsBreathTrack && mainTrack.getNotes().size() > 0) {
				// 強制的にもう一度呼び直す
				toNoteDataList(espses, subtitles, scaleFilter);
				// Runs only while the main track still has notes. Every note of the cloned track
				// gets copyAsBreathPhonetics as both phonetics and label, so the breath track
				// follows the melody note for note.
				final JallezaTrack breath = (JallezaTrack) mainTrack.clone();
				final List<JallezaNote> notes = breath.getNotes();
				for (int i = 0; i < notes.size(); i++) {
					final JallezaNote note = notes.get(i);
					note.setPhonetics(copyAsBreathPhonetics);
					note.setLabel(copyAsBreathPhonetics);
				}
				if (ignoreBreathDynamics) {
					breath.getDynamicsBPList().clear();
					breath.getDynamicsBPList().add(new ListValue(offset, defaultBreathDynamics));
				}
				midi.addTrack(breath);
				breath.setName("breath3");
				if (doubleBreathTrack) {
					final JallezaTrack b2 = doubleBreathTrack(midi, breath);
					b2.setName("breath4");
				}
				// Notes that isBreath recognises are then removed from the main track, again
				// through a copied array.
				final JallezaNote[] mainNotes = mainTrack.getNotes()
						.toArray(new JallezaNote[mainTrack.getNotes().size()]);
				for (int i = 0; i < mainNotes.length; i++) {
					if (isBreath(mainNotes[i].getPhonetics())) {
						mainTrack.getNotes().remove(mainNotes[i]);
					}
				}
			}
			// メイントラックがなければトラックを消す
			if (mainTrack.getNotes().size() == 0) {
				// Checked again because the breath copy can empty the main track.
				midi.getTracks().remove(mainTrack);
			}
			// ステレオトラック
			if (addStereoTrack) {
				// 強制的にもう一度呼び直す
				final List<NoteData> upnoteDataList = toNoteDataList(espses, subtitles, scaleFilter);
				// Alternate notes go to the two sides: indices 0, 2, 4 to the right and 1, 3, 5 to
				// the left. The left track is built only when it has notes, because
				// createJallezaTrack reads the first note. The right side takes index 0, so it
				// holds a note whenever the recomputed list does.
				final List<NoteData> rightTrack = new ArrayList<NoteData>();
				final List<NoteData> leftTrack = new ArrayList<NoteData>();
				for (int i = 0; i < upnoteDataList.size(); i++) {
					if (i % 2 == 0) {
						rightTrack.add(upnoteDataList.get(i));
					} else {
						leftTrack.add(upnoteDataList.get(i));
					}

				}
				final JallezaTrack rtrack = createJallezaTrack(offset, rightTrack, shiftNote);
				// The right side pans to +stereoTrackPan and the left to its negative, both with
				// fader stereoTrackMixer.
				rtrack.setPanpot(stereoTrackPan);
				rtrack.setFeder(stereoTrackMixer);
				rtrack.setName("right");
				midi.addTrack(rtrack);
				if (leftTrack.size() > 0) {
					final JallezaTrack ltrack = createJallezaTrack(offset, leftTrack, shiftNote);
					ltrack.setPanpot(-stereoTrackPan);
					ltrack.setFeder(stereoTrackMixer);
					ltrack.setName("left");
					midi.addTrack(ltrack);
				}
			}
			// はもり
			if (upHamoriScale != null) {
				// 強制的にもう一度呼び直す
				final List<NoteData> upnoteDataList = toNoteDataList(espses, subtitles, upHamoriScale);
				// The up harmony picks notes through the upHamoriScale filter and sits one octave
				// higher through shiftNote + 12; the down harmony below mirrors it with
				// downHamoriScale and shiftNote - 12.
				final JallezaTrack uptrack = createJallezaTrack(offset, upnoteDataList, shiftNote + 12);
				uptrack.setName("up");
				uptrack.setFeder(upMixer);
				midi.addTrack(uptrack);
			}

			if (downHamoriScale != null) {
				// 強制的にもう一度呼び直す
				final List<NoteData> downupnoteDataList = toNoteDataList(espses, subtitles, downHamoriScale);
				final JallezaTrack downtrack = createJallezaTrack(offset, downupnoteDataList, shiftNote - 12);
				downtrack.setName("down");
				downtrack.setFeder(downMixer);
				midi.addTrack(downtrack);
			}
			// A write failure is printed and passed on to the caller.
			try {
				JallezaSystem.write(midi, file);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		} else {
			// Reached when toNoteDataList returns nothing, for example when there are no
			// subtitles.
			throw new IOException("data is empty");
		}
	}

	/**
	 * 息トラックの重ねを作成する
	 *
	 * @param midi
	 * @param breath
	 * @return
	 */
	private JallezaTrack doubleBreathTrack(final JallezaMIDI midi, final JallezaTrack breath) {
		// Splits breath by alternating notes: odd indices move to a cloned track and are renamed
		// to copyAsBreathPhonetics2, while even ones stay. With five notes, indices 1 and 3 move
		// and 0, 2, 4 remain. The new track is added to midi only if it received notes, but it is
		// returned either way so that the caller can name it.
		final JallezaTrack breath2 = (JallezaTrack) breath.clone();
		breath2.getNotes().clear();
		final JallezaNote[] bnotes = breath.getNotes().toArray(new JallezaNote[breath.getNotes().size()]);
		// 一つおきに重ねトラックへ移す
		for (int i = 0; i < bnotes.length; i++) {
			if (i % 2 == 1) {
				bnotes[i].setLabel(copyAsBreathPhonetics2);
				bnotes[i].setPhonetics(copyAsBreathPhonetics2);
				breath2.addNote(bnotes[i]);
				breath.getNotes().remove(bnotes[i]);
			}
		}
		if (breath2.getNotes().size() > 0) {
			midi.addTrack(breath2);
		}
		return breath2;
	}

	/**
	 * 音の無い歌無し部分かを判定
	 *
	 * @param note
	 * @return
	 */
	public boolean shouldNoVoice(final NoteData note) {
		// Checks only the second half of the pitch samples, starting at size / 2: with 7 samples
		// it looks at indices 3 to 6 and returns true only if each one is unvoiced. With no
		// samples both counts stay 0, so the result is true.
		int noVoices = 0;
		int s = note.getPitchNoteDatas().size() / 2;
		int index = 0;
		for (int j = s; j < note.getPitchNoteDatas().size(); j++) {
			final PitchNoteData data = note.getPitchNoteDatas().get(j);
			index++;
			if (data.isNoVoice()) {
				noVoices++;
			}
		}
		if (index == noVoices) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * createJallezaTrack reads this both as the divisor that scales semitones to bend units and as
	 * the sensitivity written at each note start.
	 */
	public int getMaxBendSens() {
		return maxBendSens;
	}

	public void setMaxBendSens(final int maxBendSens) {
		this.maxBendSens = maxBendSens;
	}

	public int getPreMeasure() {
		return preMeasure;
	}

	/**
	 * Copied into the master track when makeJallezaMIDI starts.
	 */
	public void setPreMeasure(final int preMeasure) {
		this.preMeasure = preMeasure;
	}

	/**
	 * Accessor pair for the gender field, which is written as the initial gender-factor point of
	 * every track.
	 */
	public int getGen() {
		return gender;
	}

	public void setGen(final int gender) {
		this.gender = gender;
	}

	public boolean isDetailPitch() {
		return detailPitch;
	}

	public void setDetailPitch(final boolean detailPitch) {
		this.detailPitch = detailPitch;
	}

	public boolean isDetailDynamics() {
		return detailDynamics;
	}

	public void setDetailDynamics(final boolean detailDynamics) {
		this.detailDynamics = detailDynamics;
	}

	public int getDetailLevel() {
		return detailLevel;
	}

	/**
	 * Must be positive for the division in getEspsesTick; larger values shorten the tick step.
	 */
	public void setDetailLevel(final int detailLevel) {
		this.detailLevel = detailLevel;
	}

	public int[] getDownHamoriScale() {
		return downHamoriScale;
	}

	/**
	 * A non-null scale makes makeJallezaMIDI add a down-harmony track; null skips it.
	 */
	public void setDownHamoriScale(final int[] downHamoriScale) {
		this.downHamoriScale = downHamoriScale;
	}

	public int[] getUpHamoriScale() {
		return upHamoriScale;
	}

	/**
	 * A non-null scale makes makeJallezaMIDI add an up-harmony track; null skips it.
	 */
	public void setUpHamoriScale(final int[] upHamoriScale) {
		this.upHamoriScale = upHamoriScale;
	}

	public int getUpMixer() {
		return upMixer;
	}

	public void setUpMixer(final int upMixer) {
		this.upMixer = upMixer;
	}

	public int getDownMixer() {
		return downMixer;
	}

	public void setDownMixer(final int downMixer) {
		this.downMixer = downMixer;
	}

	public int getNormalizePitchRange() {
		return normalizePitchRange;
	}

	/**
	 * Half-width of the pitch averaging window used when normalizePitch is on; the window spans 2
	 * * range sample positions.
	 */
	public void setNormalizePitchRange(final int normalizePitchRange) {
		this.normalizePitchRange = normalizePitchRange;
	}

	/**
	 * 音程のMIDIの均一化を行うかどうかのフラグ
	 *
	 * @return
	 */
	public boolean isNormalizePitch() {
		return normalizePitch;
	}

	public void setNormalizePitch(final boolean normalizePitch) {
		this.normalizePitch = normalizePitch;
	}

	public boolean isNormalizeVolume() {
		return normalizeVolume;
	}

	public void setNormalizeVolume(final boolean normalizeVolume) {
		this.normalizeVolume = normalizeVolume;
	}

	public int getNormalizeVolumeRange() {
		return normalizeVolumeRange;
	}

	/**
	 * Half-width of the dynamics moving average; 0 makes the averaging divide by zero, and the
	 * unsmoothed curve is kept.
	 */
	public void setNormalizeVolumeRange(final int normalizeVolumeRange) {
		this.normalizeVolumeRange = normalizeVolumeRange;
	}

	public boolean isContainPitchOverRange() {
		return containPitchOverRange;
	}

	public void setContainPitchOverRange(final boolean containPitchOverRange) {
		this.containPitchOverRange = containPitchOverRange;
	}

	public int getFinalNormalizePitchRange() {
		return finalNormalizePitchRange;
	}

	/**
	 * 0 turns off the final pitch smoothing in createJallezaTrack.
	 */
	public void setFinalNormalizePitchRange(final int finalNormalizePitchRange) {
		this.finalNormalizePitchRange = finalNormalizePitchRange;
	}

	/**
	 * 完成系の音程のNormalize化が有効かどうか
	 *
	 * @return
	 */
	public boolean isFinalNormalizePitch() {
		return finalNormalizePitch;
	}

	/**
	 * 完成系の音程のNormalize化が有効かどうかを設定する
	 *
	 * @param finalNormalizePitch
	 */
	public void setFinalNormalizePitch(boolean finalNormalizePitch) {
		this.finalNormalizePitch = finalNormalizePitch;
	}

	public String getDynamicChangeStrategy() {
		return dynamicChangeStrategy;
	}

	/**
	 * null skips the ValueChangingTool step in normalizeDynamicsPBList.
	 */
	public void setDynamicChangeStrategy(String dynamicChangeStrategy) {
		this.dynamicChangeStrategy = dynamicChangeStrategy;
	}

	/**
	 * ステレオトラックを作るかどうか
	 *
	 * @return
	 */
	public boolean isAddStereoTrack() {
		return addStereoTrack;
	}

	public void setAddStereoTrack(boolean addStereoTrack) {
		this.addStereoTrack = addStereoTrack;
	}

	public int getBre() {
		return bre;
	}

	public void setBre(int bre) {
		this.bre = bre;
	}

	public int getBri() {
		return bri;
	}

	public void setBri(int bri) {
		this.bri = bri;
	}

	public int getCle() {
		return cle;
	}

	public void setCle(int cle) {
		this.cle = cle;
	}

	public int getOpe() {
		return ope;
	}

	public void setOpe(int ope) {
		this.ope = ope;
	}

	public int getPor() {
		return por;
	}

	public void setPor(int por) {
		this.por = por;
	}

	public boolean isSeparateBreathTrack() {
		return separateBreathTrack;
	}

	public void setSeparateBreathTrack(boolean separateBreathTrack) {
		this.separateBreathTrack = separateBreathTrack;
	}

	/**
	 * 息トラックを別作成するかどうか。重ねもありますよ。
	 *
	 * @return
	 */
	public boolean isCopyAsBreathTrack() {
		return copyAsBreathTrack;
	}

	public void setCopyAsBreathTrack(boolean copyAsBreathTrack) {
		this.copyAsBreathTrack = copyAsBreathTrack;
	}

	/**
	 * 息の発音記号を指定します
	 *
	 * @return
	 */
	public String getCopyAsBreathPhonetics() {
		return copyAsBreathPhonetics;
	}

	/**
	 * Used as both phonetics and label of every note in the copied breath track.
	 */
	public void setCopyAsBreathPhonetics(String copyAsBreathPhonetics) {
		this.copyAsBreathPhonetics = copyAsBreathPhonetics;
	}

	public String getCopyAsBreathPhonetics2() {
		return copyAsBreathPhonetics2;
	}

	/**
	 * Given to the notes that doubleBreathTrack moves onto the second breath track.
	 */
	public void setCopyAsBreathPhonetics2(String copyAsBreathPhonetics2) {
		this.copyAsBreathPhonetics2 = copyAsBreathPhonetics2;
	}

	/**
	 * 息表現の音符二回当てを行うかどうか
	 *
	 * @return
	 */
	public boolean isDoubleBreathTrack() {
		return doubleBreathTrack;
	}

	public void setDoubleBreathTrack(boolean doubleBreathTrack) {
		this.doubleBreathTrack = doubleBreathTrack;
	}

	/**
	 * 息部分の強弱指定を無視するかどうか。
	 *
	 * @return
	 */
	public boolean isIgnoreBreathDynamics() {
		return ignoreBreathDynamics;
	}

	public void setIgnoreBreathDynamics(boolean ignoreBreathDynamics) {
		this.ignoreBreathDynamics = ignoreBreathDynamics;
	}

	/**
	 * 息トラックのDynamics値
	 *
	 * @return
	 */
	public int getDefaultBreathDynamics() {
		return defaultBreathDynamics;
	}

	/**
	 * Used both in the velocity slot of breath notes in toNoteDataList and as the constant
	 * dynamics of breath tracks.
	 */
	public void setDefaultBreathDynamics(int defaultBreathDynamics) {
		this.defaultBreathDynamics = defaultBreathDynamics;
	}

	public int getStereoTrackPan() {
		return stereoTrackPan;
	}

	/**
	 * The right stereo track uses this pan and the left one uses its negative.
	 */
	public void setStereoTrackPan(int stereoTrackPan) {
		this.stereoTrackPan = stereoTrackPan;
	}

	public int getStereoTrackMixer() {
		return stereoTrackMixer;
	}

	public void setStereoTrackMixer(int stereoTrackMixer) {
		this.stereoTrackMixer = stereoTrackMixer;
	}

	/**
	 * 発音記号「n」を次の音符に合わせて自動的に置き換えるかを決める。最後の音符では「N\」になる。
	 *
	 * @return
	 */
	public boolean isAutoNNPhonetics() {
		return autoNNPhonetics;
	}

	public void setAutoNNPhonetics(boolean autoNNPhonetics) {
		this.autoNNPhonetics = autoNNPhonetics;
	}

	/**
	 * 分離した息トラックの重ねトラックを作るかどうか。
	 *
	 * @return
	 */
	public boolean isDoubleBreathOnSplit() {
		return doubleBreathOnSplit;
	}

	/**
	 * Takes effect only when separateBreathTrack is set and breath notes were found.
	 */
	public void setDoubleBreathOnSplit(boolean doubleBreathOnSplit) {
		this.doubleBreathOnSplit = doubleBreathOnSplit;
	}

}
