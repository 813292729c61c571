/*
 * Shows two read-only combos, frame rate and channel, and mirrors their selections into a
 * preference store. Keys are preferenceKey plus ".FRAMERATE" or ".CHANNEL". Item 0 of each combo
 * means same as source and is stored as -1. setPreferenceStore loads stored values into the
 * combos, and the ValueChanged listener writes each new selection back. The key must already be
 * set when setPreferenceStore runs, because both keys are built from it at that moment.
 */
package jp.quadevex.akjrcp.audio;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class WavAudioSettingComposite extends Composite {
	public static final String FRAMERATE="FRAMERATE";	//$NON-NLS-1$
	public static final String CHANNEL="CHANNEL";	//$NON-NLS-1$
	public static final int SAME_SOURCE=-1;
	private String preferenceKey;
	private IPreferenceStore preferenceStore;
	public String getPreferenceKey() {
		return preferenceKey;
	}
	public void setPreferenceKey(String preferenceKey) {
		this.preferenceKey = preferenceKey;
	}
	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}
	/**
	 * Only keys already present are applied; an absent key leaves the constructor default (44100
	 * Hz, stereo) selected.
	 */
	public void setPreferenceStore(IPreferenceStore preferenceStore) {
		this.preferenceStore = preferenceStore;
		// レート設定初期化
		if (preferenceStore.contains(preferenceKey+"."+FRAMERATE)) {	//$NON-NLS-1$
			int fr=preferenceStore.getInt(preferenceKey+"."+FRAMERATE);	//$NON-NLS-1$
			setFrameRate(fr);
		}
		if (preferenceStore.contains(preferenceKey+"."+CHANNEL)) {	//$NON-NLS-1$
			int ch=preferenceStore.getInt(preferenceKey+"."+CHANNEL);	//$NON-NLS-1$
			System.out.println("channel:"+ch);	//$NON-NLS-1$
			setChannel(ch);
		}
	}
	private CCombo frameRate;
	private CCombo channel;

	public class ValueChanged implements SelectionListener {
		public void widgetDefaultSelected(SelectionEvent e) {
		}
		/**
		 * Saves only the combo that fired. Selections made while no store is set are not persisted
		 * later.
		 */
		public void widgetSelected(SelectionEvent e) {
			if (e.getSource()==frameRate) {
				if (preferenceStore!=null) {
					preferenceStore.setValue(preferenceKey+"."+WavAudioSettingComposite.FRAMERATE, toStoredValue(frameRate));	//$NON-NLS-1$
				}
			}
			else if (e.getSource()==channel) {
				if (preferenceStore!=null) {
					preferenceStore.setValue(preferenceKey+"."+WavAudioSettingComposite.CHANNEL, toStoredValue(channel));	//$NON-NLS-1$
				}
			}
		}
	}
	/**
	 * Selects the first item whose text equals s exactly and otherwise falls back to index 0, the
	 * same-source entry; for example "-1" matches no rate item and selects index 0.
	 */
	public void updateStoreValue(String s,CCombo frameRate) {
		int sc = frameRate.getItemCount();
		for (int i = 0; i < sc; i++) {
			String value = frameRate.getItem(i);
			if (s.equals(value)) {
				frameRate.select(i);
				return;
			}
		}
		frameRate.select(0);
	}
	/**
	 * Rebuilds the list as same-source followed by the given rates, then reselects the previous
	 * rate by its text, so a rate that is no longer listed falls back to same-source.
	 */
	public void updateFramerate(int[] all_framerate) {
		int oldbitrate=getFramerate();

		this.frameRate.removeAll();
		this.frameRate.add(Messages.getString("MP3AudioSettingComposite.same_source"));	//$NON-NLS-1$
		for (int i = 0; i < all_framerate.length; i++) {
			frameRate.add(String.valueOf(all_framerate[i]));
		}
		updateStoreValue(String.valueOf(oldbitrate),frameRate);
	}
	/**
	 * Index 0 or no selection (-1) gives -1. Otherwise a frame rate gives its parsed item text,
	 * such as "48000" giving 48000, while the channel gives its index: 1 for mono, 2 for stereo.
	 */
	public int toStoredValue(CCombo fr) {
		String value="";	//$NON-NLS-1$
		
		// ソース別のチェック
		if (fr.getSelectionIndex()<=0) {
			value="-1";	//$NON-NLS-1$
		} else {
			if (fr!=channel) {
				value=fr.getItem(fr.getSelectionIndex());
			} else {
				// チャンネルは選択位置をそのまま保存
				value=String.valueOf(fr.getSelectionIndex());
			}
		}
		return Integer.parseInt(value);
	}
	public WavAudioSettingComposite(Composite parent, int style,boolean isRow,String key) {
		super(parent, style);
		
		this.preferenceKey=key;
		
		if (isRow) {
			this.setLayout(new RowLayout());	// 一列に表示
		} else {
			this.setLayout(new GridLayout(3,false));	//多列に表示
		}
		
		Label frameRateLabel = new Label(this,SWT.NONE);
		frameRateLabel.setText(Messages.getString("MP3AudioSettingComposite.convertframerate"));	//$NON-NLS-1$

		frameRate = new CCombo(this,SWT.READ_ONLY );
		frameRate.add(Messages.getString("MP3AudioSettingComposite.same_source"));	//$NON-NLS-1$

		Label hzLabel = new Label(this,SWT.NONE);
		hzLabel.setText("hz");	//$NON-NLS-1$
		
		// frameRate has no selection yet, so getFramerate returns -1 and index 0 is chosen;
		// setFrameRate then picks 44100 if that rate is listed.
		updateFramerate(MpegAudioFormatUtil.all_framerate);
		
		setFrameRate(44100);
		
		Label channelLabel = new Label(this,SWT.NONE);
		channelLabel.setText(Messages.getString("MP3AudioSettingComposite.convertchannel"));	//$NON-NLS-1$

		channel = new CCombo(this,SWT.READ_ONLY );
		channel.add(Messages.getString("MP3AudioSettingComposite.same_source"));	//$NON-NLS-1$
		channel.add(Messages.getString("monoral"));	//$NON-NLS-1$
		channel.add(Messages.getString("stereo"));	//$NON-NLS-1$
		// Index 2 is stereo, the default.
		channel.select(2);
		
		// リスナーの設定
		ValueChanged changedListener=new ValueChanged();
		this.frameRate.addSelectionListener(changedListener);
		this.channel.addSelectionListener(changedListener);
		pack();
	}

	/**
	 * Zero or negative values, including SAME_SOURCE, select the same-source entry; positive
	 * values are used directly as the item index.
	 */
	public void setChannel(int ch) {
		if (ch>0) {
			channel.select(ch);
		} else {
			channel.select(0);	//先頭の要素
		}
	}

	/**
	 * Returns the same numbers that toStoredValue saves for the channel.
	 */
	public int getChannel() {
		if (channel.getSelectionIndex()==0) {
			return SAME_SOURCE;
		}
		else {
			return channel.getSelectionIndex();
		}
	}

	public void setFrameRate(int fr) {
		updateStoreValue(String.valueOf(fr), frameRate);
	}

	public int getFramerate() {
		if (frameRate.getSelectionIndex()<=0) {
			return -1;
		} else {
			return Integer.parseInt(frameRate.getItem(frameRate
					.getSelectionIndex()));
		}
	}
	/**
	 * Passes the enabled state on to both combos as well as the composite.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		frameRate.setEnabled(enabled);
		channel.setEnabled(enabled);
	}
}
