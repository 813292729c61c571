package jp.quadevex.akjrcp.audio;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * WavAudioSettingComposite plus the MP3 bitrate; -1 (SAME_SOURCE) keeps the source's value.
 */
public class MP3AudioSettingComposite extends WavAudioSettingComposite {
	public static final String BITRATE = "BITRATE"; //$NON-NLS-1$
	private static final int[] bitrates = { 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private CCombo bitrate;

	public MP3AudioSettingComposite(Composite parent, int style, boolean isRow, String key) {
		super(parent, style, isRow, key);
		Label label = new Label(this, SWT.NONE);
		label.setText(Messages.getString("MP3AudioSettingComposite.convertbitrate")); //$NON-NLS-1$
		bitrate = new CCombo(this, SWT.READ_ONLY);
		// Entry 0 is "same source", so combo indices run one ahead of the bitrates array.
		bitrate.add(Messages.getString("MP3AudioSettingComposite.same_source")); //$NON-NLS-1$
		for (int i = 0; i < bitrates.length; i++) {
			bitrate.add(String.valueOf(bitrates[i]));
		}
		// 128 is the default until a store value replaces it in setPreferenceStore.
		setBitrate(128);
		bitrate.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Before a store is set, a selection is shown but not saved.
				if (getPreferenceStore() != null) {
					// The key is the composite's preference key plus ".BITRATE", and it must match
					// the key read in setPreferenceStore.
					getPreferenceStore().setValue(getPreferenceKey() + "." + BITRATE, getBitrate()); //$NON-NLS-1$
				}
			}
		});
		// not packed again: the parent's layout then resizes it, which lays out the bitrate row
		// (an ExpandItem's control is missed when the workbench's deferred layout ends)
	}

	public void setPreferenceStore(IPreferenceStore preferenceStore) {
		super.setPreferenceStore(preferenceStore);
		// Only a stored value overrides the current selection, so a store without the key keeps
		// 128.
		if (preferenceStore.contains(getPreferenceKey() + "." + BITRATE)) { //$NON-NLS-1$
			setBitrate(preferenceStore.getInt(getPreferenceKey() + "." + BITRATE)); //$NON-NLS-1$
		}
	}

	public void setBitrate(int value) {
		updateStoreValue(String.valueOf(value), bitrate);
	}

	public int getBitrate() {
		// Index 0 ("same source") and -1 (no selection) both mean SAME_SOURCE.
		if (bitrate.getSelectionIndex() <= 0) {
			return SAME_SOURCE;
		}
		return Integer.parseInt(bitrate.getItem(bitrate.getSelectionIndex()));
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		bitrate.setEnabled(enabled);
	}
}
