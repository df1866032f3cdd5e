/*
 * Prints one timestamped line tagged with the id to standard output, then the throwable's stack
 * trace when one is given.
 */
package argo.tie.agent;

import argo.common.util.DateFormatUtil;

public class Logger {
	public static void println(String id, String message, Throwable t) {
		System.out.println(DateFormatUtil.timestamp() + " [" + id + "] " + message);
		if (t != null)
			t.printStackTrace(System.out);
	}
}
