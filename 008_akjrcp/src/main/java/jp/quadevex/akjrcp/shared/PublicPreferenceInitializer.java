/*
 * Sets default values in the workbench preference store for the AviSynth, ffmpeg and youtube-dl
 * options. Boolean and text defaults are set directly. Executable locations are passed to
 * DefaultSetter as arrays of candidate Windows paths.
 */
package jp.quadevex.akjrcp.shared;

import jp.quadevex.akjrcp.util.DefaultSetter;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

public class PublicPreferenceInitializer extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
          // Only defaults are registered, so a value the user has already stored still takes
          // precedence.
          IPreferenceStore store = PlatformUI.getPreferenceStore();
          store.setDefault("avisynth.use_avisource", true);
          store.setDefault("avisynth.wmv_fps", "29.97");
          
          // The first array holds relative paths and the second an absolute one, and the result of
          // toInstalledDirectory becomes the candidate list for this key.
          DefaultSetter.setFilePath(store, "ffmpeg.ffmpeg_path", 
        		  DefaultSetter.toInstalledDirectory(
        				  new String[]{"ffmpeg\\ffmpeg.exe", "ffmpeg\\bin\\ffmpeg.exe", "bin\\ffmpeg.exe", "ffmpeg.rev9133\\bin\\ffmpeg.exe" , "ffmpeg.rev9017\\bin\\ffmpeg.exe"},
        				  new String[]{"C:\\Program Files\\MediaCoder\\codecs\\ffmpeg.exe", }
        		  )
          );
          DefaultSetter.setFilePath(store, "ffmpeg.pure_ffmpeg_path", 
        		  DefaultSetter.toInstalledDirectory(
        				  new String[]{"bin\\pure_ffmpeg.exe"},
        				  new String[]{}
        				  )
          );
          
          // The Python interpreter candidates are absolute paths that go straight to setFilePath,
          // without toInstalledDirectory.
          DefaultSetter.setFilePath(store, "youtubedl.path_python", 
        		  new String[]{"c:\\python26\\python.exe", "c:\\python25\\python.exe", "c:\\python24\\python.exe" } );
          DefaultSetter.setFilePath(store, "youtubedl.path_youtubedl.py", 
        		  DefaultSetter.toInstalledDirectory(
        				  new String[]{"youtube-dl.py"},  
        				  new String[]{})
          );
          DefaultSetter.setFilePath(store, "youtubedl.path_youtubedl.exe", 
        		  DefaultSetter.toInstalledDirectory(
        				  new String[]{"bin\\youtube-dl.exe"}, 
        				  DefaultSetter.toInstalledDirectory(new String[]{"akj_friends_2007_july\\youtube-dl\\youtube-dl.exe"}, new String[]{})
        				  )
          );
          store.setDefault("youtubedl.rename_file", true);
          
          store.setDefault("ffmpeg.use_pure_ffmpeg", true);
          store.setDefault("ffmpeg.demux_dome_video", true);
	}

}
