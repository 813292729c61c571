/*
 * Setters through which outside code passes the same-folder, backup and export-directory choices
 * to a directory-based converter.
 */
package jp.quadevex.akjrcp.dropsomething;

/**
 * ディレクトリベースのドロップ則の変換オブジェクトを外部から動かすためのインターフェース
 */
public interface DirectoryBasedExecuter {
	public void setSameDirectory(boolean sameDir);
	public void setBackup(boolean backup);
	public void setExportDir(String exportDir);
}
