/*
 * Copies one file to another through memory-mapped read-only chunks of at most 4 MiB, checking the
 * canceling flag before each chunk. exec returns 0 when the loop runs to the end and 1 when it
 * stops on cancel, which leaves a partial destination. I/O errors are rethrown after both channels
 * are closed.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class NewIOFileCopy {
	//4M
	private static int MAX_COPY = 4 * 1024 * 1024;
	private File srcFile;
	private File destFile;
	private boolean canceling;

	public NewIOFileCopy(File srcFile, File destFile) {
		super();
		this.srcFile = srcFile;
		this.destFile = destFile;
	}
	public boolean isCanceling() {
		return canceling;
	}
	public void setCanceling(boolean canceling) {
		this.canceling = canceling;
	}
	public File getSrcFile() {
		return srcFile;
	}
	public void setSrcFile(File srcFile) {
		this.srcFile = srcFile;
	}
	public File getDestFile() {
		return destFile;
	}
	public void setDestFile(File destFile) {
		this.destFile = destFile;
	}
	public int exec() throws IOException {
		FileChannel srcChannel = new FileInputStream(getSrcFile()).getChannel();
		FileChannel destChannel = new FileOutputStream(getDestFile()).getChannel();
	
		int myMax;
		// Chunk size is the smaller of 4 MiB and the file length, so the int cast only sees values
		// up to MAX_COPY. Example: a 10 MiB file is copied as 4, 4 and 2 MiB; an empty file skips
		// the loop.
		if (MAX_COPY < getSrcFile().length()) {
			myMax = MAX_COPY;
		} else {
			myMax = (int) getSrcFile().length();
		}
		try {
			//ファイルチャネルの終端を取得
			long size = srcChannel.size();
			//渡すバッファサイズ
			int length;
			//すでにコピー済みのサイズ
			for (long index = 0; (index < size) && (!canceling); index += length) {
				if (index + myMax < size) {
					length = myMax;
				} else {
					length = (int) (size - index);
				}
				ByteBuffer srcBuffer = srcChannel.map(FileChannel.MapMode.READ_ONLY, index, length);
				// If the destination has vanished, the chunk is only reported and not written.
				if (getDestFile().exists()) {
					destChannel.write(srcBuffer);
				} else {
					System.out.println(new StringBuffer("dest not found:").append(getDestFile()).toString());
				}
			}
	
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				srcChannel.close();
				srcChannel = null;
				destChannel.close();
				destChannel = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
		if (canceling) {
			return 1;
		}
		return 0;
	}

}
