/*
 * Opens WavToMidiViewer with a preference store that already holds a temp folder under
 * "videotools.tmpdir". It checks that building the view neither fails nor changes that stored
 * value, and disposes the shell in finally.
 */
package jp.quadevex.akjrcp.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WavToMidiViewerTest {
	/** a temp folder saved by an earlier session (or the Video Tools page) must not break the view */
	@Test
	void opensWithSavedTempFolder(@TempDir Path dir) {
		final PreferenceStore store = new PreferenceStore();
		store.setValue("videotools.tmpdir", dir.toString());
		// The anonymous plugin subclass hands the prepared store to the plugin.
		new Akj_betasPlugin() {
			public IPreferenceStore getPreferenceStore() { return store; }
		};
		Shell shell = new Shell(Display.getDefault());
		try {
			new WavToMidiViewer().createPartControl(shell);
			assertEquals(dir.toString(), store.getString("videotools.tmpdir"));
		} finally {
			shell.dispose();
		}
	}
}
