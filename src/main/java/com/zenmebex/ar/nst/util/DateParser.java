package com.zenmebex.ar.nst.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateParser {

	/** Reads Twitter's created_at, e.g. "Sat Dec 12 06:25:50 +0000 2026"; null when it does not parse. */
	public static Date parseDate(String date) {
		try {
			// A new format each call, because a SimpleDateFormat cannot be shared across threads.
			// ENGLISH lets day and month names parse in any device locale.
			return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy",
					Locale.ENGLISH).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/** "N seconds/minutes/hours/days ago" for a created_at; "" when it does not parse. */
	public static String twitterHumanFriendlyDate(String date) {
		Date d = parseDate(date);
		if (d == null)
			return "";
		// For example, 7500 s gives 125 minutes, then 2 hours: "2 hours ago". A future date gives
		// negative seconds.
		long n = (System.currentTimeMillis() - d.getTime()) / 1000;
		String unit = "second";
		if (n >= 60) {
			n /= 60;
			unit = "minute";
			if (n >= 60) {
				n /= 60;
				unit = "hour";
				if (n >= 24) {
					n /= 24;
					unit = "day";
				}
			}
		}
		// Singular only for exactly 1; 0 gives "0 seconds ago".
		return n + " " + unit + (n == 1 ? "" : "s") + " ago";
	}
}
