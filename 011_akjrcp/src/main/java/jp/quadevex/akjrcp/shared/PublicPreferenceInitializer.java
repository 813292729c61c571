/*
 * Registers the program's default preference values in the platform preference store: plain flags
 * and values for the AviSynth, ffmpeg and youtube-dl settings, and file-path defaults for the
 * external tools, each passed to DefaultSetter as a list of candidate locations. Any exception
 * stops the method at the failing call and is only printed, so the defaults after that point are
 * not registered.
 */
package jp.quadevex.akjrcp.shared;

import jp.quadevex.akjrcp.util.DefaultSetter;
import jp.quadevex.akjrcp.util.YoutubeDLUtils;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

/**
 * Preferenceの設定内容のデフォルト設定を行うクラス。
 *
 */
public class PublicPreferenceInitializer extends AbstractPreferenceInitializer {

    /**
     * Preferenceの設定の初期化
     *
     */
    public void initializeDefaultPreferences() {
        try {
            // Only defaults are set here, so a value the user has saved for a key still wins over
            // these.
            IPreferenceStore store = PlatformUI.getPreferenceStore();

            store.setDefault("avisynth.use_avisource", true);
            store.setDefault("avisynth.wmv_fps", "29.97");
            // The first array holds backslash-separated relative paths and goes through
            // toInstalledDirectory; the second holds absolute paths for Windows and Unix that are
            // passed through unchanged.
            DefaultSetter.setFilePath(store,
                    "ffmpeg.ffmpeg_path",
                    DefaultSetter.toInstalledDirectory(new String[] {
                            "ffmpeg\\ffmpeg.exe", "ffmpeg\\bin\\ffmpeg.exe",
                            "bin\\ffmpeg.exe" },
                            new String[] { "C:\\Program Files\\MediaCoder\\codecs\\ffmpeg.exe", "/usr/bin/ffmpeg"}
                    )
            );
            // An empty second array means there are no absolute fallbacks for this key.
            DefaultSetter.setFilePath(store,
                    "ffmpeg.pure_ffmpeg_path",
                    DefaultSetter.toInstalledDirectory(
                            new String[] {
                                    "bin\\pure_ffmpeg.exe"
                            },
                            new String[0]
                    )
            );

            // These Python candidates are absolute paths handed straight to setFilePath, without
            // toInstalledDirectory.
            DefaultSetter.setFilePath(store, "youtubedl.path_python",
                    new String[] {
                            "c:\\python26\\python.exe",
                            "c:\\python25\\python.exe",
                            "c:\\python24\\python.exe",
                            "/usr/bin/python3"
                    }
            );
            DefaultSetter.setFilePath(store, "youtubedl.path_youtubedl.py",
                    DefaultSetter.toInstalledDirectory(
                            new String[] { "youtube-dl.py" }, new String[0]
                    )
            );
            DefaultSetter.setFilePath(store, "youtubedl.path_youtubedl.exe",
                    DefaultSetter.toInstalledDirectory(
                            new String[] { "bin\\youtube-dl.exe" }, new String[0]
                    )
            );
            // The default format is the fourth entry of YoutubeDLUtils.fmts, so that array must
            // have at least four entries or this throws and the three defaults below are skipped.
            store.setDefault("youtubedl.download_format", YoutubeDLUtils.fmts[3]);


            store.setDefault("ffmpeg.use_pure_ffmpeg", false);
            store.setDefault("ffmpeg.demux_dome_video", false);
            store.setDefault("ffmpeg.alert_pthread", false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
