/*
 * Loads a 5 s clip into SubtitleMakerView, waits for the per-second thumbnails and the existing
 * SRT, gives two selected seconds a new subtitle and saves. A second test checks the ffmpeg
 * command VideoThumbsCreater builds for thumbnails.
 */
package jp.quadevex.akjrcp.videotools.subtitlemaker;

import static jp.quadevex.akjrcp.videotools.VideoToolsJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.param.ParamSpinnerAndScale;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SubtitleMakerViewTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void setUpAll() throws Exception {
		setUp();
	}

	@Test
	void subtitlesOnThumbnailsSaved() throws Exception {
		File mp4 = new File(dir, "a.mp4");
		File srt = new File(dir, "a.srt");
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "5", mp4.getPath());
		Files.writeString(srt.toPath(), "1\r\n00:00:03,000 --> 00:00:04,000\r\nThree\r\n\r\n");
		SubtitleMakerView view = new SubtitleMakerView();
		init(view);
		view.createPartControl(shell);
		// the video makes one figure a second and loads its .srt
		((FileDirChoicer) get(view, "inputVideoFileChooser")).setFilePath(mp4.getPath());
		SelectableFigureList list = (SelectableFigureList) get(view, "childrenFiguresExplorer");
		List<?> figures = list.getChildren();
		// A 5 s clip gives 5 figures, one for each second.
		assertEquals(5, figures.size());
		// Thumbnails load in the background; wait up to 30 s for every label to get its icon.
		pump(() -> figures.stream().allMatch(f -> ((Label) ((Figure) f).getChildren().get(0)).getIcon() != null), 30000);
		for (Object f : figures) {
			assertNotNull(((Label) ((Figure) f).getChildren().get(0)).getIcon());
		}
		// Figure 3 stands for second 3, where the existing cue starts.
		assertEquals("Three", ((ThumbnailFigure) figures.get(3)).getLabel());

		// seconds 1 and 2 get "Hello" at +250 ms
		list.setSelection((Figure) figures.get(1), true);
		list.setSelection((Figure) figures.get(2), true);
		Method m = SubtitleMakerView.class.getDeclaredMethod("newSelections", Figure[].class);
		m.setAccessible(true);
		// The cast to Object passes the array as the single argument rather than spreading it as
		// varargs.
		m.invoke(view, (Object) list.getSelectionFigures());
		((Text) get(view, "subtitleText")).setText("Hello\r\nWorld");
		((ParamSpinnerAndScale) get(view, "minVolumeScale")).setValue("250");
		view.updateData();
		view.saveSrt();
		// The two selected seconds merge into one cue from 1.250 to 2.250 s with CRLF line ends
		// kept, and the existing cue is renumbered 2.
		assertEquals("1\r\n00:00:01,250 --> 00:00:02,250\r\nHello\r\nWorld\r\n\r\n"
				+ "2\r\n00:00:03,000 --> 00:00:04,000\r\nThree\r\n\r\n", Files.readString(srt.toPath()));
	}

	@Test
	void thumbnailCommand() {
		ThumbnailPreference p = new ThumbnailPreference();
		p.setVideoPath("/v/a b.flv");
		p.setHeight(134);
		String[] c = VideoThumbsCreater.toCommand("ffmpeg", p);
		// The path with a space stays one array element; joining is only for comparison. Frames go
		// to thumbs%5d.jpg in the preference's base folder.
		assertEquals("ffmpeg -i /v/a b.flv -f image2 -vcodec mjpeg -qscale 1 -qmin 1 -qmax 1 -an -vf fps=1:round=up -s 240x134 "
				+ new File(p.getBaseDir(), "thumbs%5d.jpg"), String.join(" ", c));
	}
}
