/*
 * Checks when items and effects draw at 10 fps. It covers a ColorItem's frame range and fade
 * transparency, and overlap between items' time spans. It also covers the frames around a
 * FillColorEffect key frame and the key frame ColorVideoData gives its end effect while writing.
 * The instance initializer sets the shared preference to 10 fps before any test runs.
 */
package jp.quadevex.akjrcp.text_douga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import jp.quadevex.akjrcp.text_douga.effect.FillColorEffect;
import jp.quadevex.akjrcp.text_douga.item.AbstractItem;
import jp.quadevex.akjrcp.text_douga.item.ColorItem;
import jp.quadevex.akjrcp.text_douga.video.ColorVideoData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** When items and effects draw. */
public class ItemEffectTimingTest {
	DougaPreference pref = new DougaPreference();
	{
		pref.setFps(10);
	}

	/**
	 * Builds an opaque red item spanning start to start + duration, in seconds.
	 */
	ColorItem item(double start, double duration) {
		ColorItem item = new ColorItem(0xff0000, 1f);
		item.setStartTime(start);
		item.setDuration(duration);
		return item;
	}

	@Test
	void itemFramesAndFades() {
		ColorItem item = item(1, 1);
		item.setFadeInTime(0.2);
		item.setFadeOutTime(0.2);
		// Frame n sits at (n − 1) / 10 s. Frame 10 is 0.9 s, before the start. Frame 21 is 2.0 s,
		// which is the end and so is excluded.
		assertFalse(item.isInFrame(pref, 10));
		assertTrue(item.isInFrame(pref, 11), "frame 11 = 1.0 s");
		assertTrue(item.isInFrame(pref, 20));
		assertFalse(item.isInFrame(pref, 21), "end is exclusive");
		// At 1.1 s the item is 0.1 s into a 0.2 s fade-in, giving 0.5. At 1.9 s it is 0.1 s from
		// the end of a 0.2 s fade-out, also giving 0.5. Between the fades it is fully opaque.
		assertEquals(0.5f, item.getFrameTransparent(pref, 1.1), 0.001);
		assertEquals(1f, item.getFrameTransparent(pref, 1.5), 0.001);
		assertEquals(0.5f, item.getFrameTransparent(pref, 1.9), 0.001);
		// The last time is start + duration = 1 + 1.
		assertEquals(2.0, item.getLastTime());
	}

	@Test
	void overlapOfItems() {
		assertTrue(AbstractItem.isOverwrapTime(item(1, 1), item(1.5, 1)));
		assertTrue(AbstractItem.isOverwrapTime(item(0, 5), item(1, 1)), "encloses");
		// item(0, 1) ends at 1.0, exactly where the other item starts, so the spans do not
		// overlap.
		assertFalse(AbstractItem.isOverwrapTime(item(0, 1), item(1, 1)), "touching");
	}

	@Test
	void effectWindowAroundKeyFrame() throws Exception {
		FillColorEffect effect = new FillColorEffect(0xffffff);
		effect.setKeyFrame(20);
		ImageObject img = new ImageObject(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB));
		// With the key frame at 20, only frames 19 to 21 draw; frames 18 and 22 do not.
		assertFalse(effect.writeFrame(pref, img, 18), "1.8 s is outside the 0.2 s before");
		assertTrue(effect.writeFrame(pref, img, 19));
		assertTrue(effect.writeFrame(pref, img, 20));
		assertTrue(effect.writeFrame(pref, img, 21));
		assertFalse(effect.writeFrame(pref, img, 22));
	}

	@Test
	void colourClipKeysItsEndEffect(@TempDir Path tmp) throws Exception {
		ColorVideoData data = new ColorVideoData(0);
		data.setDuration(2);
		FillColorEffect end = new FillColorEffect(0xffffff);
		data.setEndEffect(end);
		// Two seconds at 10 fps gives 20 frames. Starting from the 5 passed in, the last one is 5
		// + 20 − 1 = 24, and the end effect is keyed to it.
		assertEquals(20, data.writeData(tmp.toFile(), pref, 5, 0));
		assertEquals(24, end.getKeyFrame(), "last written frame");
	}
}
