package jp.quadevex.akjrcp;

import java.lang.reflect.Field;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.internal.util.PrefUtil;

/**
 * Shared by the tests that run views without a workbench.
 */
public class TestUtils {

	/** PlatformUI's store; set directly, since every test class in this JVM sets it again */
	public static void setUIPreferenceStore(final IPreferenceStore store) throws Exception {
		// Sets PrefUtil's private uiCallback by reflection because no workbench supplies it. This
		// breaks if the field is renamed.
		Field f = PrefUtil.class.getDeclaredField("uiCallback");
		f.setAccessible(true);
		f.set(null, new PrefUtil.ICallback() {
			public IPreferenceStore getPreferenceStore() { return store; }
			public void savePreferences() {}
		});
	}

	/** the plug-in with these store and printer; PlatformUI's store names Debian's ffmpeg */
	public static void setPlugin(final IPreferenceStore store, final SimpleProcessPrinter printer) throws Exception {
		PreferenceStore ui = new PreferenceStore();
		ui.setValue("ffmpeg.ffmpeg_path", "/usr/bin/ffmpeg");
		setUIPreferenceStore(ui);
		// Created only for what its constructor does; the instance is not kept.
		new Akj_betasPlugin() {
			public IPreferenceStore getPreferenceStore() { return store; }
			public SimpleProcessPrinter getProcessPrinter() { return printer; }
		};
	}
}
