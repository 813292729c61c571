/*
 * Detects FLV files by their first three bytes, not by their extension.
 */
package jp.quadevex.akjrcp.flvtools.basic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FLVUtil {
	public static Log log = LogFactory.getLog(FLVUtil.class);

	/**
	 * true when the file starts with the FLV signature "FLV".
	 */
	public static boolean isFLVFileFormat(File file) {
		byte[] head = new byte[3];
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// A file that is empty or shorter than three bytes yields fewer bytes, so it is
			// rejected here before the bytes are compared.
			if (in.read(head) != 3) {
				return false;
			}
			return head[0] == 'F' && head[1] == 'L' && head[2] == 'V';
		} catch (IOException e) {
			// A read error is logged and treated as not FLV.
			log.warn(e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
