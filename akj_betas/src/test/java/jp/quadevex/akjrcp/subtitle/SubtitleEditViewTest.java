/*
 * Checks that SubtitleEditView.createPartControl puts two controls straight into a new SWT shell,
 * and disposes the shell even when the assertion fails.
 */
package jp.quadevex.akjrcp.subtitle;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

public class SubtitleEditViewTest {

	@Test
	public void viewBuildsItsPanels() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			new SubtitleEditView().createPartControl(shell);
			assertEquals(2, shell.getChildren().length);
		} finally {
			shell.dispose();
		}
	}
}
