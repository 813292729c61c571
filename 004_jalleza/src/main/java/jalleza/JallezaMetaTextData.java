/*
 * Reads one MIDI track back into fields: title, tempo, time signature and end-of-track come from
 * their meta events. Text events starting with "DM:" lose their prefix and are joined into one
 * byte stream. After every event has been read, that stream is decoded as MS932 and split by
 * parseComment into "[Section]" blocks that getDataLabels lists and getText returns. The static
 * helpers turn a block's key=value lines into pairs or a map.
 */
package jalleza;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import vsq.HexDump;

public class JallezaMetaTextData {

	public static Log log = LogFactory.getLog(JallezaMetaTextData.class);
	private String title;

	private double tempo;
	private String metor;
	private String comment;
	private boolean trackEnded;

	private String[] dataLabels;
	private Map<String, String> datas = new HashMap<String, String>();

	public JallezaMetaTextData(final Track track) {
		final StringBuffer result = new StringBuffer();
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		final int size = track.size();
		for (int j = 0; j < size; j++) {
			final MidiEvent event = track.get(j);
			final MidiMessage message = event.getMessage();
			if (message instanceof MetaMessage) {
				// The full event holds 0xFF, the type at index 1 and a length byte at 2, so data
				// starts at index 3, which is where tempo and time signature are read.
				final byte[] bytes = message.getMessage();
				if (bytes.length < 2) {
					log.warn(" lack byte meta:" + HexDump.dump(bytes) + "\n" + new String(bytes));
				}
				final byte[] data = ((MetaMessage) message).getData();
				if (bytes[1] == 0x01) {
					final String tmp = new String(data);
					if (tmp.startsWith("DM:")) {
						result.append(tmp.substring(0));
						// Skips the eight bytes of "DM:0001:" whatever digits the chunk carries.
						final int offset = "DM:0001:".length();
						bout.write(data, offset, data.length - offset);
					}
				} else if (bytes[1] == 0x03) {
					this.title = new String(data);
				} else if (bytes[1] == 0x51) {
					this.tempo = toTempo(0xff & bytes[3], 0xff & bytes[4], 0xff & bytes[5]);
				} else if (bytes[1] == 0x2f) {
					this.trackEnded = true;
				} else if (bytes[1] == 0x58) {
					// Bytes 4, 2, 24, 8 give "4/4 24/8", because the second byte is a power of
					// two.
					this.metor = bytes[3] + "/" + (int) Math.pow(2, bytes[4]) + " " + bytes[5] + "/" + bytes[6];
				} else {
					log.warn(" unknon meta:" + HexDump.dump(bytes) + "\n" + new String(bytes));
				}

			} else if (message instanceof ShortMessage) {
				log.trace("shortMessage:" + message);
			} else {
				log.trace("otherMessage:" + message);

			}

		}
		// Decoding after joining keeps an MS932 character intact even if it was split across two
		// events.
		this.comment = new String(bout.toByteArray(), java.nio.charset.Charset.forName("MS932"));
		this.parseComment(this.comment);
	}

	/**
	 * Lines before the first "[...]" header are dropped. With no headers at all, the whole text is
	 * stored under "". An empty section is stored only if another header follows it. A repeated
	 * name is listed twice, while the map keeps its later body.
	 */
	public void parseComment(final String comment) {

		final List<String> names = new ArrayList<String>();
		final String[] lines = comment.split("\n");
		String currentTitle = "";
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("[") && lines[i].endsWith("]")) {
				if (!currentTitle.equals("")) {
					names.add(currentTitle);
					this.datas.put(currentTitle, buffer.toString());
				}
				final String title = lines[i].substring(1, lines[i].length() - 1);
				currentTitle = title;
				buffer = new StringBuffer();
			} else {
				buffer.append(lines[i] + "\n");
			}
		}
		if (buffer.length() > 0) {
			names.add(currentTitle);
			this.datas.put(currentTitle, buffer.toString());
		}
		this.dataLabels = names.toArray(new String[names.size()]);
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getMetor() {
		return this.metor;
	}

	public void setMetor(final String metor) {
		this.metor = metor;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}

	public boolean isTrackEnded() {
		return this.trackEnded;
	}

	public void setTrackEnded(final boolean trackEnded) {
		this.trackEnded = trackEnded;
	}

	public double getTempo() {
		return this.tempo;
	}

	public void setTempo(final double tempo) {
		this.tempo = tempo;
	}

	public String getText(final String key) {
		return this.datas.get(key);
	}

	/**
	 * Joins three bytes big-endian and divides as integers, so 500000 gives 120.0 and 461538 gives
	 * 130.0. A zero value throws ArithmeticException.
	 */
	public static double toTempo(final int high, final int middle, final int low) {
		final int temp = (high << 16) | (middle << 8) | low;
		return 60000000L / temp;
	}

	public String[] getDataLabels() {
		return this.dataLabels;
	}

	/**
	 * A line is kept only if splitting on "=" yields exactly two parts. Both "a=b=c" and "a=" are
	 * logged and skipped, since split drops trailing empty strings.
	 */
	public static NameAndValue[] toNameAndValues(final String text) {
		final List<NameAndValue> tmp = new ArrayList<NameAndValue>();

		final String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			final NameAndValue v = new NameAndValue(lines[i]);
			if (v.name != null) {
				tmp.add(v);
			} else {
				log.warn("invalid line:" + lines[i]);
			}
		}
		return tmp.toArray(new NameAndValue[tmp.size()]);
	}

	/**
	 * Uses the same two-part rule, but skips bad lines silently, and a repeated key keeps its last
	 * value.
	 */
	public static Map<String, String> toNameAndValueMap(final String text) {
		final Map<String, String> map = new HashMap<String, String>();

		final String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			final String[] vs = lines[i].split("=");
			if (vs.length == 2) {
				map.put(vs[0], vs[1]);
			}
		}
		return map;
	}

	public static class NameAndValue {

		private String name;
		private String value;

		/**
		 * name stays null on a bad line, which is how toNameAndValues detects it.
		 */
		public NameAndValue(final String line) {
			final String[] vs = line.split("=");
			if (vs.length == 2) {
				this.name = vs[0];
				this.value = vs[1];
			}
		}

		public String getName() {
			return this.name;
		}

		public void setName(final String name) {
			this.name = name;
		}

		public String getValue() {
			return this.value;
		}

		public void setValue(final String value) {
			this.value = value;
		}
	}
}
