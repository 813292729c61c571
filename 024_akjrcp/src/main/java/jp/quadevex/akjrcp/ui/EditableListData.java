package jp.quadevex.akjrcp.ui;

/**
 * EditableListに表示するためのデータ構造
 */
public interface EditableListData {
	/**
	 * EditableListに表示する際の文字列表現を返す
	 * @return format文字列 
	 */
	public String getLabel();
	/**
	 * 内部的に扱うデータを返す
	 * @return データ 
	 */
	public Object getValue();
}
