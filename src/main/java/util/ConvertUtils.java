package util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConvertUtils {

	/**
	 * Formats a date as the database reads a DATETIME: yyyy-MM-dd HH:mm:ss.
	 */
	public static String Date2String(Date date) {
		// A new formatter each call, as SimpleDateFormat instances are not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
