/*
 * Runs SpumuxViewer on a 4 s DVD MPEG with an SRT whose name is not ASCII, expecting a
 * dvd_subtitle stream in the output and the chosen font in the XML written to the tmp folder. A
 * second test calls SpumuxUtils directly to check the shell command, the XML built from a TextSub
 * and the ASCII name test.
 */
package jp.quadevex.akjrcp.videotools.spumux;

import static jp.quadevex.akjrcp.videotools.VideoToolsJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import jp.quadevex.akjrcp.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.param.ParamCombo;
import jp.quadevex.akjrcp.util.ExecutingControler;
import jp.quadevex.akjrcp.videotools.VideoToolsSettingPage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SpumuxViewerTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void setUpAll() throws Exception {
		setUp();
	}

	@Test
	void subpictureFromSrt() throws Exception {
		File in = new File(dir, "in.mpg");
		File srt = new File(dir, "字幕.srt");
		File out = new File(dir, "out.mpg");
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "testsrc=size=720x480:rate=30000/1001", "-f", "lavfi", "-i", "sine=sample_rate=48000", "-t", "4", "-target", "ntsc-dvd", in.getPath());
		Files.writeString(srt.toPath(), "1\r\n00:00:01,000 --> 00:00:03,000\r\nこんにちは\r\n\r\n");
		SpumuxViewer view = new SpumuxViewer();
		init(view);
		view.createPartControl(shell);
		((ParamCombo) get(view, "fontName")).setValue("IPAGothic");
		((FileDirChoicer) get(view, "tmpDirChooser")).setFilePath(new File(dir, "tmp").getPath());
		((FileDirChoicer) get(view, "inputFileChooser")).setFilePath(in.getPath());
		((FileDirChoicer) get(view, "subtitleFileChooser")).setFilePath(srt.getPath());
		((FileDirChoicer) get(view, "outputFileChooser")).setFilePath(out.getPath());
		// Choosing the tmp folder also stores it in the preference store.
		assertEquals(new File(dir, "tmp").getPath(), store.getString(VideoToolsSettingPage.PATH_TMPDIR));
		// The field is declared on ExecutingControlerView, so the lookup names that class.
		ExecutingControler executer = (ExecutingControler) get(view, jp.quadevex.akjrcp.util.ExecutingControlerView.class, "executer");
		assertTrue(executer.canExecute());
		executer.execute();
		pump(() -> !executer.isExecuting(), 60000);
		assertFalse(executer.isExecuting());
		assertTrue(probe(out, "stream=codec_name").contains("dvd_subtitle"));
		// The view writes its spumux XML into the chosen tmp folder under this name.
		String xml = Files.readString(new File(dir, "tmp/tmp_spumux.xml").toPath());
		assertTrue(xml.contains("font=\"IPAGothic\""), xml);
	}

	@Test
	void commandAndXml() throws Exception {
		// Paths arrive as $0 to $3 outside the script text, so a space in "/t/a b.xml" stays
		// inside one argument. VIDEO_FORMAT defaults to NTSC, the stream number becomes -s 1, and
		// the input and output are passed by redirection.
		assertArrayEquals(new String[] { "sh", "-c", "VIDEO_FORMAT=${VIDEO_FORMAT:-NTSC} exec \"$0\" -s 1 \"$1\" < \"$2\" > \"$3\"",
				"/usr/bin/spumux", "/t/a b.xml", "/t/in.vob", "/t/out.vob" },
				SpumuxUtils.toSpumuxCommand("/usr/bin/spumux", "/t/in.vob", "/t/out.vob", 1, "/t/a b.xml"));
		TextSub sub = new TextSub("/t/a.srt");
		File xml = new File(dir, "a.xml");
		SpumuxUtils.writeXML(SpumuxUtils.toDocument(sub), xml.getPath());
		String text = Files.readString(xml.toPath());
		assertTrue(text.contains("<subpictures>") && text.contains("<textsub") && text.contains("filename=\"/t/a.srt\""), text);
		// No font was set on the TextSub, so no font attribute is written.
		assertFalse(text.contains("font="));
		assertTrue(SpumuxUtils.isAsciiFileName("/tmp/a_b"));
		assertFalse(SpumuxUtils.isAsciiFileName("/tmp/字幕"));
	}
}
