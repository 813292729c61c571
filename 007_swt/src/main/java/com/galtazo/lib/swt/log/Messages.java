/*
 * Looks up localized strings in the com.galtazo.lib.swt.log.messages bundle, which is loaded once
 * when the class initializes.
 */
package com.galtazo.lib.swt.log;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.galtazo.lib.swt.log.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped as !key! instead of throwing, so the gap shows in
			// the UI.
			return '!' + key + '!';
		}
	}
}
