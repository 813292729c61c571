/*
 * Asks the user in a JFace warning dialog whether an existing output file may be overwritten, and
 * remembers a yes-to-all or cancel answer for later files. canOverwrite is the entry point. It
 * skips the dialog for missing files or a remembered answer; otherwise it shows the dialog from
 * showOverWriteDialog and maps the pressed button through the buttons table that the mode sets up.
 * The static askOverwrite runs canOverwrite on the workbench display thread with syncExec, so a
 * worker thread can call it and block until the user answers.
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

	private static final int YES = 0;
	private static final int YES_ALL = 1;
	private static final int NO = 2;
	private static final int CANCEL = 3;

	/**
	 * These answers persist. Once a dialog choice sets them, they stay set for this instance, so
	 * later canOverwrite calls return without asking.
	 */
	private boolean yesAll;
	private boolean canceled;
	public static final int MODE_ALL = 0;
	public static final int MODE_YES_NO_CANCEL = 1;
	public static final int MODE_YES_YES_ALL_NO = 2;
	private int mode;
	/**
	 * Maps the index of the pressed button to its action. Its order must match the labels that
	 * showOverWriteDialog builds for the same mode.
	 */
	private int[] buttons;

	private Shell shell;

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public Shell getShell() {
		return shell;
	}

	public void setShell(Shell shell) {
		this.shell = shell;
	}

	public boolean isYesAll() {
		return yesAll;
	}

	public void setYesAll(boolean yesAll) {
		this.yesAll = yesAll;
	}


	public FileOverwriteControler(Shell shell) {

		this(shell, MODE_ALL);

	}

	public FileOverwriteControler(Shell shell, int mode) {

		this.shell = shell;
		this.mode = mode;
		System.out
				.println("mode:"
						+ this.mode);
		buttons = new int[4];

		// maps the index of the pressed dialog button to its action
		if (mode == MODE_ALL) {

			buttons[0] = YES;
			buttons[1] = YES_ALL;
			buttons[2] = NO;
			buttons[3] = CANCEL;

		} else if (mode == MODE_YES_YES_ALL_NO) {

			buttons[0] = YES;
			buttons[1] = YES_ALL;
			buttons[2] = NO;

		} else {

			buttons[0] = YES;
			buttons[1] = NO;
			buttons[2] = CANCEL;

		}

	}

	public boolean canOverwrite(File outputvideofile) {

		// The order of checks matters: a missing file is always allowed, and a remembered
		// yes-to-all takes priority over a remembered cancel.
		if (!outputvideofile.exists())
			return true;
		if (isYesAll())
			return true;
		if (isCanceled())
			return false;

		int select = showOverWriteDialog(outputvideofile, shell);

		int result;
		// A dialog closed without a button press returns -1, which counts as cancel. For example,
		// in MODE_YES_NO_CANCEL the second button gives select 1, buttons[1] is NO, and the method
		// returns false.
		if (select != -1)
			result = buttons[select];
		else
			result = CANCEL;

		switch (result) {

		case YES:
			return true;

		case YES_ALL:
			setYesAll(true);
			return true;

		// NO shares the default branch, so any unmapped value also refuses the overwrite without
		// setting canceled.
		case NO:
		default:
			return false;

		case CANCEL:
			setCanceled(true);
			return false;

		}

	}

	public int showOverWriteDialog(File tmp, Shell shell) {

		String[] buttonNames = new String[] {
				Messages.getString("yes"),
				Messages.getString("yesall"),
				Messages.getString("no"),
				Messages.getString("cancel"),
		};

		if (mode == MODE_YES_NO_CANCEL) {

			buttonNames = new String[] {
					Messages.getString("yes"),
					Messages.getString("no"),
					Messages.getString("cancel"),
			};

		} else if (mode == MODE_YES_YES_ALL_NO) {

			buttonNames = new String[] {
					Messages.getString("yes"),
					Messages.getString("yesall"),
					Messages.getString("no"), };

		}

		String fileName = tmp.getAbsolutePath();
		String fileSize = toFileSizeLabel(tmp.length());
		String name = tmp.getName();
		Format formater = new SimpleDateFormat(Messages
				.getString("date_format"));
		String lastModified = formater.format(new Date(tmp
				.lastModified()));

		String nameText = Messages.getString("filename");
		String dateText = Messages.getString("lastmodified");
		String sizeText = Messages.getString("filesize");

		// Pads labels to a common width. If the longest label has 8 characters, max becomes 10,
		// and a 4-character label gets toSpace(6), which is 12 spaces.
		int max = nameText.length();
		if (dateText.length() > max)
			max = dateText.length();
		if (sizeText.length() > max)
			max = sizeText.length();
		max = max + 2;

		nameText = nameText + ": " + toSpace(max - nameText.length());
		dateText = dateText + ":" + toSpace(max - dateText.length());
		sizeText = sizeText + ": " + toSpace(max - sizeText.length());

		MessageDialog dialog = new MessageDialog(
				shell,
				Messages.getString("confirm_overwrite"),
				shell
						.getImage(),
				Messages
						.getString("message_allready")
						+ "\n\n"
						+ fileName
						+ "\n\n"
						+ nameText
						+ name
						+ "\n"
						+ dateText
						+ lastModified
						+ "\n"
						+ sizeText
						+ fileSize
						+ "\n\n"
						+ Messages.getString("isoverwritefile") + "?",
				MessageDialog.WARNING,
				buttonNames, 0);
		// Returns the index of the pressed button, counted in the order of buttonNames.
		return dialog.open();

	}

	private String toSpace(int remain) {

		String ret = "";
		// Adds two spaces per requested column, so a padding of n gives 2n spaces; zero or a
		// negative value gives an empty string.
		while (ret.length() < remain * 2) {
			ret += " ";
		}
		return ret;

	}

	public static final long GBYTE = 1024 * 1024 * 1024;
	public static final long MBYTE = 1024 * 1024;
	public static final long KBYTE = 1024;

	public String toFileSizeLabel(long size) {

		String result = "";

		// Comparisons are strict and division truncates. Exactly 1048576 bytes prints as 1024 Kiro
		// byte, and 1572864 bytes prints as 1 Mega byte.
		if (size > GBYTE) {
			result = size / GBYTE
					+ " Giga bytes";
		} else if (size > MBYTE) {
			result = size / MBYTE
					+ " Mega byte";
		} else if (size > KBYTE) {
			result = size / KBYTE
					+ " Kiro byte";
		} else {
			result = size + " byte";
		}
		return result;

	}

	public static boolean askOverwrite(
			FileOverwriteControler fileOverwriteControler,
			File outputvideofile) {

		// AskOverwrite serves only as a Runnable here. syncExec blocks until run has stored the
		// answer, so isOverwrite reads the final value.
		FileOverwriteControler.AskOverwrite overwrite = new FileOverwriteControler.AskOverwrite(
				fileOverwriteControler, outputvideofile);
		PlatformUI.getWorkbench().getDisplay().syncExec(overwrite);
		return overwrite.isOverwrite();

	}

	public static class AskOverwrite extends Thread {

		private FileOverwriteControler fileOverwriteControler;
		private File file;
		/**
		 * run writes this on the display thread, and askOverwrite reads it after syncExec returns.
		 */
		boolean overwrite;

		public AskOverwrite(
				FileOverwriteControler fileOverwriteControler,
				File file) {
			super();
			this.fileOverwriteControler = fileOverwriteControler;
			this.file = file;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {

			overwrite = fileOverwriteControler.canOverwrite(file);

		}

		/**
		 * @return overwrite 出力される変数「overwrite」 を戻します。
		 */
		public boolean isOverwrite() {
			return overwrite;
		}

		/**
		 * @param overwrite
		 *            設定する overwrite。
		 */
		public void setOverwrite(boolean overwrite) {
			this.overwrite = overwrite;
		}

	}

}
