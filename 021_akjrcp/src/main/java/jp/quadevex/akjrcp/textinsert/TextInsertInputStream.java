/*
 * Wraps a byte stream and, wherever the encoded bytes of a target string appear, emits the insert
 * text before them, after them or in their place, depending on type. Each read() either serves the
 * next int from the pending buffers array or pulls bytes from the wrapped stream while they keep
 * matching checkbytes. It then fills buffers with the outcome and recurses to return that buffer's
 * first entry. Matching compares single bytes in 0–255, so the target and insert text are both
 * encoded with the encoding name given to the constructor.
 */
package jp.quadevex.akjrcp.textinsert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * 0x00-0xffの範囲外は使えない。
 */
public class TextInsertInputStream extends InputStream{
	/**
	 * ターゲットの文字
	 */
	private String targetText;
	/**
	 * 文字エンコーディング
	 */
	private String encoding;
	/**
	 * 挿入する文字
	 */
	private String insertText;
	/**
	 * Values for type that choose where insertText goes relative to the matched bytes.
	 */
	public static final int BEFORE = 0;
	public static final int AFTER = 1;
	public static final int REPLACE = 2;
	/**
	 * BEFORE = 内容の前に貼り付け,AFTER=内容の最後に貼り付け,REPLACE=内容を置換
	 */
	private int  type;
	private boolean doAll;
	/**
	 * ignore case if true default false
	 */
	private boolean ignore;
	private InputStream input;
	private int buffers[];
	private int bufferposition;
	/**
	 * Target string encoded and widened to ints in 0–255; stays null when the encoding name is
	 * unsupported, which makes read() throw.
	 */
	private int[] checkbytes;
	private String encode;
	private Log log = LogFactory.getLog(TextInsertInputStream.class);

	/**
	 * TextInsertInputStream
	 * @param textinput いれ子のinputstream
	 * @param target ターゲットの文字
	 * @param insertText 挿入する文字
	 * @param type 挿入する場所
	 */
	public TextInsertInputStream(InputStream textinput, String target, String insertText, int type,String encode) {
		input = textinput;
		this.targetText = target;
		this.insertText = insertText;
		this.type = type;
		this.encode=encode;
		try {
			byte b[] = target.getBytes(encode);
			checkbytes = new int[b.length];
			for (int i = 0; i < b.length; i++) {
				checkbytes[i] = 0xff & b[i];
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public int read() throws IOException {
		// Output left from the previous match attempt is drained first; once its last entry is
		// returned the array is dropped, so the next call reads from input again.
		if(buffers != null && bufferposition < buffers.length){
			int r = buffers[bufferposition];
			bufferposition++;
			if(bufferposition >= buffers.length){
				buffers = null;
				bufferposition = 0;
			}
			return r;
		}
		if(checkbytes == null){
			throw new UnsupportedEncodingException(encode);
		}
		int b = input.read();
		// An empty target can never match, so every byte passes through unchanged.
		if(b == -1 || checkbytes.length == 0){
			return b;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(b);
		for (int i = 0; i < checkbytes.length; i++) {
			//0-255にあわせる
			if(checkbytes[i]!=b && !(ignore && Character.toLowerCase(b)==Character.toLowerCase(checkbytes[i])) ){
				log.debug("fail:"+(char)b+", hope="+(char)checkbytes[i]);
				//falseなら今まで読んだやつを放出という形
				buffers = new int[i+1];
				int o[] = toInts(bout.toByteArray());
				System.arraycopy(o,0,buffers,0,i);
				//最後の新たに加えた一文字
				buffers[buffers.length-1]= b;
				break;
			}else{
				int o[] = toInts(bout.toByteArray());
				log.debug("mutch:"+(char)b);
				if(i==checkbytes.length-1){
					log.debug("last:"+(char)b);
					//最後の文字まで一致
					int out[] = toInts(insertText.getBytes(encode));
					// Example with target "ab" and insert "X": BEFORE gives [X, a, b], AFTER gives
					// [a, b, X], and REPLACE gives [X].
					if(type == BEFORE){
						buffers = new int[checkbytes.length + out.length];
						System.arraycopy(out, 0, buffers, 0, out.length);
						System.arraycopy(o, 0, buffers, out.length, o.length);

					}else if(type == AFTER){
						buffers = new int[checkbytes.length + out.length];
						System.arraycopy(o, 0, buffers, 0, o.length);
						System.arraycopy(out, 0, buffers, o.length, out.length);
					}else if(type == REPLACE){
						buffers = out;
					}
					break;
				}else{
					b = input.read();
					bout.write(b);
				}
			}
		}
		// Recursing returns the first entry of the newly filled buffers through the branch at the
		// top.
		return read();
	}
	private int[] toInts(byte[] b){
		int r[] = new int[b.length];
		for (int i = 0; i < r.length; i++) {
			r[i]=0xff & b[i];
		}
		return r;
	}

	public boolean isIgnore() {
		return ignore;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}
	public void close() throws IOException {
		input.close();
	}

}
