package jp.quadevex.akjrcp.akj_betas;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.flvtools.basic.FLVToolsPage;
import jp.quadevex.akjrcp.util.FileNameUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.program.Program;

/**
 * Plays a file with the player of the settings, else with the system program for its type.
 */
public class FilePlayer {
	public static Log log = LogFactory.getLog(FilePlayer.class);

	public static boolean play(File file) {
		return play(file, FileNameUtils.getExtension(file.getName()));
	}

	/**
	 * @return false when nothing could be started
	 */
	public static boolean play(File file, String ext) {
		String player = Akj_betasPlugin.getDefault().getPreferenceStore().getString(FLVToolsPage.PLAYER_PATH);
		// The configured player is used only when its path names an existing file. Otherwise, or
		// when starting it fails, the system program for the extension is tried.
		if (player.length() > 0 && new File(player).isFile()) {
			try {
				// The array form passes the path as one argument, even when it contains spaces.
				Runtime.getRuntime().exec(new String[] { player, file.getAbsolutePath() });
				// This returns true once the process starts, without waiting for the player to
				// exit.
				return true;
			} catch (IOException e) {
				log.warn(e);
			}
		}
		Program program = Program.findProgram(ext);
		if (program != null) {
			return program.execute(file.getAbsolutePath());
		}
		return false;
	}
}
