/*
 * Drives BonePoseInfoPanel through its NumberValueChanger components. The head bone has X limits
 * of ±45 and is synced to a mirrored bone. Typing 90 clamps to 45 and sets the other bone to -45;
 * typing -100 clamps to -45 and rewrites the input text. A second test lays out a never-displayed
 * panel at 440x180 and checks that every changer stays on the first row.
 */
package jp.quadevex.akjrcp.motiontools.bone;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.swing.NumberValueChanger;

import org.junit.jupiter.api.Test;

class BonePoseInfoPanelTest {
	/**
	 * Depth-first collection in component order; it does not look inside a NumberValueChanger.
	 */
	static void collect(Container c, List<NumberValueChanger> out) {
		for (Component k : c.getComponents()) {
			if (k instanceof NumberValueChanger) {
				out.add((NumberValueChanger) k);
			} else if (k instanceof Container) {
				collect((Container) k, out);
			}
		}
	}

	@Test
	void angleStaysWithinBoneLimitsAndSyncsMirrored() {
		BonePoseInfoData head = new BonePoseInfoData(false);
		head.setKeyName("head");
		head.setMinAngleX(-45);
		head.setMaxAngleX(45);
		BonePoseInfoData other = new BonePoseInfoData(false);
		head.setSyncTarget(other);
		// -1 mirrors the X angle, so 45 on head becomes -45 on other.
		head.setSyncMirrorX(-1);
		BonePoseInfoPanel panel = new BonePoseInfoPanel(false);
		panel.setTargetInfo(head);
		List<NumberValueChanger> changers = new ArrayList<NumberValueChanger>();
		collect(panel, changers);
		// order per axis: angle, min, max
		changers.get(0).setValue(90);
		assertEquals(45, head.getAngleX());
		assertEquals(-45, other.getAngleX());
		changers.get(0).setValue(-100);
		assertEquals(-45, head.getAngleX());
		assertEquals("-45.0", changers.get(0).getInput().getText());
	}

	static void lay(Container c) {
		// The panel is never shown, so layout is run by hand on every nested container.
		c.doLayout();
		for (Component k : c.getComponents()) {
			if (k instanceof Container) {
				lay((Container) k);
			}
		}
	}

	@Test
	void noChangerWrapsOutOfTheEditorCard() {
		BonePoseInfoPanel panel = new BonePoseInfoPanel(false);
		panel.setSize(440, 180);
		lay(panel);
		List<NumberValueChanger> changers = new ArrayList<NumberValueChanger>();
		collect(panel, changers);
		for (NumberValueChanger c : changers) {
			// A y of 0 means no changer wrapped to a second row, and each right edge must stay
			// within 440.
			assertEquals(0, c.getY());
			assertTrue(c.getX() + c.getWidth() <= 440);
		}
	}
}
