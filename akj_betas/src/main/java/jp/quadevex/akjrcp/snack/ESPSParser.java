package jp.quadevex.akjrcp.snack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads pitch2 output, one frame a line: "pitch voicing rms acpeak" (snack pitch -method esps).
 * Returns a Vector of ESPS; lines that are not four numbers are skipped.
 */
public class ESPSParser extends AbstractParser {
	@Override
	public Object parse(Reader reader) throws IOException {
		Vector<ESPS> ret = new Vector<ESPS>();
		BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null) {
			// trim comes first, or leading spaces would give an empty first field. Columns past
			// the fourth are ignored.
			String[] v = line.trim().split("\\s+");
			if (v.length < 4) {
				continue;
			}
			try {
				ESPS esps = new ESPS();
				esps.setPitch(Double.parseDouble(v[0]));
				// Above 0.5 counts as voiced, e.g. 1 is true and 0 is false.
				esps.setVoicing(Double.parseDouble(v[1]) > 0.5);
				esps.setMeasurements(Double.parseDouble(v[2]));
				esps.setCorrelation(Double.parseDouble(v[3]));
				ret.add(esps);
			} catch (NumberFormatException e) {
			}
		}
		// Closing here also closes the caller's reader.
		in.close();
		return ret;
	}
}
