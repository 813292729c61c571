/*
 * Runs an external formant program on an audio file and parses its standard output into Formant
 * objects. The command is echoed to the plugin's process printer and logged before launch. The
 * started Process is kept in a field so that cancel can destroy it while its output is still being
 * read.
 */
package jp.quadevex.akjrcp.snack;

import java.io.IOException;
import java.io.InputStream;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FormantExecuter {
	public static Log log = LogFactory.getLog(FormantExecuter.class);
	public FormantExecuter(){
	}

	private String formantExePath;
	private Process process;
	
	public String getFormantExePath() {
		return formantExePath;
	}

	public void setFormantExePath(String formantExePath) {
		this.formantExePath = formantExePath;
	}

	public void cancel() {
		if (process != null) {
			process.destroy();
		}
	}
	
    public Formant[] getFormants(String path) throws IOException{
    	return getFormants(path, 0, 0);
    }
    
    public Formant[] getFormants(String path, int start, int end) throws IOException{
        // The arguments are the program path, the file path, then start and end as decimal
        // strings, so start 5 and end 20 become "5" and "20".
        String[] argv = new String[]{formantExePath, path, start + "", end + ""};
        
		Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(FFMpegUtils.toPrintCommand(argv) + "\n");

		log.trace("runtime:formant:" + argv[0] + " " + argv[1]+ " " + argv[2]+ " " + argv[3]);
        // Each call overwrites the field, so cancel only reaches the most recently started
        // process.
        process = Runtime.getRuntime().exec(argv);
        log.trace("runtime:formant");
        
    	if (process != null) {
	    	InputStream stream = null;
	    	synchronized(this) {
	    		if (process != null) {
	    			stream = process.getInputStream(); 
	    		}
	    	}
	    	if (stream != null) {
			// formantコマンドの出力を解析します。
	    		FormantParser parser = new FormantParser();
	    		// The parser's result is cast to Formant[] and returned to the caller.
	    		return (Formant[])parser.parse(process.getInputStream());
	    	}
    	}
    	return null;
    }

}
