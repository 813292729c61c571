/*
 * Looks up UI strings in the swing messages resource bundle, which is loaded once when the class
 * initialises. A missing key returns the key wrapped in exclamation marks, e.g. "!Browse!".
 */
package jp.quadevex.akjrcp.swing;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "jp.quadevex.akjrcp.swing.messages"; //$NON-NLS-1$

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
