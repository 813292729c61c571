/*
 * Converts between millisecond counts and colon-separated time text. toTimeText splits a count
 * into hours, minutes, seconds and a millisecond remainder, then zero-pads each field.
 * toHourMinSecMilliSecond parses text into a four-element array. The text form of toMillisecond
 * sums that array through the int overload, and isTimeText uses it as a format check.
 * toBigDecimalTime rounds fractional seconds separately.
 */
package jp.quadevex.akjrcp.util;

/**
 * 時間を扱うためのアレ
 * 
 */
public class TimeUtils {
    /**
     * ミリ秒を時間表記のテキストに変換します
     */
    public static String toTimeText(long millisecond) {
        return toTimeText(millisecond, true, true, true, true);
    }

    /**
     * ミリ秒を時間表記のテキストに変換します
     * 
     * @param showHour 時間表記する時は
     * @param showMinute 分表記する時は
     * @param showSecond 秒表記する時は
     * @param showMilliSecond ミリ秒表記する時は
     */
    public static String toTimeText(long millisecond, boolean showHour,
            boolean showMinute, boolean showSecond, boolean showMilliSecond) {
        String ret = "";

        final long hour_millisecond = 3600000L;
        final int minute_millisecond = 60000;
        final int second_millisecond = 1000;

        // 時
        int hour = (int) (millisecond / hour_millisecond);

        // 時の余り
        long remain = millisecond % hour_millisecond;

        // 分
        int minute = (int) (remain / minute_millisecond);

        // 分の余り
        remain %= minute_millisecond;

        // 秒
        int second = (int) (remain / second_millisecond);

        // 秒の余り
        remain %= second_millisecond;

        // When the hour is shown but a lower field is hidden, "00" placeholders keep the field
        // count. Hour only gives "01:00:00".
        if (showHour) {
            ret += toLabel2(hour) + ":";

            if (!showMinute) {
                ret += "00:";
                if (!showSecond) {
                    ret += "00";
                }
            }
        }
        if (showMinute) {
            ret += toLabel2(minute) + ":";
            if (!showSecond) {
                ret += "00";
            }
        }
        if (showSecond) {
            ret += toLabel2(second);
        }

        // The milliseconds are joined with a colon, not a period, and toHourMinSecMilliSecond
        // accepts that four-field form back.
        if (showMilliSecond) {
            ret += ":";
            ret += toLabel3((int) remain);
        }

        return ret;
    }

    /**
     * 二桁には満たない値を二桁に直します
     * 
     * @param number
     */
    private static String toLabel2(int number) {
        String v = number + "";

        // Only single digits are padded, so values of 100 or more pass through unchanged. For
        // example, 100 hours prints as "100".
        if (v.length() < 2) {
            v = "0" + v;
        }

        return v;
    }

    /**
     * 三桁には満たない値を三桁に直します（三桁を超える値は "000"）
     * 
     * @param number
     */
    private static String toLabel3(int number) {
        String v = number + "";
        if (v.length() < 2) {
            v = "0" + v;
        }

        // For a non-negative count the remainder is below 1000, so the result here has at most
        // three digits.
        if (v.length() < 3) {
            v = "0" + v;
        }

        if (v.length() > 3) {
            return "000";
        }

        return v;
    }

    /**
     * 時間（ミリ秒）
     * 
     * @param hour 時
     * @param minute 分
     * @param second 秒
     * @param millisecond ミリ秒
     * @return 時間（ミリ秒）
     */
    public static long toMillisecond(int hour, int minute, int second, int millisecond) {
        long ret = 0;
        ret += hour * 60 * 60 * 1000;
        ret += minute * 60 * 1000;
        ret += second * 1000;
        ret += millisecond;
        return ret;
    }

    /**
     * テキストを時間（ミリ秒）に変換します
     * 
     * 00:00:00:00
     * 00:00:00
     * 00:00
     * 00h
     * 00m
     * 00s
     * このような表記のみで変換可能とする
     * 
     * @param text 時間表記のテキスト
     * @param isShortMillisecond ミリ秒部分を10倍して扱う時は
     * @return 時間（ミリ秒）、変換できない時は0
     */
    public static long toMillisecond(String text, boolean isShortMillisecond) {

        int[] vs = toHourMinSecMilliSecond(text);

        if (vs == null) {
            return 0;
        }

        // vs[3] holds the fraction's raw digits, so "1.5" yields 5 ms. With the flag set it yields
        // 50, and "00:00:01:50" yields 1500 in total.
        if (isShortMillisecond) {
            vs[3] *= 10;
        }

        return toMillisecond(vs[0], vs[1], vs[2], vs[3]);
    }

    /**
     * ミリ秒部分をそのまま扱って時間（ミリ秒）に変換します
     * 
     * @param text
     */
    public static long toMillisecond(String text) {
        return toMillisecond(text, false);
    }

    /**
     * テキストを時・分・秒・ミリ秒に分解します
     * 
     * 00:00:00:00
     * 00:00:00
     * 00:00
     * 00h
     * 00m
     * 00s
     * このような表記のみで変換可能とする
     * 
     * @param text 時間表記のテキスト
     * @return [0] 時、[1] 分、[2] 秒、[3] ミリ秒（未フォーマットなので注意）、変換できない時はnull
     */
    public static int[] toHourMinSecMilliSecond(String text) {
        int[] ret = new int[4];

        // String.split drops trailing empty strings, so "1:" becomes the single field "1" and is
        // read as 1 second.
        String[] values = text.split(":");

        // Exactly four fields are folded into three, with the fourth field becoming the fraction.
        // For example, "01:02:03:45" is read like "01:02:03.45". Five or more fields return null.
        if (values.length > 3) {
            if (values.length != 4) {
                return null;
            }
            String[] tmp = values;
            values = new String[3];
            values[0] = tmp[0];
            values[1] = tmp[1];
            values[2] = tmp[2] + "." + tmp[3];
        }

        // Both sides of the period must be digits. "3." splits into one part and returns null,
        // while ".5" leaves an empty seconds field that a later length check rejects.
        if (values[values.length - 1].indexOf(".") != -1) {
            String[] sec_milli = values[values.length - 1].split("\\.");
            if (sec_milli.length != 2) {
                return null;
            }

            if (!isDigitOnly(sec_milli[0]) || !isDigitOnly(sec_milli[1])) {
                return null;
            }

            // 数値を切り出し
            values[values.length - 1] = sec_milli[0];
            // ミリ秒も切り出し
            ret[3] = Integer.parseInt(sec_milli[1]);
        }

        // A single field may end in h, m or s in either case. Without a suffix it counts as
        // seconds, so "90m" sets minutes to 90. A suffix after a fraction, as in "1.5h", fails the
        // digit check above.
        if (values.length == 1) {
            String[] tValues = {"h", "m", "s"};

            String checkValue = values[0];

            String ends = "";
            for (int i = 0; i < tValues.length; i++) {
                if (checkValue.toLowerCase().endsWith(tValues[i])) {
                    checkValue = checkValue.substring(0, checkValue.length() - 1);
                    ends = tValues[i];
                    break;
                }
            }

            // An empty field passes the digit check, so it is rejected separately, as with "" or
            // "h".
            if (checkValue.length() > 0 && isDigitOnly(checkValue)) {
                if (ends.equals("h")) {
                    ret[0] = Integer.parseInt(checkValue);
                } else if (ends.equals("m")) {
                    ret[1] = Integer.parseInt(checkValue);
                } else {
                    ret[2] = Integer.parseInt(checkValue);
                }
                // 一意なのでここで終了
                return ret;
            } else {
                return null;
            }

        }

        // Two fields fill hours and minutes, not minutes and seconds, so "00:30" is 30 minutes.
        // Digit strings beyond the int range make Integer.parseInt throw NumberFormatException
        // instead of returning null.
        for (int i = 0; i < values.length; i++) {
            if (values[i].length() == 0 || !isDigitOnly(values[i])) {
                return null;
            }

            ret[i] = Integer.parseInt(values[i]);
        }

        return ret;
    }

    /**
     * 時間表記の形式かどうかを調べます
     * 
     * @param text
     */
    public static boolean isTimeText(String text) {
        if (toHourMinSecMilliSecond(text) != null) {
            return true;
        }

        return false;
    }

    /**
     * 小数点が無い数字だけで構成されていたかどうか判定します
     * 
     * @param text
     */
    public static boolean isDigitOnly(String text) {
        // An empty string returns true. Character.isDigit also accepts non-ASCII Unicode digits,
        // and Integer.parseInt parses those as well.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Rounds seconds to milliseconds, e.g. 3.33333 gives 3.333.
     */
    public static double toBigDecimalTime(double second) {
        // BigDecimal.valueOf rounds from the double's decimal string, so 2.0005 becomes 2.001
        // under HALF_UP.
        return java.math.BigDecimal.valueOf(second).setScale(3, java.math.RoundingMode.HALF_UP).doubleValue();
    }
}
