package jp.quadevex.akjrcp;

import java.lang.reflect.Field;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.internal.util.PrefUtil;

/**
 * Shared by the tests that run views without a workbench.
 */
public class TestUtils {

	/** PlatformUI's store; set directly, since every test class in this JVM sets it again */
	public static void setUIPreferenceStore(final IPreferenceStore store) throws Exception {
		Field f = PrefUtil.class.getDeclaredField("uiCallback");
		f.setAccessible(true);
		f.set(null, new PrefUtil.ICallback() {
			public IPreferenceStore getPreferenceStore() { return store; }
			public void savePreferences() {}
		});
	}
}
