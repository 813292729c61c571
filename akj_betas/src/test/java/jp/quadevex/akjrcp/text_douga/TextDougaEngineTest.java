/*
 * Runs text-douga scripts end to end with the ffmpeg binary at a fixed path. SimpleParser turns a
 * script and its folder into a DougaSystem. The video system then writes numbered JPEG frames, the
 * audio system writes raw PCM, and ffmpeg joins them into an AVI that ffprobe measures. The last
 * test streams frames into a running ffmpeg through a pipe instead of files. Before all tests, the
 * logger is replaced with one that does nothing.
 */
package jp.quadevex.akjrcp.text_douga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.ffmpeg.FFMpegCommandUtil;
import jp.quadevex.akjrcp.ffmpeg.FFMpegJpegPipeWriter;
import jp.quadevex.akjrcp.text_douga.parser.SimpleParser;
import jp.quadevex.akjrcp.text_douga.video.PipedVideoWriter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A script through the engine to a real video made by ffmpeg. */
public class TextDougaEngineTest {
	static final String FFMPEG = "/usr/bin/ffmpeg";

	@BeforeAll
	static void logger() {
		DougaSystem.dougaLogger = new DougaLogger() {
			public void info(String t) {}
			public void trace(String t) {}
			public void warn(String t) {}
			public void error(String t) {}
		};
	}

	static void run(String... cmd) throws Exception {
		// Merging stderr into stdout and discarding both keeps the child from stalling on a full
		// output pipe. A non-zero exit fails the test and shows the command.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor(), String.join(" ", cmd));
	}

	static double probe(File f, String entry) throws Exception {
		// ffprobe prints only the entry's value, without its key. The first line is parsed, and a
		// non-numeric answer makes parseDouble throw. The output is read before waitFor, so the
		// pipe is drained first.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", f.getAbsolutePath()).start();
		String out = new String(p.getInputStream().readAllBytes()).trim().split("\n")[0];
		p.waitFor();
		return Double.parseDouble(out);
	}

	/** colour background, text, image, wav and a clip with sound. */
	static String script(File dir) throws Exception {
		BufferedImage pic = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = pic.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 30);
		ImageIO.write(pic, "png", new File(dir, "pic.png"));
		// -y lets ffmpeg overwrite files. The lavfi sources make a 1 s 440 Hz tone, and a 1 s
		// 160x120 clip at 10 fps that -shortest cuts at the end of the shorter input.
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "sine=f=440:d=1", new File(dir, "tone.wav").getAbsolutePath());
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "testsrc=d=1:s=160x120:r=10", "-f", "lavfi", "-i", "sine=d=1",
				"-shortest", "-vcodec", "mjpeg", "-acodec", "pcm_s16le", new File(dir, "clip.avi").getAbsolutePath());
		// The script sets export settings and a 2 s navy background with silent audio, then a 2 s
		// yellow text. A property line then places the following image, wav and clip from 1 s for
		// 1 s at (10, 10).
		return "#export_size=320x240,export_fps=10\n"
				+ "#video=000080,duration=2,audio=silence\n"
				+ "#start=0,duration=2,font_size=24,text_line_color=ffff00\n"
				+ "Hello\n"
				+ "#start=1,duration=1,x=10,y=10,fadein=0,fadeout=0\n"
				+ "pic.png\n"
				+ "tone.wav\n"
				+ "clip.avi\n";
	}

	@Test
	void scriptToAviThroughFrameFiles(@TempDir Path tmp) throws Exception {
		File dir = tmp.toFile();
		File work = new File(dir, "sequence");
		work.mkdirs();
		SimpleParser parser = new SimpleParser(FFMPEG);
		DougaSystem system = parser.parseTextDouga(script(dir), dir, new DougaPreference());
		assertEquals(10, system.getVideoSystem().getDougaPreference().getFps());
		// colour 2 s + clip 1 s of video; silence 2 s + wav 1 s + clip sound 1 s of audio
		VideoOutInfo[] infos = system.getVideoSystem().writeDatas(work);
		system.getVideoSystem().writeItemAndEffect(work, infos);
		// 2 s of colour plus 1 s of clip at 10 fps is 20 + 10 = 30 frames.
		assertEquals(30, infos[0].getFrames() + infos[1].getFrames());
		// Frame 12 falls between 1 s and 2 s, while the image is shown. Pixel (20, 20) lies inside
		// the 40x30 picture placed at (10, 10).
		BufferedImage f12 = ImageIO.read(new File(work, "00012.jpg"));
		Color c = new Color(f12.getRGB(20, 20));
		assertTrue(c.getRed() > 200 && c.getBlue() < 60, "image item at x=10,y=10: " + c);
		// Pixel (300, 10) on an early frame should show only the navy background. The loose bounds
		// allow for JPEG error.
		Color bg = new Color(ImageIO.read(new File(work, "00002.jpg")).getRGB(300, 10));
		assertTrue(bg.getBlue() > 100 && bg.getRed() < 30, "background 000080: " + bg);

		File pcm = new File(work, "audio.pcm");
		OutputStream out = new BufferedOutputStream(new FileOutputStream(pcm));
		system.getAudioSystem().writeDatas(out);
		out.close();
		// 4 s of audio × 48000 Hz × 4 bytes per sample frame is 768000 bytes. The tolerance, 38400
		// bytes, is 0.2 s.
		assertEquals(4 * 48000 * 4, pcm.length(), 48000 * 4 / 5);

		File avi = new File(dir, "out.avi");
		// The 5 matches the five-digit frame names such as 00012.jpg, and "10" is the input frame
		// rate.
		run(FFMpegCommandUtil.makeJpegInputCommand(FFMPEG, work.getAbsolutePath(), "", 5, ".jpg", "10",
				pcm.getAbsolutePath(), "mjpeg", "pcm_s16le", new String[0], avi.getAbsolutePath()));
		// The video runs 3 s and the audio 4 s, and the 1.1 s tolerance covers either length.
		assertEquals(3.0, probe(avi, "format=duration"), 1.1);
		assertEquals(320, probe(avi, "stream=width"));
	}

	@Test
	void backgroundImageKeepsItsAspect(@TempDir Path tmp) throws Exception {
		File dir = tmp.toFile();
		File work = new File(dir, "sequence");
		work.mkdirs();
		// Worked numbers: a 64x24 image scaled to width 320 is 5× larger, so it is 120 rows high.
		// It is centred in 240 rows, leaving (240 − 120) / 2 = 60 rows above it.
		BufferedImage wide = new BufferedImage(64, 24, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = wide.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 64, 24);
		ImageIO.write(wide, "png", new File(dir, "wide.png"));
		DougaSystem system = new SimpleParser(FFMPEG).parseTextDouga("#export_size=320x240,export_fps=10\n#video=wide.png,duration=1\n", dir, new DougaPreference());
		system.getVideoSystem().writeDatas(work);
		BufferedImage frame = ImageIO.read(new File(work, "00001.jpg"));
		// 320x120 in the middle: rows 60 to 179
		assertTrue(new Color(frame.getRGB(160, 170)).getRed() > 200, "lower half of the image");
		assertTrue(new Color(frame.getRGB(160, 20)).getRed() < 60, "band above it");
	}

	@Test
	void pipedWriterClosesThePipe(@TempDir Path tmp) throws Exception {
		File dir = tmp.toFile();
		SimpleParser parser = new SimpleParser(FFMPEG);
		DougaSystem system = parser.parseTextDouga("#export_size=160x120,export_fps=10\n#video=000080,duration=2\n#start=0,duration=1\nHi\n", dir, new DougaPreference());
		File avi = new File(dir, "video.avi");
		// The input options read MJPEG frames from a pipe at 10 fps. The output options write
		// MJPEG with no audio track.
		FFMpegJpegPipeWriter ffwriter = new FFMpegJpegPipeWriter(FFMPEG, true, new String[] { "-f", "image2pipe", "-vcodec", "mjpeg", "-r", "10" },
				new String[] { "-vcodec", "mjpeg", "-an" }, avi.getAbsolutePath());
		Thread t = new Thread(ffwriter);
		t.start();
		// The writer runs on its own thread, and its pipe writer stays null until it has started,
		// so the test polls for it.
		while (ffwriter.getJpegPipeWriter() == null) {
			Thread.sleep(50);
		}
		PipedVideoWriter writer = new PipedVideoWriter(system.getVideoSystem().getDougaPreference(), ffwriter.getJpegPipeWriter(), dir);
		// The sorted items must be set before writeDatas, or the text would not be drawn into the
		// piped frames.
		writer.setItemDatas(system.getVideoSystem().getSortedItemDatas());
		system.getVideoSystem().writeDatas(writer);
		// ffmpeg sees the end of its input and exits by itself
		assertTrue(ffwriter.getProcess().waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
		// Only the 2 s background sets the length; the 1 s text lies inside it.
		assertEquals(2.0, probe(avi, "format=duration"), 0.3);
	}
}
