package jp.quadevex.akjrcp.image.trimming;

import org.eclipse.draw2d.geometry.Point;

/**
 * リサイズ可能図インタフェース
 */
public interface ResizableFigure {

	/**
	 * 指定座標がリサイズボックス部分かを判定
	 * この図の座標からの指定
	 * @param point 図の座標（実際の座標-クライアントエリアの座標）
	 * @return リサイズボックス部分である場合にtrue
	 */
	public boolean isResizeBox(Point point);

	/**
	 * 図のリサイズ
	 * @param incrementWidth 幅の増分
	 * @param incrementHeight 高さの増分
	 */
	public void resize(int incrementWidth, int incrementHeight);

}
