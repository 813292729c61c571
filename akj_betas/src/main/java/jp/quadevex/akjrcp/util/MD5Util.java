package jp.quadevex.akjrcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MD5 of the head of a file, used to name cached thumbnails.
 */
public class MD5Util {
	public static Log log = LogFactory.getLog(MD5Util.class);

	/**
	 * @return lower-case hex MD5 of the first size bytes (fewer if the file is shorter), "" when
	 *         the file can't be read
	 */
	public static String getMD5(File file, int size) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// readNBytes stops at end of file, so a file shorter than size is hashed whole.
			digest.update(in.readNBytes(size));
			StringBuffer buffer = new StringBuffer();
			byte[] bytes = digest.digest();
			for (int i = 0; i < bytes.length; i++) {
				// & 0xff turns the signed byte into 0-255, so -1 becomes "ff".
				buffer.append(String.format("%02x", bytes[i] & 0xff));
			}
			return buffer.toString();
		} catch (Exception e) {
			log.warn(e);
			return "";
		}
	}
}
