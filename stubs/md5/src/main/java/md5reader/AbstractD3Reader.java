// Stand-in for the MD5 reader library (md5reader.*, model.*) the pose editor was built on; it is
// on no registry. Written from the callers: reads the MD5 text format line by line.
package md5reader;

import com.jme.math.FastMath;
import com.jme.math.Quaternion;
import com.jme.math.Vector2f;
import com.jme.math.Vector3f;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Token reader for MD5 text: one line at a time, "//" comments dropped, quoted strings and
 * parentheses as tokens.
 */
public abstract class AbstractD3Reader {

	/** MD5 is Z up, jME is Y up: -90 degrees about X. */
	protected static final Quaternion BASE = new Quaternion().fromAngleAxis(-FastMath.HALF_PI,
			Vector3f.UNIT_X);

	private BufferedReader reader;

	private List<String> tokens = new ArrayList<String>();

	private int pos;

	public void setInputStream(InputStream stream) {
		reader = new BufferedReader(new InputStreamReader(stream));
		tokens.clear();
		pos = 0;
	}

	/**
	 * First token (unquoted) of the next non-empty line; null at EOF or at a line starting with
	 * "}".
	 */
	public String readStringStartOfLine() throws IOException {
		String line;
		do {
			line = reader.readLine();
			if (line == null) {
				tokens.clear();
				return null;
			}
			tokenize(line);
		} while (tokens.isEmpty());
		if (tokens.get(0).equals("}")) {
			return null;
		}
		return readString();
	}

	private void tokenize(String line) {
		tokens.clear();
		pos = 0;
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"') {
				int end = line.indexOf('"', i + 1);
				if (end < 0) {
					end = line.length();
				}
				tokens.add(line.substring(i, Math.min(end + 1, line.length())));
				i = end + 1;
			} else if (c == '/' && i + 1 < line.length() && line.charAt(i + 1) == '/') {
				break;
			} else if (c == '(' || c == ')' || c == '{' || c == '}') {
				tokens.add(String.valueOf(c));
				i++;
			} else {
				int s = i;
				while (i < line.length() && !Character.isWhitespace(line.charAt(i))
						&& "(){}\"".indexOf(line.charAt(i)) < 0) {
					i++;
				}
				tokens.add(line.substring(s, i));
			}
		}
	}

	private String next() throws IOException {
		if (pos >= tokens.size()) {
			throw new IOException("Unexpected end of line");
		}
		return tokens.get(pos++);
	}

	/** Drops up to n more tokens of the current line. */
	public void skip(int n) {
		pos = Math.min(tokens.size(), pos + n);
	}

	public String readString() throws IOException {
		String s = next();
		if (s.startsWith("\"")) {
			s = s.substring(1, s.endsWith("\"") && s.length() > 1 ? s.length() - 1 : s.length());
		}
		return s;
	}

	public int readInt() throws IOException {
		try {
			return Integer.parseInt(next());
		} catch (NumberFormatException e) {
			throw new IOException(e.getMessage());
		}
	}

	public int readPositiveInt() throws IOException {
		int v = readInt();
		if (v < 0) {
			throw new IOException("Negative value: " + v);
		}
		return v;
	}

	public float readFloat() throws IOException {
		try {
			return Float.parseFloat(next());
		} catch (NumberFormatException e) {
			throw new IOException(e.getMessage());
		}
	}

	private void paren(String p) throws IOException {
		if (pos < tokens.size() && tokens.get(pos).equals(p)) {
			pos++;
		}
	}

	public Vector2f readVector2f() throws IOException {
		paren("(");
		Vector2f v = new Vector2f(readFloat(), readFloat());
		paren(")");
		return v;
	}

	public Vector3f readVector3f() throws IOException {
		paren("(");
		Vector3f v = new Vector3f(readFloat(), readFloat(), readFloat());
		paren(")");
		return v;
	}

	/** MD5 stores x y z of a unit quaternion; w is rebuilt as the negative root. */
	public Quaternion readQuaternion() throws IOException {
		Vector3f v = readVector3f();
		float t = 1f - v.x * v.x - v.y * v.y - v.z * v.z;
		float w = t < 0 ? 0 : -FastMath.sqrt(t);
		return new Quaternion(v.x, v.y, v.z, w);
	}
}
