/*
 * Tests inserting text into HTML at a target tag. TextInsertInputStream wraps a byte stream and,
 * at the target, writes the text before it, after it or in its place, encoded in the given
 * charset. The tab test builds a TextInsertTabBuilder tab on a store supplied by an anonymous
 * Akj_betasPlugin subclass. The tab first edits files in place with a .bkp copy, then writes into
 * an export folder.
 */
package jp.quadevex.akjrcp.textinsert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

import org.apache.commons.io.IOUtils;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TextInsertTest {
	static final Charset SJIS = Charset.forName("SJIS");

	static String insert(String html, String target, String text, int mode, boolean ignore, String charset) throws Exception {
		// Encodes the HTML in the charset, reads the whole wrapped stream and decodes it with the
		// same charset.
		TextInsertInputStream in = new TextInsertInputStream(new ByteArrayInputStream(html.getBytes(charset)), target, text, mode, charset);
		in.setIgnore(ignore);
		return new String(IOUtils.toByteArray(in), charset);
	}

	@Test
	void beforeAfterReplace() throws Exception {
		String html = "<p>a</p></BODY></html>";
		assertEquals("<p>a</p>X</BODY></html>", insert(html, "</body>", "X", TextInsertInputStream.BEFORE, true, "UTF-8"));
		assertEquals("<p>a</p></BODY>X</html>", insert(html, "</body>", "X", TextInsertInputStream.AFTER, true, "UTF-8"));
		assertEquals("<p>a</p>X</html>", insert(html, "</body>", "X", TextInsertInputStream.REPLACE, true, "UTF-8"));
		// case counts unless ignored; a partial match is passed through
		assertEquals(html, insert(html, "</body>", "X", TextInsertInputStream.BEFORE, false, "UTF-8"));
		// "</bo" matches a prefix and then breaks off. The bytes held during the partial match are
		// written out unchanged, and nothing is inserted.
		assertEquals("</bo</b>", insert("</bo</b>", "</body>", "X", TextInsertInputStream.BEFORE, true, "UTF-8"));
	}

	@Test
	void insertTextIsWrittenInTheChosenCharset() throws Exception {
		// The inserted text must be encoded as SJIS bytes, so the output equals the whole
		// SJIS-encoded string byte for byte.
		byte[] out = IOUtils.toByteArray(new TextInsertInputStream(new ByteArrayInputStream("日本</body>".getBytes(SJIS)),
				"</body>", "語", TextInsertInputStream.BEFORE, "SJIS"));
		assertArrayEquals("日本語</body>".getBytes(SJIS), out);
	}

	@Test
	void tabEditsInPlaceWithBackupOrIntoExportFolder(@TempDir File dir) throws Exception {
		final PreferenceStore store = new PreferenceStore();
		// The subclass supplies the store below and a printer. Settings changed in the store later
		// take effect on tabs built after the change.
		new Akj_betasPlugin() {
			public IPreferenceStore getPreferenceStore() { return store; }
			public SimpleProcessPrinter getProcessPrinter() { return new SimpleProcessPrinter(); }
		};
		File site = new File(dir, "site/sub");
		site.mkdirs();
		File page = new File(site, "a.html");
		Files.write(page.toPath(), "<body>x</body>".getBytes(SJIS));
		Files.write(new File(site, "b.txt").toPath(), "</body>".getBytes(SJIS));
		page.setLastModified(1000000000000L);

		Shell shell = new Shell(Display.getDefault());
		CTabFolder folder = new CTabFolder(shell, 0);
		new TextInsertTabBuilder().createTab(null, folder);
		TextInsertTabBuilder.TextInsertTab tab = (TextInsertTabBuilder.TextInsertTab) folder.getItem(0).getControl();
		assertTrue(tab.isCanConvert());
		// beforeConvert is called before inconvert in both runs below.
		tab.beforeConvert();
		tab.inconvert(new File(dir, "site"));
		// By default the comment is placed before </body> and the untouched original is kept as
		// a.html.bkp. b.txt holds the target too, but it is not changed.
		assertEquals("<body>x<!--put your code--></body>", new String(Files.readAllBytes(page.toPath()), SJIS));
		assertEquals("<body>x</body>", new String(Files.readAllBytes(new File(site, "a.html.bkp").toPath()), SJIS));
		assertEquals("</body>", new String(Files.readAllBytes(new File(site, "b.txt").toPath()), SJIS));

		// export folder: the dropped folder is mirrored below it and the source is left alone
		File export = new File(dir, "export");
		store.setValue("textinsert.directoryinfo.samefolder", false);
		store.setValue("textinsert.directoryinfo.directory", export.getAbsolutePath());
		export.mkdirs();
		// A fresh tab is built after the store changes.
		folder = new CTabFolder(shell, 0);
		new TextInsertTabBuilder().createTab(null, folder);
		tab = (TextInsertTabBuilder.TextInsertTab) folder.getItem(0).getControl();
		tab.beforeConvert();
		tab.inconvert(new File(dir, "site"));
		// The export copy holds two comments because the source a.html already got one in the
		// in-place run above.
		assertEquals("<body>x<!--put your code--><!--put your code--></body>",
				new String(Files.readAllBytes(new File(export, "site/sub/a.html").toPath()), SJIS));
		// Files like b.txt are not copied into the export folder.
		assertFalse(new File(export, "site/sub/b.txt").exists());
		shell.dispose();
	}
}
