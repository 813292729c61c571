/*
 * Looks up strings in this package's messages bundle, loaded once when the class loads; a missing
 * key returns "!key!" rather than throwing, so the gap is visible.
 */
package jp.quadevex.akjrcp.text_douga;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "jp.quadevex.akjrcp.text_douga.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
