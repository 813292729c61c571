/*
 * Declares the callbacks a directory-based conversion reports through: start and end of the whole
 * run, start, end or failure per file, progress text, and an overwrite question answered with a
 * boolean. It also fixes the error message strings.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;

public interface DirectryBasedExecuterListener {
	/**
	 * As interface fields, these constants are implicitly public, static and final, and every
	 * implementer shares them.
	 */
	public static final String ERROR_SAME_FILE="input and output is same";
	public static final String ERROR_DONT_OVERWRITE="file don't overwrite";
	public static final String ERROR_CANT_OVERWRITE="file can't overwrite";
	public static final String ERROR_CANT_BACK="can't make backupfile";
	public static final String ERROR_NOTSUPPORTED_VIDEO="Unsupported video codec";
	
	/**
	 * 変換開始時呼び出し
	 *
	 */	
	public void beforeConvert();
	/**
	 * 処理終了時呼び出し
	 *
	 */
	public void afterConvert();
	
	
	/**
	 * コンバート開始時に呼び出し
	 * @param outputFile
	 */
	public void startConvert(File outputFile);
	
	/**
	 * ファイル変更終了時に呼び出し
	 * @param outputFile
	 */
	public void endConvert(File outputFile);
	
	/**
	 * ファイル変更失敗時の呼び出し
	 * @param failedMessage
	 */
	public void faildConvert(File inputFile,String failedMessage);
	
	/**
	 * 変換中のログ出力
	 * @param process
	 */
	public void printProcess(String process);
	/**
	 * ファイル上書きの許可
	 * @param file
	 * @return	上書き許可
	 */
	public boolean askOverwrite(File file);
}
