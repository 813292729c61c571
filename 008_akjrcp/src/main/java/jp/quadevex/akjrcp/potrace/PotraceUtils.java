/*
 * Finds the configured potrace executable and builds its argument list from a GenericParameters
 * map whose keys are potrace's own option letters.
 */
package jp.quadevex.akjrcp.potrace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.ui.GenericParameters;

public class PotraceUtils {

	
	
	/**
	 * Follows the same rule as MkBitmapUtils.getMkbitmapPath: null for an empty or nonexistent
	 * path.
	 */
	public static String getPotracePath(){
		String path = Akj_betasPlugin.getDefault().getPreferenceStore().getString(PotraceSettingPage.POTRACE_PAHT);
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

	/**
	 * The first argument becomes the program path, and PotraceExecuter passes the potrace path
	 * here. Keys t, a, O, u and b must hold Strings because equals is called on them, while z, n,
	 * c, P and C may be absent; an empty value omits its option. The turd size is cut to an int,
	 * so 2.9 gives -t 2.
	 */
	public static String[] toCommand(String mkbitmapPath,
										GenericParameters params,
										String input,
										String output){
		List<String> list = new ArrayList<String>();
		list.add(mkbitmapPath);

		String t_str = (String)params.getParameters().get("t");
		if(!t_str.equals("")){
			list.add("-t");
			list.add((int)Double.parseDouble(t_str)+"");
		}

		String a_str = (String)params.getParameters().get("a");
		if(!a_str.equals("")){
			list.add("-a");
			list.add(a_str);
		}

		String O_str = (String)params.getParameters().get("O");
		if(!O_str.equals("")){
			list.add("-O");
			list.add(O_str+"");
		}

		String u_str = (String)params.getParameters().get("u");
		if(!u_str.equals("")){
			list.add("-u");
			list.add(u_str);
		}

		String z_str = (String)params.getParameters().get("z");
		if(z_str!=null && !z_str.equals("")){
			list.add("-z");
			list.add(z_str);
		}

		// -n and -c are added whenever their key exists, whatever its value.
		String n_str = (String)params.getParameters().get("n");
		if(n_str !=null ){
		  list.add("-n");
		}

		
		String c_str = (String)params.getParameters().get("c");
		if(c_str!=null){
			list.add("-c");
		}
		
		String b_str = (String)params.getParameters().get("b");
		if(!b_str.equals("")){
			list.add("-b");
			list.add(b_str);
		}
		
		String P_str = (String)params.getParameters().get("P");
		if(P_str!=null){
			// P is the page size in pixels, as in "640x480": potrace reads a bare number as inches,
			// so it is given in pt with no margin to keep 1 pixel = 1pt
			list.add("-P");
			list.add(P_str + "pt");
			list.add("-M");
			list.add("0");
		}
		
		String C_str = (String)params.getParameters().get("C");
		if(C_str!=null && !C_str.equals("")){
			list.add("-C");
			list.add(C_str);
		}
		

		// The output goes before the input, as -o output input.
		list.add("-o");
		list.add(output);
		list.add(input);
		return list.toArray(new String[list.size()]);
	}
	
}
