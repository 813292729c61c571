/*
 * Reorders an array of paths in place so that paths whose extension appears earlier in the
 * priority list come first. The extension is compared without regard to case. A nested exchange
 * sort compares the score that countSortNumber gives each pair of elements.
 */
package jp.quadevex.akjrcp.util;



/**
 * ソートユーティリティ
 * 
 */
public class SortUtils {
    /**
     * 拡張子の優先順にソートします
     * 
     * @param path ソートするパス
     * @param extensionsOrder 優先順に並べた拡張子
     */
    public static void sortByExtension(String[] path, String[] extensionsOrder) {

        // 交換ソート（優先度の高い拡張子を前へ）

        for (int i = 0; i < path.length - 1; i++) {
            for (int j = i + 1; j < path.length; j++) {
                int c1 = countSortNumber(path[i], extensionsOrder);
                int c2 = countSortNumber(path[j], extensionsOrder);

                // A higher score moves forward. For example, with the order {"mp4","flv"}, mp4
                // scores 2, flv scores 1 and any other extension scores -1, so mp4 paths end up
                // before flv paths, which end up before the rest.
                if (c1 < c2) {
                    String tmp = path[i];
                    path[i] = path[j];
                    path[j] = tmp;
                }
            }
        }

    }

    /**
     * 拡張子用
     * 
     * @param extensionsOrder 優先順に並べた拡張子
     * @return 優先度（大きいほど前、該当なしは -1）
     */
    private static int countSortNumber(String path, String[] extensionsOrder) {

        int v = -1;
        for (int i = 0; i < extensionsOrder.length; i++) {
            if (FileNameUtils.getExtension(path).toLowerCase().equals(extensionsOrder[i].toLowerCase())) {
                // The first entry in the list gets the largest score, equal to the list length,
                // and the last entry gets 1, so every listed extension outranks an unlisted one.
                v = extensionsOrder.length - i;
                break;
            }
        }

        return v;
    }
}
