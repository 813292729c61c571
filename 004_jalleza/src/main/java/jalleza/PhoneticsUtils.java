package jalleza;

import jp.quadevex.akjrcp.commons.util.JapaneseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PhoneticsUtils
{
	public static Log log = LogFactory.getLog(PhoneticsUtils.class);

	// あ行プレフィクス
	/** 母音aのカタカナ発声を表すひらがな <b>あ</b> */
	public static final String A = "a";

	/** 母音iのカタカナ発声を表すひらがな <b>い</b> */
	public static final String I = "i";

	/** 母音uのカタカナ発声を表すひらがな <b>う</b> */
	public static final String U = "M";

	/** 母音eのカタカナ発声を表すひらがな <b>え</b> */
	public static final String E = "e";

	/** 母音oのカタカナ発声を表すひらがな <b>お</b> */
	public static final String O = "o";

	// か行プレフィクス
	/** 子音kのカタカナ発声を表すひらがな <b>か</b> */
	public static final String K = "k";

	/** 子音kのカタカナ発声をあらわすひらがな <b>きゃ~きょ</b> */
	public static final String K_HIFUN = "k'";

	/** 子音gのカタカナ発声を表すひらがな <b>が</b> */
	public static final String G = "g";

	/** 子音gのカタカナ発声をあらわすひらがな <b>ぎゃ~ぎょ</b> */
	public static final String G_HIFUN = "g'";

	// さ行プレフィクス
	/** 子音sのカタカナ発声を表すひらがな <b>さ</b> */
	public static final String S = "s";

	/** 子音sのカタカナ発声をあらわすひらがな <b>しゃ~しょ</b> */
	public static final String S_LARGE = "S";

	/** 子音zのカタカナ発声を表すひらがな <b>ざ</b> */
	public static final String Z = "z";

	/** 子音Zのカタカナ発声をあらわすひらがな <b>じゃ~じょ</b> */
	public static final String Z_LARGE = "Z";

	/** 子音dzのカタカナ発声を表すひらがな <b>づ</b> */
	public static final String DZ = "dz";

	/** 子音dZのカタカナ発声を表すひらがな <b>じ</b> */
	public static final String DZ_LARGE = "dZ";

	// た行プレフィクス
	/** 子音tのカタカナ発声を表すひらがな <b>た</b> */
	public static final String T = "t";

	/** 子音tのカタカナ発声をあらわすひらがな <b>てぃ</b> */
	public static final String T_HIFUN = "t'";

	/** 子音tsのカタカナ発声を表すひらがな <b>つ</b> */
	public static final String TS = "ts";

	/** 子音tSのカタカナ発声をあらわすひらがな <b>ち~ちょ</b> */
	public static final String TS_LARGE = "tS";

	/** 子音dのカタカナ発声を表すひらがな <b>だ</b> */
	public static final String D = "d";

	/** 子音dのカタカナ発声をあらわすひらがな <b>ディ</b> */
	public static final String D_HIFUN = "d'";

	// な行プレフィクス
	/** 子音nのカタカナ発声を表すひらがな <b>な</b> */
	public static final String N = "n";

	/** 子音Jのカタカナ発声をあらわすひらがな <b>にゃ~にょ</b> */
	public static final String J_LARGE = "J";

	// は行プレフィクス
	/** 子音hのカタカナ発声を表すひらがな <b>は</b> */
	public static final String H = "h";

	/** 子音hのカタカナ発声を表すひらがな <b>ふ</b> */
	public static final String H_BS = "h\\";

	/** 子音Cのカタカナ発声をあらわすひらがな <b>ひゃ~ひょ</b> */
	public static final String C_LARGE = "C";

	/** 子音p\\のカタカナ発声を表すひらがな <b>ふ</b> */
	public static final String P_BS = "p\\";

	/** 子音p\'のカタカナ発声を表すひらがな <b>ふぃ</b> */
	public static final String P_BS_HIFUN = "p\\'";

	// ば行プレフィクス
	/** 子音bのカタカナ発声を表すひらがな <b>ば</b> */
	public static final String B = "b";

	/** 子音bのカタカナ発声をあらわすひらがな <b>びゃ~びょ</b> */
	public static final String B_HIFUN = "b'";

	// ぱ行プレフィクス
	public static final String P = "p";

	/** 子音pのカタカナ発声をあらわすひらがな <b>ぴゃ~ぴょ</b> */
	public static final String P_HIFUN = "p'";

	// ま行プレフィクス
	/** 子音mのカタカナ発声を表すひらがな <b>ま</b> */
	public static final String M = "m";

	/** 子音mのカタカナ発声をあらわすひらがな <b>みゃ~みょ</b> */
	public static final String M_HIFUN = "m'";

	// や行プレフィクス
	/** 子音jのカタカナ発声を表すひらがな <b>や</b> */
	public static final String J = "j";

	// ら行プレフィクス
	/** 子音4のカタカナ発声を表すひらがな <b>ら</b> */
	public static final String NUMBER4 = "4";

	/** 子音4のカタカナ発声をあらわすひらがな <b>りゃ~りょ</b> */
	public static final String NUMBER4_HIFUN = "4'";

	// わ行プレフィクス
	/** 子音wのカタカナ発声を表すひらがな <b>わ</b> (おそらく「わ」だけ) */
	public static final String W = "w";

	/** ん */
	public static final String N_BS = "n\\";

	/**
	 * This is an exact, case-sensitive match against the five vowel symbols. Note that U is "M",
	 * not "u".
	 */
	public static boolean isVowel(String ph)
	{
		if (ph.equals(A) || ph.equals(I) || ph.equals(U) || ph.equals(E) || ph.equals(O))
		{
			return true;
		}
		return false;
	}

	/**
	 * ひらがな文字列を空白区切りの発音記号列に変換する。「っ」は読み飛ばす。
	 */
	public static String hiraganaToPhonetics(String hiragana)
	{
		// An empty input returns "". A null input throws on length().
		String ret = "";
		char vowel;
		char cononant;
		for (int i = 0; i < hiragana.length(); i++)
		{
			// Vowel and consonant are looked up before the っ check, so っ is still passed to
			// JapaneseUtils.
			vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i));
			cononant = JapaneseUtils.getHiraganaConsonant(hiragana.charAt(i));
			// っ produces no symbol at all.
			if (hiragana.charAt(i) == 'っ')
			{
				continue;
			}
			else if (cononant == 'あ')
			{
				if (vowel == 'い')
				{
					// A following small kana is consumed by i++, so it is not converted again on
					// the next pass.
					if (i < hiragana.length() - 1 && hiragana.charAt(i + 1) == 'ぇ')
					{
						ret += toMix(J, 'え');// j V*
						i++;
					}
					else
					{
						ret += toMix("", vowel);// V*
					}
				}
				else if (vowel == 'う')
				{
					if (i < hiragana.length() - 1 && hiragana.charAt(i + 1) == 'ぃ')
					{
						ret += toMix(W, 'い');// w V*
						i++;
					}
					else if (i < hiragana.length() - 1 && hiragana.charAt(i + 1) == 'ぇ')
					{
						ret += toMix(W, 'え');// w V*
						i++;
					}
					else
					{
						ret += toMix("", vowel);// V*
					}
				}
				else
				{
					ret += toMix("", vowel);// V*
				}
			}
			else if (cononant == 'か')
			{
				if (vowel != 'い')
				{
					ret += toMix(K, vowel);// C V*
				}
				else
				{
					// 特殊処理
					// 次の文字がもし「ゃゅょ」だったら、合成する
					if (i < hiragana.length() - 1
							&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
					{
						vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
						ret += toMix(K_HIFUN, vowel);// C' V*
						i++;
					}
					else
					{
						ret += toMix(K_HIFUN, vowel);// C' V*
					}
				}
			}
			else if (cononant == 'が')
			{
				if (vowel != 'い')
				{
					ret += toMix(G, vowel);// C V*
				}
				else
				{
					// 特殊処理
					// 次の文字がもし「ゃゅょ」だったら、合成する
					if (i < hiragana.length() - 1
							&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
					{
						vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
						ret += toMix(G_HIFUN, vowel);// C' V*
						i++;
					}
					else
					{
						ret += toMix(G_HIFUN, vowel);// C' V*
					}
				}
			}
			else if (cononant == 'さ')
			{
				// 特殊処理
				// 次の文字がもし「ゃゅょ」だったら、合成する
				if (vowel == 'い' && i < hiragana.length() - 1
						&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
				{
					// A small kana after し takes that small kana's vowel,
					// replacing the い of the first character.
					vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
					ret += toMix(S_LARGE, vowel);// S* V*
					i++;
				}
				else if (vowel == 'い')
				{
					// S* V* sh 部分をS*と補完する
					ret += toMix(S_LARGE, vowel);// S* V*
				}
				else
				{
					ret += toMix(S, vowel);// C V*
				}
			}
			else if (cononant == 'ざ')
			{
				if (vowel == 'い')
				{
					// 特殊処理
					// 次の文字がもし「ゃゅょ」だったら、合成する
					if (i < hiragana.length() - 1
							&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
					{
						vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
						ret += toMix(DZ_LARGE, vowel);// dZ V*
						i++;
					}
					else
					{
						ret += toMix(DZ_LARGE, vowel);// dZ V*
					}
				}
				else
				{
					ret += toMix(DZ, vowel);// dz V*
				}
			}
			else if (cononant == 'た')
			{
				if (vowel == 'い')
				{
					// 特殊処理
					// 次の文字がもし「ゃゅょ」だったら、合成する
					if (i < hiragana.length() - 1
							&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
					{
						vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
						ret += toMix(TS_LARGE, vowel);// tS V*
						i++;
					}
					else
					{
						ret += toMix(TS_LARGE, vowel);// tS V*
					}
				}
				else if (vowel == 'う')
				{
					ret += toMix(TS, vowel);// ts V*
				}
				else
				{
					// Only ぃ after a non-い, non-う た-row character gives t'. Any other small kana
					// is left for the next pass.
					if (i < hiragana.length() - 1 && hiragana.charAt(i + 1) == 'ぃ')
					{
						ret += toMix(T_HIFUN, 'い');// t' V*
						i++;
					}
					else
					{
						ret += toMix(T, vowel);// C V*
					}
				}
			}
			else if (cononant == 'だ')
			{
				if (vowel != 'い')
				{
					if (i < hiragana.length() - 1 && hiragana.charAt(i + 1) == 'ぃ')
					{
						ret += toMix(D_HIFUN, 'い');// d' V*
						i++;
					}
					else
					{
						ret += toMix(D, vowel);// C V*
					}
				}
				else
				{
					// 特殊処理
					// 次の文字がもし「ゃゅょ」だったら、合成する
					if (i < hiragana.length() - 1
							&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
					{
						vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
						ret += toMix(D_HIFUN, vowel);// C' V*
						i++;
					}
					else
					{
						ret += toMix(D_HIFUN, vowel);// C' V*
					}
				}
			}
			else if (cononant == 'な')
			{
				if (vowel != 'い')
				{
					ret += toMix(N, vowel);// C V*
				}
				else
				{
					// 特殊処理
					// 次の文字がもし「ゃゅょ」だったら、合成する
					if (i < hiragana.length() - 1
							&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
					{
						vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
						ret += toMix(J_LARGE, vowel);// C' V*
						i++;
					}
					else
					{
						ret += toMix(J_LARGE, vowel);// C' V*
					}
				}
			}
			else if (cononant == 'は')
			{
				if (vowel == 'い')
				{
					// 特殊処理
					// 次の文字がもし「ゃゅょ」だったら、合成する
					if (i < hiragana.length() - 1
							&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
					{
						vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
						ret += toMix(C_LARGE, vowel);// C V*
						i++;
					}
					else
					{
						ret += toMix(C_LARGE, vowel);// C V*
					}

				}
				else if (vowel == 'う')
				{
					if (i < hiragana.length() - 1 && hiragana.charAt(i + 1) == 'ぃ')
					{
						ret += toMix(P_BS_HIFUN, 'い');// p\' V*
						i++;
					}
					else if (i < hiragana.length() - 1
							&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
					{
						// 特殊処理
						// 次の文字がもし「ゃゅょ」だったら、合成する
						vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
						ret += toMix(P_BS, vowel);// C V*
						i++;
					}
					else
					{
						ret += toMix(P_BS, vowel);// C V*
					}
				}
				else
				{
					ret += toMix(H, vowel);// C V*
				}
			}
			else if (cononant == 'ば')
			{
				if (vowel != 'い')
				{
					ret += toMix(B, vowel);
				}
				else
				{
					// 特殊処理
					// 次の文字がもし「ゃゅょ」だったら、合成する
					if (i < hiragana.length() - 1
							&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
					{
						vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
						ret += toMix(B_HIFUN, vowel);// C V*
						i++;
					}
					else
					{
						ret += toMix(B_HIFUN, vowel);// C V*
					}

				}
			}
			else if (cononant == 'ぱ')
			{
				if (vowel != 'い')
				{
					ret += toMix(P, vowel);// C V*
				}
				else
				{
					// 特殊処理
					// 次の文字がもし「ゃゅょ」だったら、合成する
					if (i < hiragana.length() - 1
							&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
					{
						vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
						ret += toMix(P_HIFUN, vowel);// C V*
						i++;
					}
					else
					{
						ret += toMix(P_HIFUN, vowel);// C V*
					}

				}
			}
			else if (cononant == 'ま')
			{
				if (vowel != 'い')
				{
					ret += toMix(M, vowel);// C V*
				}
				else
				{
					// 特殊処理
					// 次の文字がもし「ゃゅょ」だったら、合成する
					if (i < hiragana.length() - 1
							&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
					{
						vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
						ret += toMix(M_HIFUN, vowel);// C V*
						i++;
					}
					else
					{
						ret += toMix(M_HIFUN, vowel);// C V*
					}

				}
			}
			else if (cononant == 'や')
			{
				ret += toMix(J, vowel);// j V*
			}
			else if (cononant == 'ら')
			{
				if (vowel != 'い')
				{
					ret += toMix(NUMBER4, vowel);// 4 V*
				}
				else
				{
					// 特殊処理
					// 次の文字がもし「ゃゅょ」だったら、合成する
					if (i < hiragana.length() - 1
							&& JapaneseUtils.isSmallHiragana(hiragana.charAt(i + 1)))
					{
						vowel = JapaneseUtils.getHiraganaVowel(hiragana.charAt(i + 1));
						ret += toMix(NUMBER4_HIFUN, vowel);// 4' V*
						i++;
					}
					else
					{
						ret += toMix(NUMBER4_HIFUN, vowel);// 4' V*
					}
				}
			}
			else if (cononant == 'わ')
			{
				ret += toMix(W, vowel);// W V*
			}
			else if (cononant == 'ん')
			{
				// The head is N ("n"), not N_BS. If vowel is none of あいうえお, toMix yields just " n".
				ret += toMix(N, vowel);// ん V*
			}
		}

		// Each toMix result starts with a space, so "かき" gives "k a k' i".
		return ret.trim();
	}

	/**
	 * Returns a space, head, a space, then the vowel symbol. An empty head gives only " vowel". A
	 * kana outside あいうえお adds no vowel, leaving " head" or " ".
	 */
	private static String toMix(String head, char kana)
	{
		String p = "";
		if (!head.equals(""))
		{
			p += head + " ";
		}
		if (kana == 'あ')
		{
			p += A;
		}
		else if (kana == 'い')
		{
			p += I;
		}
		else if (kana == 'う')
		{
			p += U;
		}
		else if (kana == 'え')
		{
			p += E;
		}
		else if (kana == 'お')
		{
			p += O;
		}

		return " " + p.trim();
	}
}
