/*
 * Converts between millisecond counts and time texts. Parsing goes through
 * toHourMinSecMilliSecond, which returns {hour, minute, second, millisecond} or null for text it
 * rejects. toMillisecond and isTimeText build on that result. toTimeText formats a count as
 * zero-padded "hh:mm:ss.mmm" and can leave fields out.
 */
package jp.quadevex.akjrcp.util;

public class TimeUtils {
	
	public static String toTimeText(long millisecond){
		return toTimeText(millisecond,true,true,true,true);
	}
	
	public static long toMillisecond(int hour,int minute,int second,int millisecond){
		long ret = 0;
		ret += hour * 60 * 60 * 1000;
		ret += minute * 60 * 1000;
		ret += second * 1000;
		ret += millisecond;
		return ret;
	}
	
	/**
	 * Rejected text gives 0, so "0" and text that is not a time give the same result here; use
	 * isTimeText to tell them apart.
	 */
	public static long toMillisecond(String text){
		int[] vs = toHourMinSecMilliSecond(text);
		if(vs == null){
			return 0;
		}
		return toMillisecond(vs[0],vs[1],vs[2],vs[3]);
	}

	//hh:mm:ss.mmm
	//hh:mm:ss
	//ss.mmm
	//ss
	//hhh
	//mmm
	//sss
	public static int[] toHourMinSecMilliSecond(String text){
		int[] ret = new int[4];
		// Java's split drops trailing empty strings, so "1:2:" becomes two parts, while more than
		// three parts, as in "1:2:3:4", is rejected.
		String[] values = text.split(":");
		if(values.length > 3){
			return null;
		}

		//ミリ秒を分離
		if(values[values.length - 1].indexOf(".") != -1){
			String[] sec_milli = values[values.length - 1].split("\\." );
			if(sec_milli.length != 2){
				return null;
			}
			if(!isDigitOnly(sec_milli[0]) || ! isDigitOnly(sec_milli[1])){
				return null;
			}
			values[values.length - 1] = sec_milli[0];
			ret[3] = Integer.parseInt(sec_milli[1]);
		}

		//h,m,sだけならそれ用の変換
		if(values.length == 1){
			String[] tValues = {"h","m","s"};
			String checkValue = values[0];
			String ends = "";
			for (int i = 0; i < tValues.length; i++) {
				if(checkValue.toLowerCase().endsWith(tValues[i])){
					checkValue = checkValue.substring(0,checkValue.length() -1);
					ends = tValues[i];
					break;
				}
			}
			// The length check is needed because isDigitOnly accepts an empty string; it rejects
			// "", "h" and similar texts.
			if(checkValue.length() == 0 || !isDigitOnly(checkValue)){
				return null;
			}
			if(ends.equals("h")){
				ret[0] = Integer.parseInt(checkValue);
				return ret;
			}
			if(ends.equals("m")){
				ret[1] = Integer.parseInt(checkValue);
				return ret;
			}
			ret[2] = Integer.parseInt(checkValue);
			return ret;
		}

		// Two or three parts fill from the hour slot, so "01:30" gives hour 1 and minute 30, not
		// minutes and seconds; an empty part, as in "1::2", is rejected.
		for (int i = 0; i < values.length; i++) {
			if(values[i].length() == 0 || !isDigitOnly(values[i])){
				return null;
			}
			ret[i] = Integer.parseInt(values[i]);
		}
		return ret;
	}
	
	public static boolean isTimeText(String text){
		if(toHourMinSecMilliSecond(text) != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true for the empty string, and Character.isDigit also accepts non-ASCII digits,
	 * which Integer.parseInt can read as well.
	 */
	public static boolean isDigitOnly(String text){
		for (int i = 0; i < text.length(); i++) {
			if(!Character.isDigit(text.charAt(i))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Divides the count into hours, minutes and seconds and keeps the rest as milliseconds:
	 * 3723004 gives "01:02:03.004". Hours are not limited to two digits. A hidden lower field is
	 * written as "00" while a higher field is shown, so showing only hours gives "01:00:00".
	 */
	public static String toTimeText(long millisecond , boolean showHour,boolean showMinute,boolean showSecond,boolean showMilliSecond){
		long hour_millisecond = 1000 * 60 * 60;
		int minute_millisecond = 1000 * 60;
		int second_millisecond = 1000;
		int hour = (int)(millisecond / hour_millisecond);
		long remain = millisecond % hour_millisecond;
		int minute = (int)(remain / minute_millisecond);
		remain = remain % minute_millisecond;
		int second = (int)(remain / second_millisecond);
		remain = remain % second_millisecond;
		String ret = "";
		if(showHour){
			ret += toLabel2(hour) + ":";
			if(!showMinute){
				ret += "00:";
				if(!showSecond){
					ret += "00";
				}
			}
		}
		if(showMinute){
			ret += toLabel2(minute) + ":";
			if(!showSecond){
				ret += "00";
			}
		}
		if(showSecond){
			ret += toLabel2(second);
		}
		if(showMilliSecond){
			ret += "." + toLabel3((int)remain);
		}
		return ret;
	}
	
	private static String toLabel2(int number){
		String v = "" + number;
		if(v.length() < 2){
			v = "0" + v;
		}
		return v;
	}
	
	/**
	 * Pads to three digits and returns "000" for longer values; for a non-negative count,
	 * toTimeText only passes remainders from 0 to 999.
	 */
	private static String toLabel3(int number){
		String v = "" + number;
		if(v.length() < 2){
			v = "0" + v;
		}
		if(v.length() < 3){
			v = "0" + v;
		}
		if(v.length() > 3){
			return "000";
		}
		return v;
	}

}
