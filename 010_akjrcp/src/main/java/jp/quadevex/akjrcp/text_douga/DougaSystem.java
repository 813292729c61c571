/*
 * Ties one VideoSystem and one AudioSystem together and gives them the same ffmpeg path. It also
 * holds process-wide static state: a logger and a cancel flag. VideoSystem dereferences
 * dougaLogger while writing frames, so setDougaLogger must be called before any video is written.
 */
package jp.quadevex.akjrcp.text_douga;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DougaSystem {
    public static Log log = LogFactory.getLog(DougaSystem.class);
    
	private VideoSystem videoSytem;
    private AudioSystem audioSystem;

    public static final int FOREEVER = -1;

    public static DougaLogger dougaLogger;

	/**
	 * Static and shared by every instance; each new DougaSystem resets it to false. VideoSystem
	 * checks its own cancelling field, not this one.
	 */
	public static boolean cancelling;

	// -------------------------------------------------- コンストラクタ

    public DougaSystem(){
        this.videoSytem =new VideoSystem();
        this.audioSystem =new AudioSystem();

        DougaSystem.cancelling =false;
    }
    // -------------------------------------------------- ffmpegPathを設定。
    public void setFfmpegPath(String ffmpegPath) {
        // Each system keeps its own preference object, so the path is written to both. Call this
        // again after replacing a system with a setter, or the new system keeps its old path.
        audioSystem.getDougaPreference().setFfmpegPath(ffmpegPath);
        videoSytem.getDougaPreference().setFfmpegPath(ffmpegPath);
    }

    // -------------------------------------------------- getter setter

    public AudioSystem getAudioSystem() {
        return audioSystem;
    }

    public void setAudioSystem(AudioSystem audioSystem) {
        this.audioSystem =audioSystem;
    }

    public VideoSystem getVideoSystem() {
        return videoSytem;
    }

    public void setVideoSytem(VideoSystem videoSytem) {
        this.videoSytem =videoSytem;
    }

	/**
	 * @return the dougaLogger
	 */
	public static DougaLogger getDougaLogger() {
		return DougaSystem.dougaLogger;
	}

	/**
	 * @param dougaLogger the dougaLogger to set
	 */
	public static void setDougaLogger(DougaLogger dougaLogger) {
		DougaSystem.dougaLogger = dougaLogger;
	}
}
