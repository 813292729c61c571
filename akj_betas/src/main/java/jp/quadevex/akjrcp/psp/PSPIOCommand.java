package jp.quadevex.akjrcp.psp;

import java.io.File;

/**
 * One file job of the PSP sync (copy, move, delete). execCommand returns 0 on success.
 */
public interface PSPIOCommand {
	/**
	 * 0 means success.
	 */
	public int execCommand();

	public File getSrcFile();

	public File getDestFile();

	/** true when the source is on the PSP side, so the HD side's free space is checked */
	public boolean isPSPSrc();

	/**
	 * Chooses which side's free space gets checked.
	 */
	public void setPSPSrc(boolean src);

	public void setCanceld(boolean canceld);
}
