/*
 * Tests the events FileDirChoicer sends to its listeners. Each test builds a choicer on a fresh
 * shell with a listener that records "add:" or "remove:" plus the path in events, and the shell is
 * disposed after each test. Setting and clearing a path fire add and remove.
 * FileDirChoicerStatusChanger passes on dropped paths only when they fit the choicer's mode.
 */
package jp.quadevex.akjrcp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer.FileStatusChangeEvent;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer.FileStatusChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDirChoicerTest {
	Display display;
	Shell shell;
	List<String> events = new ArrayList<String>();

	@BeforeEach
	void open() {
		display = Display.getDefault();
		shell = new Shell(display);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	FileDirChoicer choicer(int mode) {
		FileDirChoicer c = new FileDirChoicer(shell, SWT.NONE, mode, "file", true);
		c.addFileListChangeListener(new FileStatusChangeListener() {
			public void addList(FileStatusChangeEvent e) {
				events.add("add:" + e.getFilePath());
			}

			public void removeList(FileStatusChangeEvent e) {
				events.add("remove:" + e.getFilePath());
			}
		});
		return c;
	}

	@Test
	void setAndClearReachListeners(@TempDir File dir) {
		FileDirChoicer c = choicer(0);
		File f = new File(dir, "a.txt");
		// Setting the path fires an add event with the path as given.
		c.setFilePath(f.getPath());
		assertEquals(f.getAbsolutePath(), c.getAbsoluteFilePath());
		assertEquals(f, c.getFile());
		c.removePath();
		// After removePath, the path reads as an empty string and the file as null.
		assertEquals("", c.getAbsoluteFilePath());
		assertNull(c.getFile());
		// Setting "" on an already empty choicer fires no event, so only one add and one remove
		// are recorded.
		c.setFilePath("");
		assertEquals(List.of("add:" + f.getPath(), "remove:" + f.getPath()), events);
	}

	@Test
	void dropTakesOnlyWhatTheModeChooses(@TempDir File dir) {
		FileDirChoicer c = choicer(1);
		FileDirChoicerStatusChanger drop = new FileDirChoicerStatusChanger(c);
		// In mode 1 the dropped file is ignored and only the directory fires an add event.
		drop.addFilePath(new File(dir, "a.txt").getPath());
		drop.addDirectoryPath(dir.getPath());
		assertEquals(List.of("add:" + dir.getPath()), events);
	}
}
