package com.galtazo.lib.standards.ffmpeg.executer;

import java.io.File;

/**
 * Callback for a conversion run: beforeConvert and afterConvert wrap the whole batch, while the
 * start, end and failed calls come once per output file.
 */
public interface FFMpegExecuteListener {

	//called before all convert operations
	public void beforeConvert();
	//called after all convert operations
	public void afterConvert();


	public void startConvert(File outputFile);
	public void endConvert(File outputFile);
	/**
	 * message carries the failure text, such as process output that matches a message in
	 * FFMpegOptions.
	 */
	public void faildConvert(File outputFile,String message);

	//receives the ffmpeg process output line by line
	public void printProcess(String string);

	/**
	 * Return true to let an existing output file be overwritten.
	 */
	public boolean askOverwrite(File outputFile);


}
