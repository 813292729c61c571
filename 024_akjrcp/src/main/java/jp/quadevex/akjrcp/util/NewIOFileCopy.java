/*
 * Copies srcFile to destFile by mapping the source in read-only chunks of at most MAX_COPY bytes
 * and writing each chunk to the destination channel. The canceling flag can be set from another
 * thread and is checked before every chunk. exec returns 1 when the flag is set at the end,
 * otherwise 0.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * NIOを使用してよるファイルコピーです。
 * 
 * 
 */
public class NewIOFileCopy {

	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes per mapped chunk.
	 */
	private static int MAX_COPY = 1024 * 1024 * 4;

	// 4M

	private File srcFile;

	private File destFile;

	private boolean canceling;

	public NewIOFileCopy(File srcFile, File destFile) {
		super();
		this.srcFile = srcFile;
		this.destFile = destFile;
	}

	/**
	 * @return the canceling
	 */
	public boolean isCanceling() {
		return canceling;
	}

	/**
	 * @param canceling
	 *            the canceling to set
	 */
	public void setCanceling(boolean canceling) {
		this.canceling = canceling;
	}

	/**
	 * @return the srcFile
	 */
	public File getSrcFile() {
		return srcFile;
	}

	/**
	 * @param srcFile
	 *            the srcFile to set
	 */
	public void setSrcFile(File srcFile) {
		this.srcFile = srcFile;
	}

	/**
	 * @return the destFile
	 */
	public File getDestFile() {
		return destFile;
	}

	/**
	 * @param destFile
	 *            the destFile to set
	 */
	public void setDestFile(File destFile) {
		this.destFile = destFile;
	}

	public int exec() throws IOException {

		FileChannel srcChannel = new FileInputStream(getSrcFile()).getChannel();
		FileChannel destChannel = new FileOutputStream(getDestFile())
				.getChannel();

		int myMax = 0;

		// The chunk size is the smaller of MAX_COPY and the file length; a 10 MiB file is copied
		// as 4, 4 and 2 MiB, and an empty file makes no pass through the loop.
		if (MAX_COPY < getSrcFile().length()) {
			myMax = MAX_COPY;
		} else {
			myMax = (int) getSrcFile().length();
		}

		try {
			long size = srcChannel.size();
			long index = 0;
			ByteBuffer srcBuffer;

			while ((index < size) && (!canceling)) {
				int length = 0;
				// Example: size 10,485,760 and index 8,388,608; adding 4,194,304 is not below
				// size, so length becomes 2,097,152, the remainder.
				if (index + myMax < size) {
					length = myMax;
				} else {
					length = (int) (size - index);
				}
				srcBuffer = srcChannel.map(FileChannel.MapMode.READ_ONLY,
						index, length);

				// destFileが途中で削除されていた場合は書き込まない
				if (getDestFile().exists()) {
					destChannel.write(srcBuffer);
				}

				// The index advances even when the write was skipped, so a chunk skipped for a
				// missing destination is not retried.
				index = index + (long) length;
			}
		} catch (IOException e) {
			throw e;
		} finally {
			// Close errors are printed rather than thrown, so an IOException from the copy loop is
			// still the one that propagates.
			try {
				srcChannel.close();
				srcChannel=null;
				destChannel.close();
				destChannel=null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Mapped buffers are released only when collected, so a collection is requested once
			// the channels are closed.
			System.gc();
		}

		if (canceling) {
			return 1;
		}
		return 0;
	}
}
