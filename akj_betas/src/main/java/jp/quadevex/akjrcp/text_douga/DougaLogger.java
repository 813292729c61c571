/*
 * Receives text messages at four levels: info, trace, warn and error.
 */
package jp.quadevex.akjrcp.text_douga;

public interface DougaLogger {
	void info(String text);

	void trace(String text);

	void warn(String text);

	void error(String text);
}
