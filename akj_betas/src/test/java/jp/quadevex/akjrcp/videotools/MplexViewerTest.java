/*
 * Muxes a 2 s MPEG-2 video and MP2 audio through MplexViewer, once with format 8 and once with
 * format 11; the logged commands show that the first runs mplex and the second ffmpeg. Both tests
 * share one view and the mux helper, which sets the format, picks the video, starts the job, waits
 * up to 60 s and probes a.vob.
 */
package jp.quadevex.akjrcp.videotools;

import static jp.quadevex.akjrcp.videotools.VideoToolsJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.param.ParamRadioGroup;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MplexViewerTest {
	@TempDir
	static File dir;
	static MplexViewer view;
	static File m2v;

	@BeforeAll
	static void setUpAll() throws Exception {
		setUp();
		m2v = new File(dir, "a.m2v");
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "testsrc=size=720x480:rate=30000/1001", "-t", "2", "-c:v", "mpeg2video", "-f", "mpeg2video", m2v.getPath());
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "sine=sample_rate=48000", "-t", "2", "-c:a", "mp2", new File(dir, "a.mp2").getPath());
		view = new MplexViewer();
		init(view);
		view.createPartControl(shell);
	}

	static String mux(String format) throws Exception {
		((ParamRadioGroup) get(view, "format")).setValue(format);
		// the video fills in audio 1 (same name .mp2) and the output (.vob)
		((FileDirChoicer) get(view, "inputVideoFileChooser")).setFilePath(m2v.getPath());
		MplexViewer.MplexExecute execute = (MplexViewer.MplexExecute) get(view, "mplexExecute");
		assertTrue(execute.canExecute());
		execute.execute();
		pump(() -> !execute.isExecuting(), 60000);
		assertFalse(execute.isExecuting());
		return probe(new File(dir, "a.vob"), "stream=codec_name");
	}

	@Test
	void muxWithMplex() throws Exception {
		String streams = mux("8");
		// The exact mplex command line, ending with the output, the video and the audio paths.
		assertTrue(printer.getLog().contains("/usr/bin/mplex -f 8 -o " + dir + "/a.vob " + m2v + " " + dir + "/a.mp2\n"), printer.getLog());
		assertTrue(streams.contains("mpeg2video") && streams.contains("mp2"), streams);
	}

	@Test
	void mpegPsThroughFFmpeg() throws Exception {
		// Deleting the earlier output ensures the probe below reads the file this run wrote,
		// whatever order the tests run in.
		new File(dir, "a.vob").delete();
		String streams = mux("11");
		// A duration above 1.5 s from 2 s inputs shows the stream copy kept most of the material.
		assertTrue(Double.parseDouble(probe(new File(dir, "a.vob"), "format=duration")) > 1.5);
		assertTrue(printer.getLog().contains(FFMPEG + " -fflags +genpts -i " + m2v + " -fflags +genpts -i " + dir + "/a.mp2 -vcodec copy -acodec copy -f vob " + dir + "/a.vob\n"), printer.getLog());
		assertTrue(streams.contains("mpeg2video") && streams.contains("mp2"), streams);
	}
}
