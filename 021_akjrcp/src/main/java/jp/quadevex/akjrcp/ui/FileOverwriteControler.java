/*
 * Decides whether a file may be written, asking the user in an overwrite dialog only when the file
 * exists. The yesAll and canceled flags persist across canOverwrite calls on one instance. After
 * Yes-All, every later existing file is accepted, and after Cancel, every later one is refused
 * without asking. The buttons array maps the dialog's returned button index to a fixed answer
 * code, and this mapping depends on the mode. askOverwrite runs canOverwrite on the workbench
 * display thread and hands its answer back to the caller.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;
import java.sql.Date;
import java.text.Format;
import java.text.SimpleDateFormat;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class FileOverwriteControler {

	/**
	 * These four codes are the answers that buttons maps to, not the dialog's button indexes.
	 */
	private static final int YES = 0;

	private static final int YES_ALL = 1;

	private static final int NO = 2;

	private static final int CANCEL = 3;

	private boolean yesAll = false;

	private boolean canceled = false;

	public static final int MODE_ALL = 0;

	public static final int MODE_YES_NO_CANCEL = 1;

	private int mode = MODE_ALL;

	private int[] buttons;

	private Shell shell;

	/**
	 * @return Returns the canceled.
	 */
	public boolean isCanceled() {
		return this.canceled;
	}

	/**
	 * @param canceled
	 *            The canceled to set.
	 */
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * @return Returns the shell.
	 */
	public Shell getShell() {
		return shell;
	}

	/**
	 * @param shell
	 *            The shell to set.
	 */
	public void setShell(Shell shell) {
		this.shell = shell;
	}

	/**
	 * @return Returns the yesAll.
	 */
	public boolean isYesAll() {
		return yesAll;
	}

	/**
	 * @param yesAll
	 *            The yesAll to set.
	 */
	public void setYesAll(boolean yesAll) {
		this.yesAll = yesAll;
	}

	/**
	 * @param shell
	 *            parent shell
	 */
	public FileOverwriteControler(Shell shell) {
		this(shell, MODE_ALL);
	}

	/**
	 * @param shell
	 *            parent shell
	 * @param mode
	 *            MODE_ALL 0:yes 1:yes-all 2:no 3:cancel
	 */
	public FileOverwriteControler(Shell shell, int mode) {
		this.shell = shell;
		this.mode = mode;
		// In any mode other than MODE_ALL, only three slots are filled, matching the three-button
		// dialog. For example, pressing No returns index 1, and buttons[1] = 2 = NO.
		buttons = new int[4];

		if (mode == MODE_ALL) {
			buttons[0] = 0;
			buttons[1] = 1;
			buttons[2] = 2;
			buttons[3] = 3;
		} else {
			buttons[0] = 0;
			buttons[1] = 2;
			buttons[2] = 3;
		}
	}

	/**
	 * Order of checks: a missing file passes before any flag is read, and yesAll is checked before
	 * canceled.
	 */
	public boolean canOverwrite(File file) {
		if (!file.exists()) {
			return true;
		}
		if (isYesAll()) {
			return true;
		}
		if (isCanceled()) {
			return false;
		}
		int selected = showOverWriteDialog(file, shell);
		// the dialog was closed without pressing a button
		if (selected < 0) {
			return false;
		}
		int result = buttons[selected];
		switch (result) {
		case YES:
			return true;
		case YES_ALL:
			setYesAll(true);
			return true;
		case NO:
			return false;
		case CANCEL:
			setCanceled(true);
			return false;
		}
		// Reached only if the mapped code is outside 0 to 3.
		return false;
	}

	/**
	 * show over write dialog.
	 *
	 * @param tmp
	 *            file
	 * @param shell
	 * @return button id
	 */
	public int showOverWriteDialog(File tmp, Shell shell) {
		// The order of these names must match the buttons mapping built in the constructor; index
		// 0 (Yes) is the default button.
		String[] buttonNames = new String[] { Messages.getString("yes"),
				Messages.getString("yesall"), Messages.getString("no"),
				Messages.getString("cancel") };
		if (mode == MODE_YES_NO_CANCEL) {
			buttonNames = new String[] { Messages.getString("yes"),
					Messages.getString("no"), Messages.getString("cancel") };
		}
		String fileName = tmp.getAbsolutePath();
		String fileSize = toFileSizeLabel(tmp.length());
		String name = tmp.getName();
		Format format = new SimpleDateFormat(Messages
				.getString("date_format"));
		String lastModified = format.format(new Date(tmp.lastModified()));
		String nameText = Messages.getString("filename");
		String dateText = Messages.getString("lastmodified");
		String sizeText = Messages.getString("filesize");
		// Pads the three field labels to a shared width so the values line up. max is the longest
		// label length plus 2, and each label is padded by max minus its own length. For example,
		// labels of lengths 4, 7 and 5 give max 9, so the first label gets toSpace(5).
		int max = nameText.length();
		if (dateText.length() > max) {
			max = dateText.length();
		}
		if (sizeText.length() > max) {
			max = sizeText.length();
		}
		max = max + 2;
		nameText = nameText + ": "
				+ toSpace(max - nameText.length());
		dateText = dateText + ":"
				+ toSpace(max - dateText.length());
		sizeText = sizeText + ": "
				+ toSpace(max - sizeText.length());

		MessageDialog dialog = new MessageDialog(shell, Messages
				.getString("confirm_overwrite"), shell.getImage(), Messages
				.getString("message_allready")
				+ "\n\n"
				+ fileName
				+ "\n\n"
				+ nameText
				+ name + "\n" + dateText + lastModified + "\n" + sizeText
				+ fileSize + "\n\n" + Messages.getString("isoverwritefile")
				+ "?", MessageDialog.WARNING, buttonNames, 0);
		return dialog.open();
	}

	/**
	 * Returns two spaces per unit of remain, so toSpace(5) gives 10 spaces; a zero or negative
	 * count gives an empty string.
	 */
	private String toSpace(int remain) {
		String ret = "";
		for (; ret.length() < remain * 2;) {
			ret += " ";
		}
		return ret;
	}

	public static final long GBYTE = 1024 * 1024 * 1024;

	public static final long MBYTE = 1024 * 1024;

	public static final long KBYTE = 1024;

	/**
	 * make display label from byte length.
	 *
	 * @param fileSize
	 * @return label in Giga bytes, Mega bytes, Kilo bytes or bytes.
	 */
	public String toFileSizeLabel(long fileSize) {
		String result = "";
		if (fileSize > GBYTE) {
			result = (fileSize / GBYTE) + " Giga bytes";
		} else if (fileSize > MBYTE) {
			result = (fileSize / MBYTE) + " Mega byte";
		} else if (fileSize > KBYTE) {
			result = (fileSize / KBYTE) + " Kiro byte";
		} else {
			result = fileSize + " byte";
		}
		return result;
	}

	/**
	 * runs on the display thread. if file exists then ask to overwrite.
	 * @param fileOverwriteControler
	 * @param file
	 * @return true if user want its,else false.
	 */
	public static boolean askOverwrite(
			FileOverwriteControler fileOverwriteControler, File file) {
		AskOverwrite overwrite = new AskOverwrite(fileOverwriteControler, file);
		PlatformUI.getWorkbench().getDisplay().syncExec(overwrite);
		return overwrite.overwrite;
	}

	/**
	 * Passed to syncExec as a Runnable, so run executes on the display thread rather than on a
	 * thread of its own.
	 */
	public static class AskOverwrite extends Thread {
		private FileOverwriteControler fileOverwriteControler;

		private File file;

		boolean overwrite;

		public AskOverwrite(
				FileOverwriteControler fileOverwriteControler, File file) {
			this.fileOverwriteControler = fileOverwriteControler;
			this.file = file;
		}

		public void run() {
			this.overwrite= fileOverwriteControler
					.canOverwrite(file);
		}

		public boolean isOverwrite() {
			return overwrite;
		}

		public void setOverwrite(boolean overwrite) {
			this.overwrite = overwrite;
		}
	}
}
