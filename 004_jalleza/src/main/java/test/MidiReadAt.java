/*
 * Dumps the tracks of one MIDI file as text: meta messages as a hex dump plus raw text, and every
 * short message as status, data1 and data2 in decimal and hex. The text is written to the output
 * folder and also printed. metaToText and toTempo are separate helpers that decode common meta
 * types into readable lines.
 */
package test;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.apache.commons.io.FileUtils;

import vsq.HexDump;
import vsq.NRPNParser;

public class MidiReadAt
{
	public static void main(String[] args)
	{
		String path = args[0];
		String fileName = new File(path).getName();
		StringBuffer s1 = new StringBuffer();
		try
		{
			// Only the one file given is dumped. The output name reuses its file name with a
			// "_dump.txt" suffix.
			Sequence s = MidiSystem.getSequence(new File(path));
			Track[] tracks = s.getTracks();
			for (int i = 0; i < tracks.length; i++)
			{
				s1.append("[track]" + i + "\n");
				int size = tracks[i].size();
				NRPNParser parser = new NRPNParser();
				for (int j = 0; j < size; j++)
				{
					MidiEvent event = tracks[i].get(j);
					MidiMessage m = event.getMessage();
					if (m instanceof MetaMessage)
					{
						String v = "metaMessage:(" + HexDump.dump(m.getMessage()) + "\n" + new String(m.getMessage());
						s1.append(v + ")\n");
					}
					else if (m instanceof ShortMessage)
					{
						ShortMessage m2 = (ShortMessage) m;
						String s2 = "shortMessage:" + Integer.toHexString(m2.getStatus())
								+ ","
								+ m2.getData1()
								+ "("
								+ Integer.toHexString(m2.getData1())
								+ ")"
								+ ","
								+ m2.getData2()
								+ "("
								+ Integer.toHexString(m2.getData2())
								+ ")";
						s1.append(s2 + "\n");
					}
					else
					{
						s1.append("other:" + new String(m.getMessage()) + "\n");
					}
				}
			}
		}
		catch (InvalidMidiDataException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// Written even after a read error, holding whatever was gathered before it.
			FileUtils.writeStringToFile(new File(args[1], fileName + "_dump.txt"), s1.toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		System.out.println(s1.toString());
	}

	/**
	 * Index 1 of a meta message is its type byte; types 1, 3, 81, 47 and 88 are decoded, and
	 * anything else, including type 1 text not starting with "DM:", falls to the hex dump at the
	 * end.
	 */
	public static String metaToText(byte[] data)
	{
		if (data.length < 2)
		{
			return "meta:" + HexDump.dump(data) + "\n" + new String(data) + "\n";
		}
		if (data[1] == 1)
		{
			String tmp = new String(data).substring(2);
			if (tmp.startsWith("DM:"))
			{
				// Drops the 8-character "DM:0001:" prefix and returns the rest with no trailing
				// newline.
				return tmp.substring("DM:0001:".length());
			}
		}
		else if (data[1] == 3)
		{
			return "[meta-title]" + new String(data).substring(2) + "\n";
		}
		else if (data[1] == 81)
		{
			// Bytes 3 to 5 hold microseconds per quarter note, high byte first; masking with 0xff
			// keeps each byte unsigned.
			return "[meta-tempo]" + toTempo(data[3] & 0xff, data[4] & 0xff, data[5] & 0xff) + "\n";

		}
		else if (data[1] == 47)
		{
			return "[meta-track-end]\n";
		}
		else if (data[1] == 88)
		{
			// Byte 4 is a power of two, so 2 gives a denominator of 4.
			return data[3] + "/" + (int) Math.pow(2, data[4]) + " metronome time="
					+ data[5] + " number of 32nd notes per MIDI quarter-note="
					+ data[6] + "\n";
		}
		return "meta:" + HexDump.dump(data) + "\n" + new String(data) + "\n";
	}

	public static double toTempo(int v1, int v2, int v3)
	{
		// Example: bytes 0x07, 0xA1, 0x20 give 500000, and 60000000 / 500000 is 120.
		int temp = (v1 << 16 | v2 << 8 | v3);
		// The division is done in int before widening to double, so the fraction is dropped; a
		// zero value throws ArithmeticException.
		return 60000000 / temp;
	}
}
