/*
 * Holds a song's global settings (tempo, meter, ticks per quarter, lead-in measures) and its track
 * list, and turns them into MIDI meta messages or bracketed "[Section]" key=value text. Each
 * message builder returns a new MetaMessage, or prints the exception and returns null if the data
 * is rejected. Mixer reads per-track values from whatever track list it is handed.
 */
package jalleza;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;

public class JallezaMIDI {

	private String title = "Master Track";

	private Master master = new Master();

	private Mixer mixer = new Mixer();

	private List<JallezaTrack> tracks = new ArrayList<JallezaTrack>();

	public void addTrack(final JallezaTrack track) {
		this.tracks.add(track);
	}

	/**
	 * Returns the live list, so changes made through it alter the held tracks and the order in
	 * which Mixer numbers them.
	 */
	public List<JallezaTrack> getTracks() {
		return this.tracks;
	}

	private double tempo = 120.0;
	private int meterNumerator = 4;
	private int meterDenominator = 4;
	private int metronome = 24;
	private int quarterNotes = 8;

	/**
	 * Ticks per quarter note; it has no setter, so it stays 480.
	 */
	private int perTick = 480;

	/**
	 * Lead-in length in ticks: preMeasure measures of meterNumerator beats of perTick ticks each.
	 * With the defaults this is 4 * 480 * 4 = 7680.
	 */
	public int getOffsetTick() {
		return this.getMaster().getPreMeasure() * this.perTick * this.meterNumerator;
	}

	public double getTempo() {
		return this.tempo;
	}

	public void setTempo(final double tempo) {
		this.tempo = tempo;
	}

	public int getMeterNumerator() {
		return this.meterNumerator;
	}

	public void setMeterNumerator(final int meterNumerator) {
		this.meterNumerator = meterNumerator;
	}

	public int getMeterDenominator() {
		return this.meterDenominator;
	}

	public void setMeterDenominator(final int meterDenominator) {
		this.meterDenominator = meterDenominator;
	}

	public int getMetronome() {
		return this.metronome;
	}

	public void setMetronome(final int metronome) {
		this.metronome = metronome;
	}

	public int getQuarterNotes() {
		return this.quarterNotes;
	}

	public void setQuarterNotes(final int quarterNotes) {
		this.quarterNotes = quarterNotes;
	}

	public static MetaMessage getTrackEndMessage() {
		final MetaMessage message = new MetaMessage();
		try {
			message.setMessage(0x2f, new byte[0], 0);
			return message;
		} catch (final InvalidMidiDataException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static MetaMessage getTitleMessage(final String title) {
		final MetaMessage message = new MetaMessage();
		// Text is encoded with the platform default charset.
		final byte[] bytes = title.getBytes();
		try {
			message.setMessage(0x03, bytes, bytes.length);
			return message;
		} catch (final InvalidMidiDataException e) {
			e.printStackTrace();
		}
		return null;
	}

	public MetaMessage getTempoMessage() {
		final MetaMessage tempoMessage = new MetaMessage();
		// Microseconds per quarter note, truncated to int: 60000000 / 120.0 = 500000.
		final int tempo = (int) (60000000 / this.tempo);
		try {
			// Splits the value into three big-endian bytes, so 500000 gives 7, 161, 32 (0x07 0xA1
			// 0x20).
			tempoMessage.setMessage(0x51, new byte[] {(byte) (tempo / 256 / 256), (byte) (tempo % (256 * 256) / 256),
					(byte) (tempo % 256)
			}, 3);
			return tempoMessage;
		} catch (final InvalidMidiDataException e) {
			e.printStackTrace();
		}
		return null;
	}

	public MetaMessage getTimeSignatureMessage() {
		final MetaMessage message = new MetaMessage();
		// denominator is stored as its power of two, tried for at most 32 steps
		int denominatorCode = 0;
		int denominator = 1;
		// For 4 the loop runs twice and leaves denominatorCode at 2. A value the doubling never
		// meets leaves 32.
		for (int i = 0; i < 32 && denominator != this.meterDenominator; i++) {
			denominatorCode++;
			denominator *= 2;
		}
		// The defaults give bytes 4, 2, 24, 8. Each value is cut to its low byte.
		final byte[] bytes = new byte[] {(byte) this.meterNumerator, (byte) denominatorCode, (byte) this.metronome,
				(byte) this.quarterNotes
		};
		try {
			message.setMessage(0x58, bytes, bytes.length);
			return message;
		} catch (final InvalidMidiDataException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Non-static, so an instance needs an enclosing JallezaMIDI. Its preMeasure feeds
	 * getOffsetTick.
	 */
	public class Master {

		private int preMeasure = 4;

		public int getPreMeasure() {
			return this.preMeasure;
		}

		public void setPreMeasure(final int preMeasure) {
			this.preMeasure = preMeasure;
		}

		public String getMasterData() {
			final StringBuffer buffer = new StringBuffer();
			buffer.append("[Master]\n");
			buffer.append("PreMeasure=" + this.preMeasure + "\n");
			return buffer.toString();
		}
	}

	public class Mixer {

		private int masterFeder = 0;
		private int masterPanpot = 0;
		private int masterMute = 0;
		private int outputMode = 0;

		/**
		 * Tracks are numbered by list position from 0, giving Feder0, Panpot0 and so on. An empty
		 * list writes only the master lines and "Tracks=0".
		 */
		public String getMixerData(final List<JallezaTrack> tracks) {
			final StringBuffer buffer = new StringBuffer();
			buffer.append("[Mixer]\n");

			buffer.append("MasterFeder=" + this.masterFeder + "\n");
			buffer.append("MasterPanpot=" + this.masterPanpot + "\n");
			buffer.append("MasterMute=" + this.masterMute + "\n");

			buffer.append("OutputMode=" + this.outputMode + "\n");

			buffer.append("Tracks=" + tracks.size() + "\n");

			for (int i = 0; i < tracks.size(); i++) {
				final JallezaTrack track = tracks.get(i);
				buffer.append("Feder" + i + "=" + track.getFeder() + "\n");
				buffer.append("Panpot" + i + "=" + track.getPanpot() + "\n");
				buffer.append("Mute" + i + "=" + track.getMute() + "\n");
				buffer.append("Solo" + i + "=" + track.getSolo() + "\n");
			}
			return buffer.toString();
		}
	}

	public Master getMaster() {
		return this.master;
	}

	public void setMaster(final Master master) {
		this.master = master;
	}

	public Mixer getMixer() {
		return this.mixer;
	}

	public void setMixer(final Mixer mixer) {
		this.mixer = mixer;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public int getPerTick() {
		return this.perTick;
	}
}
