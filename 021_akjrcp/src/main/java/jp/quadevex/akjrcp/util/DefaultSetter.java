package jp.quadevex.akjrcp.util;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;

public class DefaultSetter {

	/**
	 * The first path in values that exists becomes the default and true is returned; if none
	 * exists, the default is "" and false is returned.
	 */
	public static boolean setFilePath(IPreferenceStore store,String key,String[] values)
	{
		boolean ret = false;
		for (int i = 0; i < values.length; i++) {
			File file = new File(values[i]);
			if(file.exists()){
				store.setDefault(key,values[i]);
				return true;
			}
		}
		store.setDefault(key, "");
		return ret;
	}
}
