package jp.quadevex.akjrcp.commons.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for string process of japanese.
 */
public class JapaneseUtils {

	/** This character thinks about the big period in Japanese */
	public static final char JAPANESE_MARU = 0x3002;

	/** This character thinks about the comma by which one is used for Japanese. */
	public static final char JAPANESE_TEN = 0x3001;
	
	/** This character thinks about the space for which two bytes are used in Japanese. */
	public static final char JAPANESE_SPACE = 0x3000;

	/** The long vowel mark in Japanese */
	public static final char KIGOU_NOBASHI = 'ー';

	/** Hiragana small a */
	public static final char HIRAGANA_SMALL_A = 'ぁ';

	/** Hiragana small i */
	public static final char HIRAGANA_SMALL_I = 'ぃ';
	
	/** Hiragana small u */
	public static final char HIRAGANA_SMALL_U = 'ぅ';
	
	/** Hiragana small e */
	public static final char HIRAGANA_SMALL_E = 'ぇ';
	
	/** Hiragana small o */
	public static final char HIRAGANA_SMALL_O = 'ぉ';
	
	/** Hiragana small tu */
	public static final char HIRAGANA_SMALL_TU = 'っ';

	/** Hiragana small ya */
	public static final char HIRAGANA_SMALL_YA = 'ゃ';
	
	/** Hiragana small yu */
	public static final char HIRAGANA_SMALL_YU = 'ゅ';

	/** Hiragana small yo */
	public static final char HIRAGANA_SMALL_YO = 'ょ';

	/** Katakana a hankaku */
	public static final char KATAKANA_HANKAKU_A = 'ｱ';

	/** Katakana i hankaku */
	public static final char KATAKANA_HANKAKU_I = 'ｲ';

	/** Katakana u hankaku */
	public static final char KATAKANA_HANKAKU_U = 'ｳ';

	/** Katakana e hankaku */
	public static final char KATAKANA_HANKAKU_E = 'ｴ';

	/** Katakana o hankaku */
	public static final char KATAKANA_HANKAKU_O = 'ｵ';

	/** Katakana small a */
	public static final char KATAKANA_SMALL_A = 'ァ';

	/** Katakana small i */
	public static final char KATAKANA_SMALL_I = 'ィ';
	
	/** Katakana small u */
	public static final char KATAKANA_SMALL_U = 'ゥ';
	
	/** Katakana small e */
	public static final char KATAKANA_SMALL_E = 'ェ';
	
	/** Katakana small o */
	public static final char KATAKANA_SMALL_O = 'ォ';
	
	/** Katakana small tu */
	public static final char KATAKANA_SMALL_TU = 'ッ';

	/** Katakana small ya */
	public static final char KATAKANA_SMALL_YA = 'ャ';
	
	/** Katakana small yu */
	public static final char KATAKANA_SMALL_YU = 'ュ';

	/** Katakana small yo */
	public static final char KATAKANA_SMALL_YO = 'ョ';

	/** Katakana nn */
	public static final char KATAKANA_NN = 'ン';

	/** Hiragana small wa */
	public static final char HIRAGANA_SMALL_WA = 'ゎ';

	/** Hiragana a */
	public static final char HIRAGANA_A = 'あ';
	/** Hiragana i */
	public static final char HIRAGANA_I = 'い';
	/** Hiragana u */
	public static final char HIRAGANA_U = 'う';
	/** Hiragana e */
	public static final char HIRAGANA_E = 'え';
	/** Hiragana o */
	public static final char HIRAGANA_O = 'お';

	/** The array of the a row (a, i, u, e, o, small a, i, u, e, o). */
	protected static final char[] CONSONANTS_A = {
			'あ', 'い', 'う', 'え', 'お', 
			'ぁ', 'ぃ', 'ぅ', 'ぇ', 'ぉ'
	};
	/** Head of the a row */
	public static final char CONSONANT_A = 'あ';

	/** Hiragana ka */
	public static final char HIRAGANA_KA = 'か';
	/** Hiragana ga */
	public static final char HIRAGANA_GA = 'が';
	/** Hiragana ki */
	public static final char HIRAGANA_KI = 'き';
	/** Hiragana gi */
	public static final char HIRAGANA_GI = 'ぎ';
	/** Hiragana ku */
	public static final char HIRAGANA_KU = 'く';
	/** Hiragana gu */
	public static final char HIRAGANA_GU = 'ぐ';
	/** Hiragana ke */
	public static final char HIRAGANA_KE = 'け';
	/** Hiragana ge */
	public static final char HIRAGANA_GE = 'げ';
	/** Hiragana ko */
	public static final char HIRAGANA_KO = 'こ';
	/** Hiragana go */
	public static final char HIRAGANA_GO = 'ご';
	/** The array of the ka row (ka, ki, ku, ke, ko) */
	protected static final char[] CONSONANTS_K = {
			HIRAGANA_KA, HIRAGANA_KI, HIRAGANA_KU, HIRAGANA_KE, HIRAGANA_KO
			};
	/** Head of the ka row */
	public static final char CONSONANT_K = HIRAGANA_KA;
	/** The array of the ga row (ga, gi, gu, ge, go). */
	protected static final char[] CONSONANTS_G = {
			HIRAGANA_GA, HIRAGANA_GI, HIRAGANA_GU, HIRAGANA_GE, HIRAGANA_GO
			};
	/** Head of the ga row */
	public static final char CONSONANT_G = HIRAGANA_GA;

	/** Hiragana sa */
	public static final char HIRAGANA_SA = 'さ';
	/** Hiragana za */
	public static final char HIRAGANA_ZA = 'ざ';
	/** Hiragana si */
	public static final char HIRAGANA_SI = 'し';
	/** Hiragana zi */
	public static final char HIRAGANA_ZI = 'じ';
	/** Hiragana su */
	public static final char HIRAGANA_SU = 'す';
	/** Hiragana zu */
	public static final char HIRAGANA_ZU = 'ず';
	/** Hiragana se */
	public static final char HIRAGANA_SE = 'せ';
	/** Hiragana ze */
	public static final char HIRAGANA_ZE = 'ぜ';
	/** Hiragana so */
	public static final char HIRAGANA_SO = 'そ';
	/** Hiragana zo */
	public static final char HIRAGANA_ZO = 'ぞ';

	/** The array (sa, si, su, se, so) */
	protected static final char[] CONSONANTS_S = {
			HIRAGANA_SA, HIRAGANA_SI, HIRAGANA_SU, HIRAGANA_SE, HIRAGANA_SO
			};
	/** Head of the sa row */
	public static final char CONSONANT_S = HIRAGANA_SA;

	/** The array of the za row (za, zi, zu, ze, zo). */
	protected static final char[] CONSONANTS_Z = {
			HIRAGANA_ZA, HIRAGANA_ZI, HIRAGANA_ZU, HIRAGANA_ZE, HIRAGANA_ZO
			};
	/** Head of the za row */
	public static final char CONSONANT_Z = HIRAGANA_ZA;

	/** Hiragana ta */
	public static final char HIRAGANA_TA = 'た';
	/** Hiragana da */
	public static final char HIRAGANA_DA = 'だ';
	/** Hiragana ti */
	public static final char HIRAGANA_TI = 'ち';
	/** Hiragana di */
	public static final char HIRAGANA_DI = 'ぢ';
	/** Hiragana tu */
	public static final char HIRAGANA_TU = 'つ';
	/** Hiragana du */
	public static final char HIRAGANA_DU = 'づ';
	/** Hiragana te */
	public static final char HIRAGANA_TE = 'て';
	/** Hiragana de */
	public static final char HIRAGANA_DE = 'で';
	/** Hiragana to */
	public static final char HIRAGANA_TO = 'と';
	/** Hiragana do */
	public static final char HIRAGANA_DO = 'ど';

	/** The array of the ta row (ta, ti, tu, te, to, small tu). */
	protected static final char[] CONSONANTS_T= {
			HIRAGANA_TA, HIRAGANA_TI, HIRAGANA_TU, HIRAGANA_TE, HIRAGANA_TO, HIRAGANA_SMALL_TU
			};
	/** Head of the ta row */
	public static final char CONSONANT_T = HIRAGANA_TA;

	/** The array of the da row (da, di, du, de, do). */
	protected static final char[] CONSONANTS_D= {
			HIRAGANA_DA, HIRAGANA_DI, HIRAGANA_DU, HIRAGANA_DE, HIRAGANA_DO
			};
	/** Head of the da row */
	public static final char CONSONANT_D = HIRAGANA_DA;

	/** Hiragana na */
	public static final char HIRAGANA_NA = 'な';
	/** Hiragana ni */
	public static final char HIRAGANA_NI = 'に';
	/** Hiragana nu */
	public static final char HIRAGANA_NU = 'ぬ';
	/** Hiragana ne */
	public static final char HIRAGANA_NE = 'ね';
	/** Hiragana no */
	public static final char HIRAGANA_NO = 'の';

	/** The array of na sound (na, ni, nu, ne, no). */
	protected static final char[] CONSONANTS_N= {
			HIRAGANA_NA, HIRAGANA_NI, HIRAGANA_NU, HIRAGANA_NE, HIRAGANA_NO
			};
	/** Head of the na row */
	public static final char CONSONANT_N = HIRAGANA_NA;

	/** Hiragana ha */
	public static final char HIRAGANA_HA = 'は';
	/** Hiragana ba */
	public static final char HIRAGANA_BA = 'ば';
	/** Hiragana pa */
	public static final char HIRAGANA_PA = 'ぱ';
	/** Hiragana hi */
	public static final char HIRAGANA_HI = 'ひ';
	/** Hiragana bi */
	public static final char HIRAGANA_BI = 'び';
	/** Hiragana pi */
	public static final char HIRAGANA_PI = 'ぴ';
	/** Hiragana hu */
	public static final char HIRAGANA_FU = 'ふ';
	/** Hiragana bu */
	public static final char HIRAGANA_BU = 'ぶ';
	/** Hiragana pu */
	public static final char HIRAGANA_PU = 'ぷ';
	/** Hiragana he */
	public static final char HIRAGANA_HE = 'へ';
	/** Hiragana be */
	public static final char HIRAGANA_BE = 'べ';
	/** Hiragana pe */
	public static final char HIRAGANA_PE = 'ぺ';
	/** Hiragana ho */
	public static final char HIRAGANA_HO = 'ほ';
	/** Hiragana bo */
	public static final char HIRAGANA_BO = 'ぼ';
	/** Hiragana po */
	public static final char HIRAGANA_PO = 'ぽ';

	/** The array of Ha sound (Ha, Hi, Hu, He, Ho). */
	protected static final char[] CONSONANTS_H= {
			HIRAGANA_HA, HIRAGANA_HI, HIRAGANA_FU, HIRAGANA_HE, HIRAGANA_HO
			};
	/** Head of the ha row */
	public static final char CONSONANT_H = HIRAGANA_HA;
	
	/** The array of Ba sound (Ba, Bi, Bu, Be, Bo). */
	protected static final char[] CONSONANTS_B= {
			HIRAGANA_BA, HIRAGANA_BI, HIRAGANA_BU, HIRAGANA_BE, HIRAGANA_BO
			};
	/** Head of the ba row */
	public static final char CONSONANT_B = HIRAGANA_BA;
	
	/** The array of Pa sound (Pa, Pi, Pu, Pe, Po). */
	protected static final char[] CONSONANTS_P= {
			HIRAGANA_PA, HIRAGANA_PI, HIRAGANA_PU, HIRAGANA_PE, HIRAGANA_PO
			};
	/** Head of the pa row */
	public static final char CONSONANT_P = HIRAGANA_PA;

	/** Hiragana ma */
	public static final char HIRAGANA_MA = 'ま';
	/** Hiragana mi */
	public static final char HIRAGANA_MI = 'み';
	/** Hiragana mu */
	public static final char HIRAGANA_MU = 'む';
	/** Hiragana me */
	public static final char HIRAGANA_ME = 'め';
	/** Hiragana mo */
	public static final char HIRAGANA_MO = 'も';

	/** The array of Ma sound (ma, mi, mu, me, mo). */
	protected static final char[] CONSONANTS_M= {
			HIRAGANA_MA, HIRAGANA_MI, HIRAGANA_MU, HIRAGANA_ME, HIRAGANA_MO
			};
	/** Head of the ma row */
	public static final char CONSONANT_M = HIRAGANA_MA;

	/** Hiragana ya */
	public static final char HIRAGANA_YA = 'や';
	/** Hiragana yu */
	public static final char HIRAGANA_YU = 'ゆ';
	/** Hiragana yo */
	public static final char HIRAGANA_YO = 'よ';

	/** The array of Ya sound (ya, yu, yo, small ya, small yu, small yo). */
	protected static final char[] CONSONANTS_Y= {
			HIRAGANA_YA, HIRAGANA_YU, HIRAGANA_YO, HIRAGANA_SMALL_YA, HIRAGANA_SMALL_YU, HIRAGANA_SMALL_YO
			};
	/** Head of the ya row */
	public static final char CONSONANT_Y = HIRAGANA_YA;
	

	/** Hiragana ra */
	public static final char HIRAGANA_RA = 'ら';
	/** Hiragana ri */
	public static final char HIRAGANA_RI = 'り';
	/** Hiragana ru */
	public static final char HIRAGANA_RU = 'る';
	/** Hiragana re */
	public static final char HIRAGANA_RE = 'れ';
	/** Hiragana ro */
	public static final char HIRAGANA_RO = 'ろ';

	/** The array of the ra sound (ra, ri, ru, re, ro). */
	protected static final char[] CONSONANTS_R= {
			HIRAGANA_RA, HIRAGANA_RI, HIRAGANA_RU, HIRAGANA_RE, HIRAGANA_RO
			};
	/** Head of the ra row */
	public static final char CONSONANT_R = HIRAGANA_RA;

	/** Hiragana wa */
	public static final char HIRAGANA_WA = 'わ';
	/** Hiragana wi */
	public static final char HIRAGANA_WI = 'ゐ';
	/** Hiragana we */
	public static final char HIRAGANA_WE = 'ゑ';
	/** Hiragana wo */
	public static final char HIRAGANA_WO = 'を';

	/** The array of wa sound (wa, wi, we, wo, small wa). */
	protected static final char[] CONSONANTS_W= {
			HIRAGANA_WA, HIRAGANA_WI, HIRAGANA_WE, HIRAGANA_WO, HIRAGANA_SMALL_WA
			};
	/** Head of the wa row */
	public static final char CONSONANT_W = HIRAGANA_WA;

	/** Hiragana nn */
	public static final char HIRAGANA_NN = 'ん';

	/** The array of the nn sound */
	protected static final char[] CONSONANTS_NN = {
			HIRAGANA_NN
	};
	/** Head of the nn row */
	public static final char CONSONANT_NN = HIRAGANA_NN;

	/** The array of characters whose vowel is a (small characters included). */
	public static final char[] VOWELS_A = {
			HIRAGANA_SMALL_A,
			HIRAGANA_SMALL_YA,
			HIRAGANA_SMALL_WA,
			HIRAGANA_A,
			HIRAGANA_KA,
			HIRAGANA_GA,
			HIRAGANA_GA,
			HIRAGANA_SA,
			HIRAGANA_ZA,
			HIRAGANA_TA,
			HIRAGANA_DA,
			HIRAGANA_NA,
			HIRAGANA_HA,
			HIRAGANA_BA,
			HIRAGANA_PA,
			HIRAGANA_MA,
			HIRAGANA_YA,
			HIRAGANA_RA,
			HIRAGANA_WA,
	};

	/** The array of characters whose vowel is i (small characters included). */
	public static final char[] VOWELS_I = {
			HIRAGANA_SMALL_I,
			HIRAGANA_I,
			HIRAGANA_KI,
			HIRAGANA_GI,
			HIRAGANA_SI,
			HIRAGANA_ZI,
			HIRAGANA_TI,
			HIRAGANA_DI,
			HIRAGANA_NI,
			HIRAGANA_HI,
			HIRAGANA_BI,
			HIRAGANA_PI,
			HIRAGANA_MI,
			HIRAGANA_RI,
			HIRAGANA_WI,
	};

	/** The array of characters whose vowel is u (small characters included). */
	public static final char[] VOWELS_U = {
			HIRAGANA_SMALL_U,
			HIRAGANA_SMALL_TU,
			HIRAGANA_SMALL_YU,
			HIRAGANA_U,
			HIRAGANA_KU,
			HIRAGANA_GU,
			HIRAGANA_SU,
			HIRAGANA_ZU,
			HIRAGANA_TU,
			HIRAGANA_DU,
			HIRAGANA_NU,
			HIRAGANA_FU,
			HIRAGANA_BU,
			HIRAGANA_PU,
			HIRAGANA_MU,
			HIRAGANA_YU,
			HIRAGANA_RU,
	};

	/** The array of characters whose vowel is e (small characters included). */
	public static final char[] VOWELS_E = {
			HIRAGANA_SMALL_E,
			HIRAGANA_E,
			HIRAGANA_KE,
			HIRAGANA_GE,
			HIRAGANA_SE,
			HIRAGANA_ZE,
			HIRAGANA_TE,
			HIRAGANA_DE,
			HIRAGANA_NE,
			HIRAGANA_HE,
			HIRAGANA_BE,
			HIRAGANA_PE,
			HIRAGANA_ME,
			HIRAGANA_RE,
			HIRAGANA_WE,
	};

	/** The array of characters whose vowel is o (small characters included). */
	public static final char[] VOWELS_O = {
			HIRAGANA_SMALL_O,
			HIRAGANA_SMALL_YO,
			HIRAGANA_O,
			HIRAGANA_KO,
			HIRAGANA_GO,
			HIRAGANA_SO,
			HIRAGANA_ZO,
			HIRAGANA_TO,
			HIRAGANA_DO,
			HIRAGANA_NO,
			HIRAGANA_HO,
			HIRAGANA_BO,
			HIRAGANA_PO,
			HIRAGANA_MO,
			HIRAGANA_YO,
			HIRAGANA_RO,
			HIRAGANA_WO,
	};

	/** Characters that can be combined with a following small character. */
	public static final char[] HAS_SMALL = {
		HIRAGANA_I,
		HIRAGANA_U,
		HIRAGANA_KI,
		HIRAGANA_SI,
		HIRAGANA_SU,
		HIRAGANA_TI,
		HIRAGANA_TE,
		HIRAGANA_TO,
		HIRAGANA_DO,
		HIRAGANA_NI,
		HIRAGANA_HI,
		HIRAGANA_FU,
		HIRAGANA_MI,
		HIRAGANA_RI,
		HIRAGANA_GI,
		HIRAGANA_ZI,
		HIRAGANA_ZU,
		HIRAGANA_DE,
		'ダ',
		HIRAGANA_BI,
		HIRAGANA_PI,
		};

	/** 小書き文字かどうかをチェックします。 */
	public static boolean isSmallCharacter(char target) {
		// True for the nine small hiragana and the nine small katakana checked below; small wa is
		// not among them.
		if(isSmallHiragana(target) || isSmallKatakana(target)) {
			return true;
		}
		return false;

	}

	/**
	 * Whether small may be joined to parent as one unit. This does not check that small is
	 * actually a small character; splitSmallCharacter calls isSmallCharacter first.
	 */
	public static boolean hasSmallCharacter(char parent, char small) {
		// A small tu (hiragana or katakana) pairs with any preceding character, whatever parent
		// is; every other small character pairs only when parent appears in HAS_SMALL.
		if(small  == HIRAGANA_SMALL_TU || small == KATAKANA_SMALL_TU) {
			return true;
		}

		for(int i = 0; i < HAS_SMALL.length; i++) {
			if(HAS_SMALL[i] == parent) return true;
		}
		return false;
	}

	/** 
	 * 小書き文字を分解します。
	 * 小書き文字は組み合わせ可能な場合にその前の文字とペアにして分割し、それ以外の文字を単体で
	 * <br>返します。
	 * 例 「てぃってぇ」 → 「てぃ|っ|てぇ」
	 * <br>「あぴー!」 → 「あ|ぴ|ー|!」
	 * 
	 * @param text 変換する文字列。
	 * 
	 * @return 分割した文字列の結果
	 * 
	 */
	public static String[] splitSmallCharacter(String text) {
		// Splits left to right: a character pairs with the next one only if that next one is a
		// small kana (hiragana or katakana) and hasSmallCharacter accepts the pair; anything else,
		// including the small mark itself when no pair is made, becomes a one-character entry. An
		// empty string gives an empty array.
		List<String> result = new ArrayList<String>();

		for(int i = 0; i < text.length(); i++) {
			String target = text.charAt(i) + "";

			// The length check comes first so that charAt(i + 1) is never read past the end for
			// the last character.
			if(i < text.length() - 1 && isSmallCharacter(text.charAt(i + 1))
					&& JapaneseUtils.hasSmallCharacter(text.charAt(i), text.charAt(i + 1))) {
				// Advancing i here makes the loop's own increment skip the small character just
				// consumed, so it is never emitted twice. For "てぃっ" the loop sees index 0, pairs
				// it with index 1, then resumes at index 2 for "っ".
				target += text.charAt(i + 1);
				i++;
			}
			result.add(target);
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * 指定した文字が小書きのカタカナかどうかを調べます。
	 * 
	 * @param target ターゲットとなる文字
	 * 
	 * @return 小書きのカタカナならtrue
	 * 
	 */
	public static boolean isSmallKatakana(char target) {

		// Only these nine small katakana are recognised; half-width forms return false.
		if(KATAKANA_SMALL_A == target) return true;
		if(KATAKANA_SMALL_I == target) return true;
		if(KATAKANA_SMALL_U == target) return true;
		if(KATAKANA_SMALL_E == target) return true;
		if(KATAKANA_SMALL_O == target) return true;
		if(KATAKANA_SMALL_TU == target) return true;
		if(KATAKANA_SMALL_YA == target) return true;
		if(KATAKANA_SMALL_YU == target) return true;
		if(KATAKANA_SMALL_YO == target) return true;

		//小書きと別の文字の判別
		return false;
	}

	/**
	 * 指定した文字が小書きの日本語ひらがな文字かどうかを調べます。
	 * 
	 * @param target ターゲットとなる文字
	 * 
	 * @return 小書きの日本語ひらがなならtrue
	 * 
	 */
	public static boolean isSmallHiragana(char target) {

		// Only these nine are recognised; small wa (HIRAGANA_SMALL_WA) returns false here even
		// though it appears in VOWELS_A and CONSONANTS_W.
		if(HIRAGANA_SMALL_A == target) return true;
		if(HIRAGANA_SMALL_I == target) return true;
		if(HIRAGANA_SMALL_U == target) return true;
		if(HIRAGANA_SMALL_E == target) return true;
		if(HIRAGANA_SMALL_O == target) return true;
		if(HIRAGANA_SMALL_TU == target) return true;
		if(HIRAGANA_SMALL_YA == target) return true;
		if(HIRAGANA_SMALL_YU == target) return true;
		if(HIRAGANA_SMALL_YO == target) return true;

		//小書きと別の文字の判別
		return false;
	}

	/**
	 * 指定した文字が属する行の頭文字を返します。
	 * 
	 *  例 ・「あ」の場合 → 「あ」を返す
	 *  ・「た」の場合 → 「た」を返す
	 *  
	 * @param target 調べる文字
	 * 
	 * @return 頭文字。条件にあてはまらない場合は\0を返す
	 * 
	 */
	public static char getHiraganaConsonant(char target) {

		// The rows are scanned in a fixed order and the first match wins. Small characters map to
		// the row they are listed in: small ya is in CONSONANTS_Y, so it returns や; small tu is
		// listed in the ta row. Anything not listed
		// returns '\0'.
		for(int i = 0; i < CONSONANTS_A.length; i++) {
			if(CONSONANTS_A[i] == target) {
				return CONSONANT_A;
			}
		}

		for(int i = 0; i < CONSONANTS_K.length; i++) {
			if(CONSONANTS_K[i] == target) {
				return CONSONANT_K;
			}
		}

		for(int i = 0; i < CONSONANTS_G.length; i++) {
			if(CONSONANTS_G[i] == target) {
				return CONSONANT_G;
			}
		}

		for(int i = 0; i < CONSONANTS_S.length; i++) {
			if(CONSONANTS_S[i] == target) {
				return CONSONANT_S;
			}
		}

		for(int i = 0; i < CONSONANTS_Z.length; i++) {
			if(CONSONANTS_Z[i] == target) {
				return CONSONANT_Z;
			}
		}

		for(int i = 0; i < CONSONANTS_T.length; i++) {
			if(CONSONANTS_T[i] == target) {
				return CONSONANT_T;
			}
		}

		for(int i = 0; i < CONSONANTS_D.length; i++) {
			if(CONSONANTS_D[i] == target) {
				return CONSONANT_D;
			}
		}

		for(int i = 0; i < CONSONANTS_N.length; i++) {
			if(CONSONANTS_N[i] == target) {
				return CONSONANT_N;
			}
		}

		for(int i = 0; i < CONSONANTS_H.length; i++) {
			if(CONSONANTS_H[i] == target) {
				return CONSONANT_H;
			}
		}

		for(int i = 0; i < CONSONANTS_P.length; i++) {
			if(CONSONANTS_P[i] == target) {
				return CONSONANT_P;
			}
		}

		for(int i = 0; i < CONSONANTS_B.length; i++) {
			if(CONSONANTS_B[i] == target) {
				return CONSONANT_B;
			}
		}

		for(int i = 0; i < CONSONANTS_M.length; i++) {
			if(CONSONANTS_M[i] == target) {
				return CONSONANT_M;
			}
		}

		for(int i = 0; i < CONSONANTS_Y.length; i++) {
			if(CONSONANTS_Y[i] == target) {
				return CONSONANT_Y;
			}
		}

		for(int i = 0; i < CONSONANTS_R.length; i++) {
			if(CONSONANTS_R[i] == target) {
				return CONSONANT_R;
			}
		}

		for(int i = 0; i < CONSONANTS_W.length; i++) {
			if(CONSONANTS_W[i] == target) {
				return CONSONANT_W;
			}
		}

		for(int i = 0; i < CONSONANTS_NN.length; i++) {
			if(CONSONANTS_NN[i] == target) {
				return CONSONANT_NN;
			}
		}

		return '\0';

	}

	/**
	 * 指定した文字列が母音のひらがな1文字(あ、い、う、え、お)かどうかを調べます。
	 * 
	 * @param kana 検証するひらがな
	 * 
	 * @return 母音のひらがな1文字の場合はtrue
	 * 
	 */
	public static boolean isHiraganaVowel(String kana) {
		// Only a string of exactly one character can match, so the empty string and longer strings
		// return false.
		if(kana.length() != 1) return false;

		char c = kana.charAt(0);
		if(c != HIRAGANA_A
		&& c != HIRAGANA_I
		&& c != HIRAGANA_U
		&& c != HIRAGANA_E
		&& c != HIRAGANA_O)
		{
			return false;
		}
		return true;
	}

	/**
	 * 指定した文字に対応した母音を返します。
	 * 
	 * 他の文字が入力された場合は0を返します。
	 * 
	 *  例 ・「あ」の場合 → 「あ」を返す
	 *  ・「さ」の場合 → 「あ」を返す
	 *  ・「ん」の場合 → 「ん」を返す
	 *  
	 * @param target 調べる文字
	 * 
	 * @return 母音。条件にあてはまらない場合は0を返す
	 * 
	 */
	public static char getHiraganaVowel(char target) {
		// The nn character has no vowel, so it is returned as itself, matching the example in the
		// javadoc.
		if(target == HIRAGANA_NN) return HIRAGANA_NN;
		// The arrays are tried in the order a, i, u, e, o and the first match wins. For example, さ
		// is found in VOWELS_A and gives あ. A character in none of the arrays, including all
		// katakana, gives '\0'.
		for(int i = 0; i < VOWELS_A.length; i++) {
			if(VOWELS_A[i] == target) {
				return HIRAGANA_A;
			}
		}

		for(int i = 0; i < VOWELS_I.length; i++) {
			if(VOWELS_I[i] == target) {
				return HIRAGANA_I;
			}
		}

		for(int i = 0; i < VOWELS_U.length; i++) {
			if(VOWELS_U[i] == target) {
				return HIRAGANA_U;
			}
		}

		for(int i = 0; i < VOWELS_E.length; i++) {
			if(VOWELS_E[i] == target) {
				return HIRAGANA_E;
			}
		}

		for(int i = 0; i < VOWELS_O.length; i++) {
			if(VOWELS_O[i] == target) {
				return HIRAGANA_O;
			}
		}

		return '\0';
	}

	/**
	 * 指定した文字列がすべてカタカナかどうかを調べます。
	 * 
	 * @param target ターゲットとなる文字列
	 * 
	 * @param avecNobashi 棒引き(ー)を含むかどうか
	 * 
	 * @return すべてカタカナならtrue　そうでないならfalse
	 * 
	 */
	public static boolean isKanaAll(String target, boolean avecNobashi) {

		for(int i = 0; i < target.length(); i++) {
			char kana = target.charAt(i);
			// This is a code-point range test, so every character between small a and nn counts,
			// not only the small characters listed above. With avecNobashi set, the long vowel
			// mark is also allowed. An empty string returns true.
			if(kana < KATAKANA_SMALL_A || kana > KATAKANA_NN) {
				if( kana == KIGOU_NOBASHI && avecNobashi) {

				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 指定した文字列がすべてひらがな日本語文字かどうかを調べます。
	 * 
	 * @param target ターゲットとなる文字列
	 * 
	 * @param avecNobashi 棒引き(ー)を含むかどうか
	 * 
	 * @return すべてひらがなならtrue　そうでないならfalse
	 * 
	 */
	public static boolean isGanaAll(String target, boolean avecNobashi) {

		for(int i = 0; i < target.length(); i++) {
			char kana = target.charAt(i);
			// Range test from small a up to nn; the long vowel mark is outside this range and
			// passes only when avecNobashi is true. An empty string returns true.
			if(kana < HIRAGANA_SMALL_A || kana > HIRAGANA_NN) {
				if( kana == KIGOU_NOBASHI && avecNobashi) {

				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * カタカナの文字の文字列をひらがな文字に変換した文字列を返します。
	 * 
	 * @param dispString もとの文字列
	 * 
	 * @return ひらがなに変換した文字列。変換する対象がない場合は変更はされません
	 * 
	 */
	public static String kanaToGana(String dispString) {
		// A working copy is edited character by character, so the length never changes and each
		// position keeps its index.
		StringBuffer sb = new StringBuffer(dispString);
		for (int i = 0; i < sb.length(); i++) {
		    char c = sb.charAt(i);
		    if (c >= KATAKANA_SMALL_A && c <= KATAKANA_NN) {
		      // Hiragana and katakana are laid out in the same order, so a fixed offset maps one
		      // to the other. Only the range from small a to nn is shifted, so the long vowel mark
		      // and every other character pass through unchanged.
		      sb.setCharAt(i, (char) (c - 'ァ' + 'ぁ'));
		    }
		}
		return sb.toString();
	}

	/**
	 * ひらがなの文字の文字列をカタカナ文字に変換した文字列を返します。
	 * 
	 * @param dispString もとの文字列
	 * 
	 * @return カタカナに変換した文字列。変換する対象がない場合は変更はされません
	 * 
	 */
	public static String ganaToKana(String dispString) {
		StringBuffer sb = new StringBuffer(dispString);
		for (int i = 0; i < sb.length(); i++) {
		    char c = sb.charAt(i);
		    if (c >= HIRAGANA_SMALL_A && c <= HIRAGANA_NN) {
		      // Same fixed offset in reverse; only the range from small a to nn is shifted, so
		      // katakana already present and any other character are left alone.
		      sb.setCharAt(i, (char) (c - 'ぁ' + 'ァ'));
		    }
		}
		return sb.toString();
	}

	/**
	 * テキストが0xFF以下の文字だけで構成されているかどうかを判定します。
	 * 
	 * @param target 判定対象文字列
	 * @return 対象がすべて0xFF以下の文字ならtrue
	 */
	public static boolean isAscii(String target) {
		boolean result = true;
		for(int i = 0; i < target.length(); i++) {
			// The cut-off is 255, so Latin-1 characters also count as passing; an empty string
			// returns true.
			if(target.charAt(i) > 255) {
				return false;
			}
		}
		return result;
	}
}
