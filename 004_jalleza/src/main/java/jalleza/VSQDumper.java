/*
 * Renders a MIDI file as text, with a "[new track]" header per track. Meta events become labeled
 * lines or raw "DM:" text. Status-0xB0 controller data goes to an NRPNParser and is printed after
 * the track, and other short messages are printed in hex. All bytes are decoded once as MS932 with
 * CRLF line ends.
 */
package jalleza;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import vsq.HexDump;
import vsq.NRPNData;
import vsq.NRPNParser;
import vsq.NRPNUtils;

public class VSQDumper {

	private boolean keepMetaHeader = false;
	private boolean showNRPN = true;

	private String chopMetaHeader(final String message) {
		String result = message;
		if (result.length() > 1) {
			result = result.substring(1);
		}
		if (result.startsWith("DM:")) {
			return result.substring("DM:0001:?\u007f".length());
		} else {
			return result;
		}
	}

	public String toDumpText(final File file) {

		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			bout.write("#parser akj vsqtotxt\n".getBytes());
			final Sequence seq = MidiSystem.getSequence(file);
			final Track[] tracks = seq.getTracks();
			for (int i = 0; i < tracks.length; i++) {
				bout.write(("[new track]" + i + "\n").getBytes());
				final int size = tracks[i].size();
				// A new parser per track, so NRPN state never carries into the next track.
				final NRPNParser parser = new NRPNParser();
				for (int j = 0; j < size; j++) {
					final MidiEvent event = tracks[i].get(j);
					final MidiMessage message = event.getMessage();
					if (message instanceof MetaMessage) {
						if (keepMetaHeader) {
							bout.write(("meta:" + new String(message.getMessage()) + "\n").getBytes());
						} else {
							final byte[] bytes = metaToTextByte(message.getMessage());
							bout.write(bytes);
						}
					} else if (message instanceof ShortMessage) {
						final ShortMessage shortMessage = (ShortMessage) message;
						// Matches status 0xB0 only, so controllers on other channels print as
						// othermessage lines.
						if (shortMessage.getStatus() == 0xb0) {
							parser.addData(shortMessage.getData1(), shortMessage.getData2());
						} else {
							final String text = "othermessage:" + Integer.toHexString(shortMessage.getStatus()) + ","
									+ shortMessage.getData1() + "(" + Integer.toHexString(shortMessage.getData1()) + ")"
									+ "," + shortMessage.getData2() + "("
									+ Integer.toHexString(shortMessage.getData2()) + ")";
							bout.write((text + "\n").getBytes());
						}
					} else {
						bout.write(("other:" + new String(message.getMessage()) + "\n").getBytes());
					}

				}
				if (showNRPN) {
					final List<NRPNData> datas = parser.getNRPNDatas();
					for (int j = 0; j < datas.size(); j++) {
						final NRPNData data = datas.get(j);
						bout.write((NRPNUtils.toLogMessage(data) + "\n").getBytes());
					}
				}
				bout.write(("\n").getBytes());
			}
		} catch (final InvalidMidiDataException e) {
			// After a failure, the text gathered so far is still returned.
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return new String(bout.toByteArray(), java.nio.charset.Charset.forName("MS932")).replace("\n", "\r\n");
	}

	/**
	 * Assumes a one-byte length at index 2. "DM:" text yields only its payload with no label or
	 * newline, so chunks run together. Other text events and unknown types fall through to a hex
	 * dump.
	 */
	public static byte[] metaToTextByte(final byte[] bytes) {
		if (bytes.length < 2) {
			return ("meta:" + HexDump.dump(bytes) + "\n" + new String(bytes) + "\n").getBytes();
		} else if (bytes[1] == 0x01) {
			final String tmp = new String(bytes, 3, bytes.length - 3);
			if (tmp.startsWith("DM:")) {

				final int nbyte = bytes.length - (3 + "DM:0001:".length());
				final byte[] ret = new byte[nbyte];
				for (int i = 0; i < ret.length; i++) {
					ret[i] = bytes[i + (3 + "DM:0001:".length())];
				}
				return ret;
			}
		} else if (bytes[1] == 0x03) {
			return ("[meta-title]" + new String(bytes, 3, bytes.length - 3) + "\n").getBytes();
		} else if (bytes[1] == 0x51) {
			return ("[meta-tempo]" + toTempo(0xff & bytes[3], 0xff & bytes[4], 0xff & bytes[5]) + "\n").getBytes();
		} else if (bytes[1] == 0x2f) {
			return ("[meta-track-end]\n").getBytes();
		} else if (bytes[1] == 0x58) {
			// Bytes 4, 2, 24, 8 give "[meta-metor]4/4 24-8".
			return ("[meta-metor]" + bytes[3] + "/" + (int) Math.pow(2, bytes[4]) + " " + bytes[5] + "-" + bytes[6]
					+ "\n").getBytes();
		}
		return ("meta:" + HexDump.dump(bytes) + "\n" + new String(bytes) + "\n").getBytes();
	}

	/**
	 * Uses integer division, so 500000 gives 120.0, and zero throws ArithmeticException.
	 */
	public static double toTempo(final int high, final int middle, final int low) {
		final int temp = (high << 16) | (middle << 8) | low;
		return 60000000L / temp;
	}

}
