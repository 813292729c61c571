/*
 * Burns SRT subtitles into video frames. effect reads one frame image and derives its time from
 * doneFrames and the frame rate probed at construction. It draws the subtitle whose interval
 * covers that time, then writes the frame as JPEG. setSrtFile has to be called before frames are
 * processed for any text to appear.
 */
package jp.quadevex.akjrcp.videotools.muxsubtitle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVFileEffector;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.subtitle.SubtitleUtils;
import jp.quadevex.akjrcp.subtitle.srt.SRTList;
import jp.quadevex.akjrcp.subtitle.srt.SRTObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Draws the subtitle of each frame's time (frame number / frame rate) on the frame.
 */
public class SubtitleFLVFileEffector extends FFMpegFLVFileEffector {
	public static Log log = LogFactory.getLog(SubtitleFLVFileEffector.class);

	private double fps;
	private SRTList srtList = new SRTList();
	private String fontName = "IPAGothic";

	public SubtitleFLVFileEffector(String ffmpegPath, File input, File output) {
		super(ffmpegPath, input, output);
		// A rate the parser reports as zero or negative falls back to 30 fps, so the time division
		// in effect stays finite.
		fps = new FFMpegFLVParser(ffmpegPath).parseFile(input).getVideoRate();
		if (fps <= 0) {
			fps = 30;
		}
	}

	public void setSrtFile(File srt) throws IOException {
		if (srt != null) {
			// A null file keeps the current list, which is empty by default, so no text is drawn.
			srtList = SubtitleUtils.loadSrt(srt, "UTF-8");
		}
	}

	/**
	 * the subtitle shown at this time, null if none
	 */
	public String getText(long millisecond) {
		for (int i = 0; i < srtList.size(); i++) {
			SRTObject srt = srtList.getSRTObjectAt(i);
			// Start is inclusive and end exclusive; when entries overlap, the earliest in the list
			// wins.
			if (srt.getStart().getTime() <= millisecond && millisecond < srt.getEnd().getTime()) {
				return srt.getText();
			}
		}
		return null;
	}

	public void effect(File input, File output) {
		try {
			BufferedImage image = ImageIO.read(input);
			// Example: frame 45 at 30 fps gives 45 * 1000 / 30 = 1500 ms.
			String text = getText((long) (doneFrames * 1000 / fps));
			if (text != null) {
				drawText(image, text);
			}
			ImageIO.write(image, "jpg", output);
		} catch (IOException e) {
			// A frame that can't be read or written is only logged; no output is written for it.
			log.warn(e);
		}
	}

	// white text with a black edge, lines centered at the bottom
	private void drawText(BufferedImage image, String text) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The font size is a twelfth of the image height, at least 12: a 480-pixel frame gets 40
		// points.
		Font font = new Font(fontName, Font.BOLD, Math.max(12, image.getHeight() / 12));
		String[] lines = text.split("\r?\n");
		int lineHeight = font.getSize() * 5 / 4;
		// The block of lines is stacked up from the bottom edge, 1.25 font sizes apart. With 40
		// points and two lines, lineHeight is 50 and y starts at 480 - 100 = 380.
		int y = image.getHeight() - lineHeight * lines.length;
		g.setStroke(new BasicStroke(Math.max(2, font.getSize() / 8)));
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() == 0) {
				continue;
			}
			TextLayout layout = new TextLayout(lines[i], font, g.getFontRenderContext());
			int x = (int) (image.getWidth() - layout.getAdvance()) / 2;
			Shape shape = layout.getOutline(java.awt.geom.AffineTransform.getTranslateInstance(x, y + lineHeight * i + font.getSize()));
			g.setColor(Color.BLACK);
			// The outline is stroked black first and filled white after, so the fill covers the
			// inner half of the stroke and leaves a black edge.
			g.draw(shape);
			g.setColor(Color.WHITE);
			g.fill(shape);
		}
		g.dispose();
	}
}
