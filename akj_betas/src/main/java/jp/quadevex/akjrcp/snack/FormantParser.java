package jp.quadevex.akjrcp.snack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the formant tool's output, one frame a line: "F1 F2 F3 F4 B1 B2 B3 B4". Returns Formant[];
 * lines that are not eight numbers are skipped.
 */
public class FormantParser extends AbstractParser {
	@Override
	public Object parse(Reader reader) throws IOException {
		List<Formant> ret = new ArrayList<Formant>();
		BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null) {
			// trim comes first, or leading spaces would give an empty first field.
			String[] v = line.trim().split("\\s+");
			if (v.length < 8) {
				continue;
			}
			try {
				Formant f = new Formant();
				for (int i = 0; i < 4; i++) {
					// The first four columns are formants; the next four are their bandwidths.
					f.setFormant(i, Double.parseDouble(v[i]));
					f.setBandwidth(i, Double.parseDouble(v[i + 4]));
				}
				ret.add(f);
			} catch (NumberFormatException e) {
			}
		}
		in.close();
		// Always an array, empty when no line matched. Closing here also closes the caller's
		// reader.
		return ret.toArray(new Formant[ret.size()]);
	}
}
