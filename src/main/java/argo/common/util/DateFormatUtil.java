/*
 * Formats the current local time to the millisecond for log lines, with a new SimpleDateFormat
 * each call because instances aren't thread-safe.
 */
package argo.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {
	/**
	 * The current local time, e.g. 2026-12-16 19:06:00.123.
	 */
	public static String timestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
