/*
 * Lets subclasses parse from a Reader; the stream form wraps its input using the platform default
 * charset.
 */
package jp.quadevex.akjrcp.snack;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Parser of a Snack tool's text output.
 */
public abstract class AbstractParser {
	public abstract Object parse(Reader reader) throws IOException;

	public Object parse(InputStream input) throws IOException {
		return parse(new InputStreamReader(input));
	}
}
