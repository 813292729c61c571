package jp.quadevex.akjrcp.flvtools.basic;

/**
 * A view that can ask for a folder and open it.
 */
public interface OpenDirectable {
	/**
	 * Takes no folder; choosing one is left to the implementation.
	 */
	public void openDirectory();
}
