/*
 * Holds kana constants and lookup tables, plus static methods that split Japanese text into
 * display units and classify single hiragana by row and by vowel. splitSmallCharacter walks a
 * string and joins a character with the small kana right after it when isSmallCharacter accepts
 * the second and hasSmallCharacter accepts the pair, with HAS_SMALL listing the parents allowed
 * before small kana other than っ or ッ. getHiraganaConsonant maps a hiragana through the
 * CONSONANTS_* arrays to the matching CONSONANT_* value, and getHiraganaVowel maps it through the
 * VOWELS_* arrays to あ, い, う, え or お. Both return '\0' when nothing matches. The tables are static
 * final arrays read by linear search, and no method writes to them, so calls need no order.
 */
package jp.quadevex.akjrcp.commons.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 日本語用特殊文字を取得するためのユーティリティクラスです。
 */
public class JapaneseUtils {
    /** 句点「。」 */
    public static final char JAPANESE_MARU = '。';
    /** 読点「、」 */
    public static final char JAPANESE_TEN = '、';
    /** 全角スペース */
    public static final char JAPANESE_SPACE = '　';
    /** 伸ばし棒 */
    public static final char KIGOU_NOBASHI = 'ー';

    /** ひらがな小文字「ぁ」 **/
    public static final char HIRAGANA_SMALL_A = 'ぁ';
    /** ひらがな小文字「ぃ」 **/
    public static final char HIRAGANA_SMALL_I = 'ぃ';
    /** ひらがな小文字「ぅ」 **/
    public static final char HIRAGANA_SMALL_U = 'ぅ';
    /** ひらがな小文字「ぇ」 **/
    public static final char HIRAGANA_SMALL_E = 'ぇ';
    /** ひらがな小文字「ぉ」 **/
    public static final char HIRAGANA_SMALL_O = 'ぉ';
    /** ひらがな小文字「っ」 **/
    public static final char HIRAGANA_SMALL_TU = 'っ';
    /** ひらがな小文字「ゃ」 **/
    public static final char HIRAGANA_SMALL_YA = 'ゃ';
    /** ひらがな小文字「ゅ」 **/
    public static final char HIRAGANA_SMALL_YU = 'ゅ';
    /** ひらがな小文字「ょ」 **/
    public static final char HIRAGANA_SMALL_YO = 'ょ';

    /** カタカナ小文字「ァ」 **/
    public static final char KATAKANA_SMALL_A = 'ァ';
    /** カタカナ小文字「ィ」 **/
    public static final char KATAKANA_SMALL_I = 'ィ';
    /** カタカナ小文字「ゥ」 **/
    public static final char KATAKANA_SMALL_U = 'ゥ';
    /** カタカナ小文字「ェ」 **/
    public static final char KATAKANA_SMALL_E = 'ェ';
    /** カタカナ小文字「ォ」 **/
    public static final char KATAKANA_SMALL_O = 'ォ';
    /** カタカナ小文字「ッ」 **/
    public static final char KATAKANA_SMALL_TU = 'ッ';
    /** カタカナ小文字「ャ」 **/
    public static final char KATAKANA_SMALL_YA = 'ャ';
    /** カタカナ小文字「ュ」 **/
    public static final char KATAKANA_SMALL_YU = 'ュ';
    /** カタカナ小文字「ョ」 **/
    public static final char KATAKANA_SMALL_YO = 'ョ';

    /** ひらがな小文字「ゎ」 **/
    public static final char HIRAGANA_SMALL_WA = 'ゎ';

    /** ひらがな「あ」 **/
    public static final char HIRAGANA_A = 'あ';
    /** ひらがな「い」 **/
    public static final char HIRAGANA_I = 'い';
    /** ひらがな「う」 **/
    public static final char HIRAGANA_U = 'う';
    /** ひらがな「え」 **/
    public static final char HIRAGANA_E = 'え';
    /** ひらがな「お」 **/
    public static final char HIRAGANA_O = 'お';

    /** 実際母音と考えられる文字(あ~お、ぁ～ぉ) */
    protected static final char[] CONSONANTS_A = { HIRAGANA_A, HIRAGANA_I,
                    HIRAGANA_U, HIRAGANA_E, HIRAGANA_O, HIRAGANA_SMALL_A,
                    HIRAGANA_SMALL_I, HIRAGANA_SMALL_U, HIRAGANA_SMALL_E,
                    HIRAGANA_SMALL_O };

    /** ア行に使う文字 */
    public static final char CONSONANT_A = HIRAGANA_A;

    /** ひらがな「か」 **/
    public static final char HIRAGANA_KA = 'か';
    /** ひらがな「が」 **/
    public static final char HIRAGANA_GA = 'が';
    /** ひらがな「き」 **/
    public static final char HIRAGANA_KI = 'き';
    /** ひらがな「ぎ」 **/
    public static final char HIRAGANA_GI = 'ぎ';
    /** ひらがな「く」 **/
    public static final char HIRAGANA_KU = 'く';
    /** ひらがな「ぐ」 **/
    public static final char HIRAGANA_GU = 'ぐ';
    /** ひらがな「け」 **/
    public static final char HIRAGANA_KE = 'け';
    /** ひらがな「げ」 **/
    public static final char HIRAGANA_GE = 'げ';
    /** ひらがな「こ」 **/
    public static final char HIRAGANA_KO = 'こ';
    /** ひらがな「ご」 **/
    public static final char HIRAGANA_GO = 'ご';

    /** 実際にKに使う可能性がある文字 */
    protected static final char[] CONSONANTS_K = { HIRAGANA_KA, HIRAGANA_KI,
                    HIRAGANA_KU, HIRAGANA_KE, HIRAGANA_KO };

    /**
     * Voiced row kept apart from CONSONANTS_K, so ぎ gives が rather than か in getHiraganaConsonant.
     */
    protected static final char[] CONSONANTS_G = { HIRAGANA_GA, HIRAGANA_GI,
                    HIRAGANA_GU, HIRAGANA_GE, HIRAGANA_GO };

    /** カ行に使う文字 */
    public static final char CONSONANT_K = HIRAGANA_KA;
    /** ガ行に使う文字 */
    public static final char CONSONANT_G = HIRAGANA_GA;

    /** ひらがな「さ」 **/
    public static final char HIRAGANA_SA = 'さ';
    /** ひらがな「ざ」 **/
    public static final char HIRAGANA_ZA = 'ざ';
    /** ひらがな「し」 **/
    public static final char HIRAGANA_SI = 'し';
    /** ひらがな「じ」 **/
    public static final char HIRAGANA_ZI = 'じ';
    /** ひらがな「す」 **/
    public static final char HIRAGANA_SU = 'す';
    /** ひらがな「ず」 **/
    public static final char HIRAGANA_ZU = 'ず';
    /** ひらがな「せ」 **/
    public static final char HIRAGANA_SE = 'せ';
    /** ひらがな「ぜ」 **/
    public static final char HIRAGANA_ZE = 'ぜ';
    /** ひらがな「そ」 **/
    public static final char HIRAGANA_SO = 'そ';
    /** ひらがな「ぞ」 **/
    public static final char HIRAGANA_ZO = 'ぞ';

    /**
     * Row searched by getHiraganaConsonant for さ; し and す map to さ through this array.
     */
    protected static final char[] CONSONANTS_S = { HIRAGANA_SA, HIRAGANA_SI,
                    HIRAGANA_SU, HIRAGANA_SE, HIRAGANA_SO };
    /**
     * Voiced row kept apart from CONSONANTS_S, so じ and ず give ざ.
     */
    protected static final char[] CONSONANTS_Z = { HIRAGANA_ZA, HIRAGANA_ZI,
                    HIRAGANA_ZU, HIRAGANA_ZE, HIRAGANA_ZO };

    /** サ行に使う文字 */
    public static final char CONSONANT_S = HIRAGANA_SA;
    /** ザ行に使う文字 */
    public static final char CONSONANT_Z = HIRAGANA_ZA;

    /** ひらがな「た」 **/
    public static final char HIRAGANA_TA = 'た';
    /** ひらがな「だ」 **/
    public static final char HIRAGANA_DA = 'だ';
    /** ひらがな「ち」 **/
    public static final char HIRAGANA_TI = 'ち';
    /** ひらがな「ぢ」 **/
    public static final char HIRAGANA_DI = 'ぢ';
    /** ひらがな「つ」 **/
    public static final char HIRAGANA_TU = 'つ';
    /** ひらがな「づ」 **/
    public static final char HIRAGANA_DU = 'づ';
    /** ひらがな「て」 **/
    public static final char HIRAGANA_TE = 'て';
    /** ひらがな「で」 **/
    public static final char HIRAGANA_DE = 'で';
    /** ひらがな「と」 **/
    public static final char HIRAGANA_TO = 'と';
    /** ひらがな「ど」 **/
    public static final char HIRAGANA_DO = 'ど';

    /**
     * Also holds the small っ, so getHiraganaConsonant returns た for っ; no other group contains it.
     */
    protected static final char[] CONSONANTS_T = { HIRAGANA_TA, HIRAGANA_TI,
                    HIRAGANA_TU, HIRAGANA_TE, HIRAGANA_TO, HIRAGANA_SMALL_TU };
    /**
     * Voiced row, so ぢ and づ give だ rather than た.
     */
    protected static final char[] CONSONANTS_D = { HIRAGANA_DA, HIRAGANA_DI,
                    HIRAGANA_DU, HIRAGANA_DE, HIRAGANA_DO };

    /** タ行に使う文字 */
    public static final char CONSONANT_T = HIRAGANA_TA;
    /** だ行に使う文字 */
    public static final char CONSONANT_D = HIRAGANA_DA;

    /** ひらがな「な」 **/
    public static final char HIRAGANA_NA = 'な';
    /** ひらがな「に」 **/
    public static final char HIRAGANA_NI = 'に';
    /** ひらがな「ぬ」 **/
    public static final char HIRAGANA_NU = 'ぬ';
    /** ひらがな「ね」 **/
    public static final char HIRAGANA_NE = 'ね';
    /** ひらがな「の」 **/
    public static final char HIRAGANA_NO = 'の';

    /**
     * Row searched by getHiraganaConsonant; ぬ, for example, gives な.
     */
    protected static final char[] CONSONANTS_N = { HIRAGANA_NA, HIRAGANA_NI,
                    HIRAGANA_NU, HIRAGANA_NE, HIRAGANA_NO };
    /**
     * Value getHiraganaConsonant returns for each member of CONSONANTS_N.
     */
    public static final char CONSONANT_N = HIRAGANA_NA;

    /** ひらがな「は」 **/
    public static final char HIRAGANA_HA = 'は';
    /** ひらがな「ば」 **/
    public static final char HIRAGANA_BA = 'ば';
    /** ひらがな「ぱ」 **/
    public static final char HIRAGANA_PA = 'ぱ';
    /** ひらがな「ひ」 **/
    public static final char HIRAGANA_HI = 'ひ';
    /** ひらがな「び」 **/
    public static final char HIRAGANA_BI = 'び';
    /** ひらがな「ぴ」 **/
    public static final char HIRAGANA_PI = 'ぴ';
    /** ひらがな「ふ」 **/
    public static final char HIRAGANA_FU = 'ふ';
    /** ひらがな「ぶ」 **/
    public static final char HIRAGANA_BU = 'ぶ';
    /** ひらがな「ぷ」 **/
    public static final char HIRAGANA_PU = 'ぷ';
    /** ひらがな「へ」 **/
    public static final char HIRAGANA_HE = 'へ';
    /** ひらがな「べ」 **/
    public static final char HIRAGANA_BE = 'べ';
    /** ひらがな「ぺ」 **/
    public static final char HIRAGANA_PE = 'ぺ';
    /** ひらがな「ほ」 **/
    public static final char HIRAGANA_HO = 'ほ';
    /** ひらがな「ぼ」 **/
    public static final char HIRAGANA_BO = 'ぼ';
    /** ひらがな「ぽ」 **/
    public static final char HIRAGANA_PO = 'ぽ';

    /**
     * Holds ふ as this row's third member, so ふ gives は; the voiced and half-voiced forms are in
     * CONSONANTS_B and CONSONANTS_P.
     */
    protected static final char[] CONSONANTS_H = { HIRAGANA_HA, HIRAGANA_HI,
                    HIRAGANA_FU, HIRAGANA_HE, HIRAGANA_HO };
    /**
     * Value returned for every member of CONSONANTS_H, e.g. ほ gives は.
     */
    public static final char CONSONANT_H = HIRAGANA_HA;
    /**
     * Voiced row, so ぶ gives ば, not は.
     */
    protected static final char[] CONSONANTS_B = { HIRAGANA_BA, HIRAGANA_BI,
                    HIRAGANA_BU, HIRAGANA_BE, HIRAGANA_BO };
    /**
     * Value returned for every member of CONSONANTS_B.
     */
    public static final char CONSONANT_B = HIRAGANA_BA;
    /**
     * Half-voiced row, so ぴ gives ぱ.
     */
    protected static final char[] CONSONANTS_P = { HIRAGANA_PA, HIRAGANA_PI,
                    HIRAGANA_PU, HIRAGANA_PE, HIRAGANA_PO };
    /**
     * Value returned for every member of CONSONANTS_P.
     */
    public static final char CONSONANT_P = HIRAGANA_PA;

    /** ひらがな「ま」 **/
    public static final char HIRAGANA_MA = 'ま';
    /** ひらがな「み」 **/
    public static final char HIRAGANA_MI = 'み';
    /** ひらがな「む」 **/
    public static final char HIRAGANA_MU = 'む';
    /** ひらがな「め」 **/
    public static final char HIRAGANA_ME = 'め';
    /** ひらがな「も」 **/
    public static final char HIRAGANA_MO = 'も';

    /**
     * Row searched by getHiraganaConsonant; め, for example, gives ま.
     */
    protected static final char[] CONSONANTS_M = { HIRAGANA_MA, HIRAGANA_MI,
                    HIRAGANA_MU, HIRAGANA_ME, HIRAGANA_MO };

    /** マ行に使う文字 */
    public static final char CONSONANT_M = HIRAGANA_MA;

    /** ひらがな「や」 **/
    public static final char HIRAGANA_YA = 'や';
    /** ひらがな「ゆ」 **/
    public static final char HIRAGANA_YU = 'ゆ';
    /** ひらがな「よ」 **/
    public static final char HIRAGANA_YO = 'よ';

    /**
     * This includes ゃ, ゅ and ょ.
     */
    protected static final char[] CONSONANTS_Y = { HIRAGANA_YA, HIRAGANA_YU,
                    HIRAGANA_YO, HIRAGANA_SMALL_YA, HIRAGANA_SMALL_YU,
                    HIRAGANA_SMALL_YO };

    /** ヤ行に使う文字 */
    public static final char CONSONANT_Y = HIRAGANA_YA;

    /** ひらがな「ら」 **/
    public static final char HIRAGANA_RA = 'ら';
    /** ひらがな「り」 **/
    public static final char HIRAGANA_RI = 'り';
    /** ひらがな「る」 **/
    public static final char HIRAGANA_RU = 'る';
    /** ひらがな「れ」 **/
    public static final char HIRAGANA_RE = 'れ';
    /** ひらがな「ろ」 **/
    public static final char HIRAGANA_RO = 'ろ';

    /**
     * Value getHiraganaConsonant returns for each member of CONSONANTS_R, e.g. る gives ら.
     */
    public static final char CONSONANT_R = HIRAGANA_RA;
    /**
     * Row searched by getHiraganaConsonant for the ら row.
     */
    protected static final char[] CONSONANTS_R = { HIRAGANA_RA, HIRAGANA_RI,
                    HIRAGANA_RU, HIRAGANA_RE, HIRAGANA_RO };

    /** ひらがな「わ」 **/
    public static final char HIRAGANA_WA = 'わ';
    /** ひらがな「ゐ」 **/
    public static final char HIRAGANA_WI = 'ゐ';
    /** ひらがな「ゑ」 **/
    public static final char HIRAGANA_WE = 'ゑ';
    /** ひらがな「を」 **/
    public static final char HIRAGANA_WO = 'を';

    /**
     * Includes the small ゎ, so getHiraganaConsonant returns わ for ゎ as well as for ゐ, ゑ and を.
     */
    protected static final char[] CONSONANTS_W = { HIRAGANA_WA, HIRAGANA_WI,
                    HIRAGANA_WE, HIRAGANA_WO, HIRAGANA_SMALL_WA };

    /** ワ行に使う文字 */
    public static final char CONSONANT_W = HIRAGANA_WA;

    /** ひらがな「ん」 **/
    public static final char HIRAGANA_NN = 'ん';

    /**
     * One-element group, so only ん maps to CONSONANT_NN.
     */
    protected static final char[] CONSONANTS_NN = { HIRAGANA_NN };

    /** 「ん」に使う文字 */
    public static final char CONSONANT_NN = HIRAGANA_NN;

    /** 母音が「あ」に相当する文字 */
    public static final char[] VOWELS_A = { HIRAGANA_SMALL_A,
                    HIRAGANA_SMALL_YA, HIRAGANA_SMALL_WA, HIRAGANA_A,
                    HIRAGANA_KA, HIRAGANA_GA, HIRAGANA_GA, HIRAGANA_SA,
                    HIRAGANA_ZA, HIRAGANA_TA, HIRAGANA_DA, HIRAGANA_NA,
                    HIRAGANA_HA, HIRAGANA_BA, HIRAGANA_PA, HIRAGANA_MA,
                    HIRAGANA_YA, HIRAGANA_RA, HIRAGANA_WA, };

    /** 母音が「い」に相当する文字 */
    public static final char[] VOWELS_I = { HIRAGANA_SMALL_I, HIRAGANA_I,
                    HIRAGANA_KI, HIRAGANA_GI, HIRAGANA_SI, HIRAGANA_ZI,
                    HIRAGANA_TI, HIRAGANA_DI, HIRAGANA_NI, HIRAGANA_HI,
                    HIRAGANA_BI, HIRAGANA_PI, HIRAGANA_MI, HIRAGANA_RI,
                    HIRAGANA_WI };

    /** 母音が「う」に相当する文字 */
    public static final char[] VOWELS_U = { HIRAGANA_SMALL_U, HIRAGANA_SMALL_TU,
                    HIRAGANA_SMALL_YU, HIRAGANA_U, HIRAGANA_KU, HIRAGANA_GU,
                    HIRAGANA_SU, HIRAGANA_ZU, HIRAGANA_TU, HIRAGANA_DU,
                    HIRAGANA_NU, HIRAGANA_FU, HIRAGANA_BU, HIRAGANA_PU,
                    HIRAGANA_MU, HIRAGANA_YU, HIRAGANA_RU, };

    /** 母音が「え」に相当する文字 */
    public static final char[] VOWELS_E = { HIRAGANA_SMALL_E, HIRAGANA_E,
                    HIRAGANA_KE, HIRAGANA_GE, HIRAGANA_SE, HIRAGANA_ZE,
                    HIRAGANA_TE, HIRAGANA_DE, HIRAGANA_NE, HIRAGANA_HE,
                    HIRAGANA_BE, HIRAGANA_PE, HIRAGANA_ME, HIRAGANA_RE,
                    HIRAGANA_WE, };

    /** 母音が「お」に相当する文字 */
    public static final char[] VOWELS_O = { HIRAGANA_SMALL_O,
                    HIRAGANA_SMALL_YO, HIRAGANA_O, HIRAGANA_KO, HIRAGANA_GO,
                    HIRAGANA_SO, HIRAGANA_ZO, HIRAGANA_TO, HIRAGANA_DO,
                    HIRAGANA_NO, HIRAGANA_HO, HIRAGANA_BO, HIRAGANA_PO,
                    HIRAGANA_MO, HIRAGANA_YO, HIRAGANA_RO, HIRAGANA_WO, };

    /** 後ろに小文字が付く可能性がある文字 */
    public static final char[] HAS_SMALL = { HIRAGANA_I, HIRAGANA_U,
                    HIRAGANA_KI, HIRAGANA_SI, HIRAGANA_SU, HIRAGANA_TI,
                    HIRAGANA_TE, HIRAGANA_NI, HIRAGANA_HI, HIRAGANA_FU,
                    HIRAGANA_MI, HIRAGANA_RI, HIRAGANA_GI, HIRAGANA_ZI,
                    HIRAGANA_ZU, HIRAGANA_DE, 'ダ', HIRAGANA_BI,
                    HIRAGANA_PI };

    /**
     *
     * 文字列中にある小文字を別けずに文字列の配列に格納します。
     *
     * @param text 読み込む文字列
     * @return 小文字がセットになった文字列
     */
    public static String[] splitSmallCharacter(final String text) {
        // Collects the units in input order, one string per character or per character plus its
        // small kana.
        List<String> arrayList = new ArrayList<String>();
        // The index also advances inside the loop when a pair is taken, so one pass can move two
        // characters. An empty string yields an empty array.
        for (int i = 0; i < text.length(); i++) {
            String value = text.charAt(i) + "";
            // The bound test comes first so charAt(i + 1) is never read past the end on the last
            // character. Trace for "きゃく": き is followed by small ゃ and き is in HAS_SMALL, so "きゃ"
            // is taken. く is last, so it stands alone, giving {"きゃ", "く"}. For "かゃ", か is not in
            // HAS_SMALL, so the result is {"か", "ゃ"}.
            if (i < (text.length() - 1)
                            && isSmallCharacter(text.charAt(i + 1))
                            && hasSmallCharacter(text.charAt(i), text.charAt(i + 1)))
            {
                // Appends the small kana to its parent, so the pair becomes one unit.
                value += text.charAt(i + 1);
                // Skips the small kana just consumed so the loop does not emit it again as its own
                // unit.
                i++;
            }
            // Units that are not paired, such as punctuation, the long mark or a lone small kana,
            // are added as one-character strings.
            arrayList.add(value);
        }
        // A presized array is passed to toArray, so the result has exactly as many slots as
        // collected units.
        return arrayList.toArray(new String[arrayList.size()]);
    }

    /**
     *
     * 指定した文字の後ろに指定した小文字が付き得るかを調べます。
     *
     * @param parent チェックする文字
     * @param small 付き得るか調べる小文字
     * @return 文字parentの後ろに小文字smallが付き得る場合はtrue。付かなければfalse
     */
    public static boolean hasSmallCharacter(final char parent, final char small) {
        // Both the hiragana and katakana small tsu are accepted before any parent, including
        // katakana or punctuation, so "あっ" and "カッ" each stay as one unit.
        if (small == HIRAGANA_SMALL_TU || small == KATAKANA_SMALL_TU) {
            // 「っ」は全ての文字にある可能性があり得る
            return true;
        }
        // Only the parent is checked here; the small argument is not examined beyond the tsu test
        // above. So hasSmallCharacter('き', 'あ') also returns true, and callers must confirm the
        // second character is small, as splitSmallCharacter does with isSmallCharacter first.
        for (int i = 0; i < HAS_SMALL.length; i++) {
            if (HAS_SMALL[i] == parent) {
                return true;
            }
        }
        // Reached for a parent outside HAS_SMALL with any small kana other than tsu, e.g. か
        // followed by ゃ.
        return false;
    }

    /**
     * 指定した文字が小文字であるかを判定します。
     *
     * @param ch チェックする文字
     * @return 指定した文字が小文字である場合は<code>true</code>
     */
    public static boolean isSmallCharacter(final char ch) {
        // Accepts the nine hiragana and nine katakana small kana listed in the two helpers. Any
        // other character returns false, so that character is never joined to the one before it.
        if (isSmallHiragana(ch) || isSmallKatakana(ch)) {
            return true;
        }
        return false;
    }

    /**
     * 指定した文字が小文字の日本語カタカナ文字であるかを判定します。
     *
     * @param ch チェックする文字
     * @return 指定した文字が小文字のカタカナの文字である場合は<code>true</code>
     */
    public static boolean isSmallKatakana(final char ch) {
        // Only these nine katakana small kana return true. The comparisons are independent, so
        // their order does not change the result.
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

    /**
     * 指定した文字が小文字の日本語ひらがな文字であるかを判定します。
     *
     * @param ch チェックする文字
     * @return 指定した文字が小文字のひらがなの文字である場合は<code>true</code>
     */
    public static boolean isSmallHiragana(final char ch) {
        // Only these nine hiragana small kana return true. The small ゎ is not among them, so "くゎ"
        // splits into two units.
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

    /**
     *
     * 文字の子音を取得します。
     *
     * @param ch 子音を取得する文字
     * @return 文字の子音
     */
    public static char getHiraganaConsonant(final char ch) {
        // The groups are searched in a fixed order, and the first match wins.
        for (int i = 0; i < CONSONANTS_A.length; i++) {
            // CONSONANTS_A also holds the small vowels, so ぁ through ぉ give あ, the same as the
            // full-size vowels.
            if (CONSONANTS_A[i] == ch) {
                return CONSONANT_A;
            }
        }

        // The groups share no character, so each hiragana matches at most one row whatever the
        // search order; き gives か, for example.
        for (int i = 0; i < CONSONANTS_K.length; i++) {
            if (CONSONANTS_K[i] == ch) {
                return CONSONANT_K;
            }
        }

        for (int i = 0; i < CONSONANTS_G.length; i++) {
            if (CONSONANTS_G[i] == ch) {
                return CONSONANT_G;
            }
        }

        for (int i = 0; i < CONSONANTS_S.length; i++) {
            if (CONSONANTS_S[i] == ch) {
                return CONSONANT_S;
            }
        }

        for (int i = 0; i < CONSONANTS_Z.length; i++) {
            if (CONSONANTS_Z[i] == ch) {
                return CONSONANT_Z;
            }
        }

        for (int i = 0; i < CONSONANTS_T.length; i++) {
            // Returns た for た, ち, つ, て, と and for the small っ.
            if (CONSONANTS_T[i] == ch) {
                return CONSONANT_T;
            }
        }

        // Checked after CONSONANTS_T; ど gives だ.
        for (int i = 0; i < CONSONANTS_D.length; i++) {
            if (CONSONANTS_D[i] == ch) {
                return CONSONANT_D;
            }
        }

        for (int i = 0; i < CONSONANTS_N.length; i++) {
            if (CONSONANTS_N[i] == ch) {
                return CONSONANT_N;
            }
        }

        // Only the unvoiced は row is here; ば and ぱ fall through to the CONSONANTS_P and
        // CONSONANTS_B loops below.
        for (int i = 0; i < CONSONANTS_H.length; i++) {
            if (CONSONANTS_H[i] == ch) {
                return CONSONANT_H;
            }
        }

        for (int i = 0; i < CONSONANTS_P.length; i++) {
            if (CONSONANTS_P[i] == ch) {
                return CONSONANT_P;
            }
        }

        for (int i = 0; i < CONSONANTS_B.length; i++) {
            if (CONSONANTS_B[i] == ch) {
                return CONSONANT_B;
            }
        }

        for (int i = 0; i < CONSONANTS_M.length; i++) {
            if (CONSONANTS_M[i] == ch) {
                return CONSONANT_M;
            }
        }

        // ゃ, ゅ and ょ are reached here and return や.
        for (int i = 0; i < CONSONANTS_Y.length; i++) {
            if (CONSONANTS_Y[i] == ch) {
                return CONSONANT_Y;
            }
        }

        // ろ, for example, gives ら.
        for (int i = 0; i < CONSONANTS_R.length; i++) {
            if (CONSONANTS_R[i] == ch) {
                return CONSONANT_R;
            }
        }

        for (int i = 0; i < CONSONANTS_W.length; i++) {
            // Covers ゎ too, so the small wa gives わ.
            if (CONSONANTS_W[i] == ch) {
                return CONSONANT_W;
            }
        }

        // ん is its own group and returns itself.
        for (int i = 0; i < CONSONANTS_NN.length; i++) {
            if (CONSONANTS_NN[i] == ch) {
                return CONSONANT_NN;
            }
        }

        // Returned for anything outside the hiragana tables, such as katakana, punctuation, the
        // long mark ー or the small kana not listed above. Callers must treat '\0' as "no row".
        return '\0';
    }

    /**
     *
     * 文字の母音を取得します。
     *
     * @param ch 母音を取得する文字
     * @return 文字の母音
     */
    public static char getHiraganaVowel(final char ch) {
        // ん is in no VOWELS array, so without this check it would fall through to '\0'. Here it
        // returns itself instead of a vowel.
        if (ch == CONSONANT_NN) {
            return CONSONANT_NN;
        }
        // The small ぁ, ゃ and ゎ are listed here too, so each gives あ. For the unit "きゃ" from
        // splitSmallCharacter, き gives い here and ゃ gives あ.
        for (int i = 0; i < VOWELS_A.length; i++) {
            if (VOWELS_A[i] == ch) {
                return CONSONANT_A;
            }
        }
        // Includes ゐ and the small ぃ, so both give い.
        for (int i = 0; i < VOWELS_I.length; i++) {
            if (VOWELS_I[i] == ch) {
                return HIRAGANA_I;
            }
        }
        // The small ぅ, っ and ゅ all give う, as does ふ.
        for (int i = 0; i < VOWELS_U.length; i++) {
            if (VOWELS_U[i] == ch) {
                return HIRAGANA_U;
            }
        }
        // Includes ゑ and the small ぇ, so both give え.
        for (int i = 0; i < VOWELS_E.length; i++) {
            if (VOWELS_E[i] == ch) {
                return HIRAGANA_E;
            }
        }
        // The small ぉ and ょ and を give お.
        for (int i = 0; i < VOWELS_O.length; i++) {
            if (VOWELS_O[i] == ch) {
                return HIRAGANA_O;
            }
        }
        // Returned for katakana, punctuation, the long mark and any other character outside the
        // five vowel tables and ん.
        return '\0';
    }
}
