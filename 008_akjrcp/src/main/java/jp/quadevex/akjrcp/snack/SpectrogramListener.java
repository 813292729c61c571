package jp.quadevex.akjrcp.snack;

/**
 * スペクトログラムの作成の経過を表示するためのListener
 * 
 * 
 */
public interface SpectrogramListener {
	/**
	 * GIFイメージの保存が終わったことを知らせる。
	 * @param filePath
	 */
	void imageSaved(String filePath) ;
}
