/*
 * Identifies small hiragana and katakana characters and splits text into units, joining a
 * character with the small character after it when the pair qualifies. splitSmallCharacter walks
 * the text and asks isSmallCharacter whether the next character is small. isSmallCharacter checks
 * the two per-script sets. splitSmallCharacter then asks hasSmallCharacter whether the pair should
 * be joined. All members are static and keep no state.
 */
package jp.quadevex.akjrcp.util;

import java.util.ArrayList;
import java.util.List;

public class JapaneseUtils {

	/**
	 * The nine small hiragana that isSmallHiragana accepts; the katakana set below mirrors it for
	 * isSmallKatakana.
	 */
	public static final char HIRAGANA_SMALL_A = 0x3041;
	public static final char HIRAGANA_SMALL_I = 0x3043;
	public static final char HIRAGANA_SMALL_U = 0x3045;
	public static final char HIRAGANA_SMALL_E = 0x3047;
	public static final char HIRAGANA_SMALL_O = 0x3049;
	public static final char HIRAGANA_SMALL_TU = 0x3063;
	public static final char HIRAGANA_SMALL_YA = 0x3083;
	public static final char HIRAGANA_SMALL_YU = 0x3085;
	public static final char HIRAGANA_SMALL_YO = 0x3087;

	public static final char KATAKANA_SMALL_A = 0x30A1;
	public static final char KATAKANA_SMALL_I = 0x30A3;
	public static final char KATAKANA_SMALL_U = 0x30A5;
	public static final char KATAKANA_SMALL_E = 0x30A7;
	public static final char KATAKANA_SMALL_O = 0x30A9;
	public static final char KATAKANA_SMALL_TU = 0x30C3;
	public static final char KATAKANA_SMALL_YA = 0x30E3;
	public static final char KATAKANA_SMALL_YU = 0x30E5;
	public static final char KATAKANA_SMALL_YO = 0x30E7;

	/**
	 * Parent characters after which any small character is joined; hasSmallCharacter scans it
	 * linearly, so the order of entries does not matter.
	 */
	public static final char[] HAS_SMALL =
	{ 0x3044, 0x3046, 0x304D, 0x3057, 0x3059, 0x3061, 0x3064, 0x306B, 0x3072,
	0x3075, 0x307F, 0x308A, 0x304E, 0x3058, 0x305A, 0x3067, 0x3073, 0x3074,
	0x30A4, 0x30A6, 0x30AD, 0x30B7, 0x30B9, 0x30C1, 0x30C4, 0x30CB, 0x30D2,
	0x30D5, 0x30DF, 0x30EA, 0x30AE, 0x30B8, 0x30BA, 0x30C7, 0x30D3, 0x30D4 };

	/**
	 * ひらがなカタカナの小文字かどうか.
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isSmallCharacter(char ch) {
		// True only when ch equals one of the eighteen small constants above.
		if (isSmallHiragana(ch) || isSmallKatakana(ch)) {
			return true;
		}
		return false;
	}

	/**
	 * 親文字にあとにくる小文字を連結すべきかどうか.
	 * 
	 * @param parent
	 * @param small
	 * @return
	 */
	public static boolean hasSmallCharacter(char parent, char small) {
		// A small TU is joined whatever the parent is; for any other small character only the
		// parent decides, and the small character itself is not checked again here.
		if ((HIRAGANA_SMALL_TU == small) || (KATAKANA_SMALL_TU == small)) {
			return true;
		}
		for (int i = 0; i < HAS_SMALL.length; i++) {
			if (HAS_SMALL[i] == parent) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 文字列を単語にして該当する文字列の配列を返す。
	 * 
	 * @param text
	 * @return
	 */
	public static String[] splitSmallCharacter(String text) {
		List<String> arrayList = new ArrayList<String>();
		for (int i = 0; i < text.length(); i++) {
			String value = text.charAt(i) + "";
			// Looks ahead only when a next character exists, so the last character always becomes
			// a unit on its own.
			if (i < (text.length() - 1)) {
				if (isSmallCharacter(text.charAt(i + 1))) {
					if (hasSmallCharacter(text.charAt(i), text.charAt(i + 1))) {
						// The pre-increment consumes the small character, so the loop's own i++
						// moves past it. Example: with P in HAS_SMALL and S small, "PSX" gives
						// ["PS", "X"]; when the pair does not qualify, S becomes its own unit.
						// Empty text gives an empty array.
						value += text.charAt(++i);
					}
				}
			}
			arrayList.add(value);
		}
		return arrayList.toArray(new String[arrayList.size()]);
	}

	public static boolean isSmallKatakana(char ch) {
		if (KATAKANA_SMALL_A == ch) {
			return true;
		}
		if (KATAKANA_SMALL_I == ch) {
			return true;
		}
		if (KATAKANA_SMALL_U == ch) {
			return true;
		}
		if (KATAKANA_SMALL_E == ch) {
			return true;
		}
		if (KATAKANA_SMALL_O == ch) {
			return true;
		}
		if (KATAKANA_SMALL_TU == ch) {
			return true;
		}
		if (KATAKANA_SMALL_YA == ch) {
			return true;
		}
		if (KATAKANA_SMALL_YU == ch) {
			return true;
		}
		if (KATAKANA_SMALL_YO == ch) {
			return true;
		}
		return false;
	}

	public static boolean isSmallHiragana(char ch) {
		if (HIRAGANA_SMALL_A == ch) {
			return true;
		}
		if (HIRAGANA_SMALL_I == ch) {
			return true;
		}
		if (HIRAGANA_SMALL_U == ch) {
			return true;
		}
		if (HIRAGANA_SMALL_E == ch) {
			return true;
		}
		if (HIRAGANA_SMALL_O == ch) {
			return true;
		}
		if (HIRAGANA_SMALL_TU == ch) {
			return true;
		}
		if (HIRAGANA_SMALL_YA == ch) {
			return true;
		}
		if (HIRAGANA_SMALL_YU == ch) {
			return true;
		}
		if (HIRAGANA_SMALL_YO == ch) {
			return true;
		}
		return false;
	}
}
