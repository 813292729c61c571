/*
 * Reads at most three bytes from the start of a file and compares them with the header text.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells an FLV file by its header ("FLV").
 */
public class FLVChecker {

	public boolean checkFLV(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				// A file shorter than three bytes yields a shorter string and so false; a missing
				// or unreadable file also gives false.
				return new String(in.readNBytes(3), "ISO-8859-1").equals("FLV");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
