/*
 * Converts every ".mid" file in a folder into a text log of its events. For each track, meta and
 * other messages are written as raw text, while status 176 messages are fed to one NRPNParser per
 * track. The parser's collected NRPN entries are then appended after that track's events. Each log
 * is written to the output folder under the MIDI file's name plus ".txt".
 */
package test;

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

import org.apache.commons.io.FileUtils;

import vsq.NRPNData;
import vsq.NRPNParser;
import vsq.NRPNUtils;

public class MIDIRead
{
	public static void main(String[] args)
	{
		// args: folder to scan (only entries directly in it), folder for the results
		String path = args[0];
		File dir = new File(path);

		String[] list = dir.list();

		for (int k = 0; k < list.length; k++)
		{
			// Only the name is checked, case-sensitively, so ".MID" files and subfolders named
			// "x.mid" are treated differently.
			if (!list[k].endsWith(".mid"))
			{
				continue;
			}

			StringBuffer s1 = new StringBuffer();
			s1.append("#parser sample vsqtotxt\r\n");
			Sequence s;
			try
			{
				s = MidiSystem.getSequence(new File(dir, list[k]));
				Track[] tracks = s.getTracks();
				for (int i = 0; i < tracks.length; i++)
				{
					s1.append("[track]" + i + "\r\n");
					int size = tracks[i].size();
					// A fresh parser per track keeps NRPN state from carrying over between tracks.
					NRPNParser parser = new NRPNParser();
					for (int j = 0; j < size; j++)

					{
						MidiEvent event = tracks[i].get(j);
						MidiMessage m = event.getMessage();
						if (m instanceof MetaMessage)
						{
							s1.append("meta:" + new String(m.getMessage()) + "\r\n");
						}
						else if (m instanceof ShortMessage)
						{
							ShortMessage m2 = (ShortMessage) m;
							// 176 is 0xB0, a control change on the first MIDI channel. Control
							// changes on other channels fall to the "othermessage" branch instead
							// of the parser.
							if (m2.getStatus() == 176)
							{
								parser.addData(m2.getData1(), m2.getData2());
							}
							else
							{
								String v = "othermessage:" + Integer.toHexString(m2.getStatus())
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
								s1.append(v + "\r\n");
							}
						}
						else
						{
							s1.append("other:" + new String(m.getMessage())
									+ "\r\n");
						}
					}
					// Read only after the whole track has been fed, so the NRPN lines follow all
					// other lines of that track.
					List<NRPNData> datas = parser.getNRPNDatas();
					for (int j = 0; j < datas.size(); j++)
					{
						NRPNData d = datas.get(j);
						s1.append(NRPNUtils.toLogMessage(d) + "\r\n");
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
				// Runs even when reading failed, so a bad file still yields a log holding at least
				// the header line.
				FileUtils.writeStringToFile(new File(args[1], list[k] + ".txt"), s1.toString());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
