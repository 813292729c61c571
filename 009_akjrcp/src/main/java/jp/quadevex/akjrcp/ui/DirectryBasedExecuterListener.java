/*
 * Declares the callbacks that a file conversion reports to, each taking the File concerned where
 * there is one, along with fixed error strings that a caller can pass as the message argument of
 * faildConvert.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;

public interface DirectryBasedExecuterListener {

	public static final String ERROR_SAME_FILE = "input and output is same";
	public static final String ERROR_DONT_OVERWRITE = "file don't overwrite";
	public static final String ERROR_CANT_OVERWRITE = "file can't overwrite";
	public static final String ERROR_CANT_BACK = "can't make backupfile";
	public static final String ERROR_CANT_TEMP = "can't make temp file";
	public static final String ERROR_CANT_OUTPUT = "can't output";
	public static final String ERROR_NOTSUPPORTED_VIDEO = "Unsupported video codec";
	public static final String ERROR_NOTSUPPORTED_SOMETHING = "Unsupported codec";

	public abstract void beforeConvert();

	public abstract void afterConvert();

	public abstract void startConvert(File file);

	public abstract void endConvert(File file);

	public abstract void faildConvert(File file, String message);

	public abstract void printProcess(String output);

	/**
	 * Returns true when the given existing file may be replaced, and false when it must be left
	 * alone.
	 */
	public abstract boolean askOverwrite(File file);

}
