/*
 * Checks GenericParameters' CSV form. Name and comment headers are escaped so the line holds no
 * comma or newline of its own. A list survives a round trip through the field editor's store
 * string and the table viewer's loader. toArgParams turns entries into command-line arguments.
 */
package jp.quadevex.akjrcp.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class GenericParametersTest {

	@Test
	void csvRoundTripKeepsEscapedHeader() {
		GenericParameters p = new GenericParameters();
		p.setName("small, fast");
		p.setComment("line1\nline2");
		p.set("vcodec", "libx264");
		String csv = GenericParameters.parametersToCsv(p);
		assertFalse(csv.contains("\n"));
		// In the header, the comma becomes %2C and the newline becomes a backslash followed by n.
		assertEquals(true, csv.startsWith("#name=small%2C fast,#comment=line1\\nline2,"));

		String store = GenericParametersFieldEditor.toStoreString(new GenericParameters[] { p, p });
		List<GenericParameters> list = GenericParametersTableViewer.loadList(store);
		assertEquals(2, list.size());
		GenericParameters q = list.get(1);
		assertEquals("small, fast", q.getName());
		assertEquals("line1\nline2", q.getComment());
		assertEquals("libx264", q.getParameters().get("vcodec"));
	}

	@Test
	void toArgParamsWritesFlagsAndSkipsSystemKeys() {
		// Worked input: "an" becomes the flag "-an", and "ab=128k" becomes "-ab" followed by
		// "128k". The empty entry, "vn=0", EXTENSION, name and comment give no argument.
		GenericParameters p = GenericParameters.csvToParameters("#name=a,#comment=,an,,vn=0,ab=128k,EXTENSION=mp4");
		String[] args = p.toArgParams();
		// Sorting makes the check independent of map order.
		Arrays.sort(args);
		assertArrayEquals(new String[] { "-ab", "-an", "128k" }, args);
	}
}
