/*
 * A script line whose key/value pairs its creator parsed into a map; getValue returns null for an
 * absent key.
 */
package jp.quadevex.akjrcp.text_douga.parser;

import java.util.Map;

/** #key=value,key2=value2,flag */
public class PropertyLine extends DataLine {
	private Map<String, String> map;

	public PropertyLine(String line, Map<String, String> map) {
		super(line);
		this.map = map;
	}
	public String getValue(String key) {
		return map.get(key);
	}
}
