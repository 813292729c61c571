/*
 * Converts between a JallezaMIDI model and a type-1 MIDI file. write makes a master track holding
 * the title, tempo, time signature and track end, all at tick 0. Each JallezaTrack then becomes
 * one MIDI track whose INI-style text is encoded as Shift_JIS and cut into numbered "DM:nnnn:"
 * text meta events. read goes the other way: the first track gives title, tempo and meter, and
 * each later track is rebuilt from its EventList entries, which point to note sections and lyric
 * handle sections.
 */
package jalleza;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts between a JallezaMIDI model and a standard MIDI file whose first track holds title,
 * tempo and meter and whose later tracks carry text data split into "DM:nnnn:" meta text events.
 */
public class JallezaSystem
{
	public static Log log = LogFactory.getLog(JallezaSystem.class);

	/**
	 * Byte length of the "DM:" prefix, four-digit number and colon that starts each chunk; payload
	 * bytes are copied in just after it.
	 */
	private final static int DM_HEADER_SIZE = "DM:0000:".getBytes().length;

	public final static String META_TITLE  = "meta-title";
	public final static String META_TEMPO  = "meta-tempo";
	public final static String META_METOR  = "meta-metor";
	public final static String META_TRACK_END = "meta-track-end";

	public static final int write(JallezaMIDI vmidi, File file) throws IOException
	{
		Sequence sequence = null;
		try {
			// PPQ resolution, so getPerTick is the number of ticks per quarter note.
			sequence = new Sequence(Sequence.PPQ, vmidi.getPerTick());
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
		// Master Track
		Track track = sequence.createTrack();

		track.add(new MidiEvent(JallezaMIDI.getTitleMessage(vmidi.getTitle()),             0));
		track.add(new MidiEvent(vmidi.getTempoMessage(),     0));
		track.add(new MidiEvent(vmidi.getTimeSignatureMessage(), 0));
		track.add(new MidiEvent(JallezaMIDI.getTrackEndMessage(), 0));

		List tracks = vmidi.getTracks();
		for (int i = 0; i < tracks.size(); i++) {
			// Voice Track
			track = sequence.createTrack();
			JallezaTrack vtrack = (JallezaTrack) tracks.get(i);
			String buffer = vtrack.getCommonData();
			// Only the first voice track carries the Master and Mixer sections, and the mixer text
			// is built from the whole track list.
			if (i == 0) {
				buffer += vmidi.getMaster().getMasterData();
				buffer += vmidi.getMixer().getMixerData(tracks);
			}
			buffer += vtrack.getEventListData();
			try {

				// Splitting is done on these encoded bytes, not on characters, so a multi-byte
				// character can straddle two chunks.
				byte[] bytes = buffer.getBytes("SJIS");

				int offset  = 0;
				// payload bytes per "DM:nnnn:" meta text chunk
				int dataLength = 119;
				// Counts chunks within this one track, not MIDI tracks; for a 300-byte buffer it
				// yields DM:0000 and DM:0001 with 119 bytes each, then DM:0002 with the last 62.
				int trackNo = 0;
				track.add(new MidiEvent(JallezaMIDI.getTitleMessage(vtrack.getName()), 0));
				while (offset < bytes.length) {

					// The last chunk takes whatever is left, so it can be shorter than 119 bytes.
					int dataNum = Math.min(dataLength, bytes.length - offset);

					byte[] head = ("DM:" + toId(trackNo) + ":").getBytes();
					byte[] data = new byte[DM_HEADER_SIZE + dataNum];

					for (int j = 0; j < head.length; j++) {
						data[j] = head[j];
					}
					for (int j = 0; j < dataNum; j++) {
						data[DM_HEADER_SIZE + j] = bytes[offset + j];
					}

					MetaMessage mm = new MetaMessage();
					try {
						// Type 0x01 is the standard MIDI text meta event.
						mm.setMessage(0x01, data, data.length);
					} catch (InvalidMidiDataException e) {
						e.printStackTrace();
					}
					track.add(new MidiEvent(mm, 0));

					offset += dataNum;
					trackNo++;
				}

				track.add(new MidiEvent(JallezaMIDI.getTrackEndMessage(), 0));

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return MidiSystem.write(sequence, 1, file);
	}

	/**
	 * Left-pads with zeros to at least four digits: 7 gives "0007", and 12345 stays "12345".
	 */
	private static String toId(int no)
	{
		String ret = "" + no;
		while (ret.length() < 4) {
			ret = "0" + ret;
		}
		return ret;
	}

	/**
	 * The three bytes form a big-endian count of microseconds per quarter note, and 60,000,000
	 * divided by it gives beats per minute; for example, 0x07A120 = 500000 gives 120.0. The
	 * division is integer, so the result has no fraction.
	 */
	private static double toTempo(int a, int b, int c)
	{
		return (double) ((60 * 1000 * 1000) / ((a << 16) | ((b << 8) | c)));
	}

	/**
	 * Expects two space-separated "a/b" pairs, such as "3/4 24/8", which gives {3,4,24,8}. A null
	 * input, or one that does not have exactly two parts, leaves all four zero. A pair without
	 * exactly one slash leaves its two slots zero, and non-numeric text throws
	 * NumberFormatException.
	 */
	private static int[] toMeters(String metor)
	{
		int[] ret = new int[4];
		if (metor == null) {
			return ret;
		}
		String[] strArray = metor.split(" ");
		if (strArray.length == 2) {
			String[] tmpArray1 = strArray[0].split("/");
			if (tmpArray1.length == 2) {
				ret[0] = Integer.parseInt(tmpArray1[0]);
				ret[1] = Integer.parseInt(tmpArray1[1]);
			}
			String[] tmpArray2 = strArray[1].split("/");
			if (tmpArray2.length == 2) {
				ret[2] = Integer.parseInt(tmpArray2[0]);
				ret[3] = Integer.parseInt(tmpArray2[1]);
			}
		}
		return ret;
	}

	private static JallezaTrack cloneTrack(JallezaTrack track)
	{
		JallezaTrack ret = new JallezaTrack();
		return ret;
	}

	/**
	 * The new track is added to the model before it is filled. A Master PreMeasure value sets the
	 * model's pre-measure, falling back to 4 if it does not parse. Each EventList entry name must
	 * be an integer tick; entries whose name does not parse are logged and skipped.
	 */
	private static void addTrack(JallezaMIDI vmidi, Track track)
	{
		JallezaMetaTextData vmetaTextData = new JallezaMetaTextData(track);

		JallezaTrack vtrack = new JallezaTrack();
		vmidi.addTrack(vtrack);
		String masterData = vmetaTextData.getText("Master");
		if (masterData != null) {
			JallezaMetaTextData.NameAndValue[] nvArray = JallezaMetaTextData.toNameAndValues(masterData);
			for (int i = 0; i < nvArray.length; i++) {
				if (nvArray[i].getName().equals("PreMeasure")) {
					int preMesure = 4;
					try {
						preMesure = Integer.parseInt(nvArray[i].getValue());
					} catch (Exception e) {
						log.warn("invalid PreMeasure:" + nvArray[i].getName() + "," + nvArray[i].getValue());
					}
					vmidi.getMaster().setPreMeasure(preMesure);
				}
			}
		}
		String eventListData = vmetaTextData.getText("EventList");
		if (eventListData != null) {
			JallezaMetaTextData.NameAndValue[] nvArray = JallezaMetaTextData.toNameAndValues(eventListData);
			for (int i = 0; i < nvArray.length; i++) {
				int pos = -1;
				try {
					pos = Integer.parseInt(nvArray[i].getName());
				} catch (Exception e) {
					log.warn("invalid value:" + nvArray[i].getName());
				}
				if (pos != -1) {
					JallezaNote vnote = toNote(nvArray[i].getValue(), pos, vmetaTextData);
					if (vnote != null) {
						vtrack.addNote(vnote);
					}
				}
			}
		}
		return;
	}

	/**
	 * Returns null when the referenced section is absent, when start is 0 (the tick-0 entry
	 * written by JallezaTrack is the singer event), or when Length, Note# or Dynamics does not
	 * parse. It also returns null when LyricHandle or its section is missing.
	 */
	private static JallezaNote toNote(String idValue, int start, JallezaMetaTextData vmetaTextData)
	{
		JallezaNote note = null;
		String eventListData = vmetaTextData.getText(idValue);
		int noteNo   = 0;
		String label = null;
		String phon  = null;
		int length  = 0;
		int dynamics = 0;
		String lyricHandleIdValue = null;
		if ((eventListData != null) && (start != 0)) {
			Map map         = JallezaMetaTextData.toNameAndValueMap(eventListData);
			String lyriHandleData = null;
			try {
				length   = Integer.parseInt((String) map.get("Length"));
				noteNo   = Integer.parseInt((String) map.get("Note#"));
				dynamics = Integer.parseInt((String) map.get("Dynamics"));
				lyricHandleIdValue = (String) map.get("LyricHandle");
				if (lyricHandleIdValue == null) {
					throw new IOException("invalid LyricHandleValue");
				}
				lyriHandleData = vmetaTextData.getText(lyricHandleIdValue);
				if (lyriHandleData == null) {
					throw new IOException("invalid LyricHandle:" + lyricHandleIdValue);
				}
			} catch (Exception e) {
				log.warn(e.getMessage() + " idValue=" + eventListData);
				return null;
			}

			Map lyriHandle = JallezaMetaTextData.toNameAndValueMap(lyriHandleData);
			// L0 is split on commas, and the first two fields must be double-quoted, so "la","l
			// a",... gives the label la and the phonetics l a. A field without quotes is logged
			// and left null.
			String[] strArray = ((String)lyriHandle.get("L0")).split(",");
			if (strArray.length > 1) {
				String tmp = strArray[0];
				if (tmp.startsWith("\"") && tmp.endsWith("\"")) {
					label = tmp.substring(1, tmp.length() - 1);
				} else {
					log.warn("invalid label:" + tmp);
				}
				tmp = strArray[1];
				if (tmp.startsWith("\"") && tmp.endsWith("\"")) {
					phon = tmp.substring(1, tmp.length() - 1);
				} else {
					log.warn("invalid phonetics:" + tmp);
				}
			}
			note = new JallezaNote(noteNo, start, length, label, phon);
			note.setDynamics(dynamics);
		}
		return note;
	}

	/**
	 * Returns null when the file has fewer than two tracks. InvalidMidiDataException is rethrown
	 * as IOException with the same message.
	 */
	public static JallezaMIDI read(File file) throws IOException
	{
		JallezaMIDI vmidi = null;
		try {
			Sequence sequence = MidiSystem.getSequence(file);
			Track[] tracks = sequence.getTracks();
			if (tracks.length > 1) {
				vmidi = toMasterTrack(tracks[0]);
				for (int i = 1; i < tracks.length; i++) {
					addTrack(vmidi, tracks[i]);
				}
			}
		} catch (InvalidMidiDataException e) {
			throw new IOException(e.getMessage());
		}
		return vmidi;
	}

	private static JallezaMIDI toMasterTrack(Track track)
	{
		JallezaMIDI vmidi = new JallezaMIDI();
		JallezaMetaTextData vmetaTextData = new JallezaMetaTextData(track);
		vmidi.setTitle(vmetaTextData.getTitle());
		vmidi.setTempo(vmetaTextData.getTempo());
		// Slots are used in toMeters order: numerator, denominator, metronome, quarter notes.
		int[] metors = toMeters(vmetaTextData.getMetor());
		vmidi.setMeterNumerator(metors[0]);
		vmidi.setMeterDenominator(metors[1]);
		vmidi.setMetronome(metors[2]);
		vmidi.setQuarterNotes(metors[3]);
		return vmidi;
	}
}
