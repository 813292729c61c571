/*
 * Finds the configured mkbitmap executable and turns stored parameters, whose keys carry the
 * MKBITMAP prefix, into its command line.
 */
package jp.quadevex.akjrcp.potrace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.ui.GenericParameters;

public class MkBitmapUtils {
	
	public static final String KEY_HEADER = "MKBITMAP";
	
	
	
	/**
	 * Returns null when the preference is empty or names no existing file, so callers must check
	 * it before building a command.
	 */
	public static String getMkbitmapPath(){
		String path = Akj_betasPlugin.getDefault().getPreferenceStore().getString(PotraceSettingPage.MKBITMAP_PAHT);
		if(path.equals("")){
			return null;
		}
		File file = new File(path);
		if (file.exists()) {
			return path;
		} else {
			return null;
		}
	}
	

	public static String[] toCommand(String mkbitmapPath,
										GenericParameters params,
										final String input,
										final String output){
		List<String> list = new ArrayList<String>();
		list.add(mkbitmapPath);
		
		// The _s, _f and _t entries must be present as Strings, because equals is called on them,
		// and an empty string omits the option. The scale is cut to an int, so 2.7 gives -s 2.
		String s_str = (String)(params.getParameters().get(KEY_HEADER+"_s"));
		if(!s_str.equals("")){
			list.add("-s");
			list.add((int)Double.parseDouble(s_str)+"");
		}
		
		String f_str = (String)(params.getParameters().get(KEY_HEADER+"_f"));
		if(!f_str.equals("")){
			// A filter value of 0 or 0.0 becomes -n instead of -f.
			if(f_str.equals("0") || f_str.equals("0.0")){
				list.add("-n");
			}else{
				list.add("-f");
				list.add(f_str);
			}
		}
		String t_str = (String)(params.getParameters().get(KEY_HEADER+"_t"));
		if(!t_str.equals("")){
			list.add("-t");
			list.add(t_str);
		}
		
		// -i and -g are added whenever their key exists, whatever its value.
		String i_str = (String)params.getParameters().get(KEY_HEADER+"_i");
		if(i_str!=null){
			list.add("-i");
		}
		
		String g_str = (String)params.getParameters().get(KEY_HEADER+"_g");
		if(g_str!=null){
			list.add("-g");
		}
		
		list.add("-o");
		list.add(output);
		list.add(input);
		return list.toArray(new String[list.size()]);
	}
	
}
