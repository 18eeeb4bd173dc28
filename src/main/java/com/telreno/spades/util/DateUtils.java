/*
 * Converts a date string between two SimpleDateFormat patterns; when the input does not parse
 * against the source pattern, the original string is returned unchanged.
 */
package com.telreno.spades.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String format(String src, String fromFormatStr, String toFormatStr) {
		String date = src;
		SimpleDateFormat fromFormat = new SimpleDateFormat(fromFormatStr);
		Date dt;
		try {
			dt = fromFormat.parse(date);
			SimpleDateFormat toFormat = new SimpleDateFormat(toFormatStr);
			date = toFormat.format(dt);
		} catch (ParseException e) {
		}
		return date;
	}

}
