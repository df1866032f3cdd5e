package argo.common.util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DumpUtil {
	/**
	 * The status map as text: one "key : value" a line, and each entry of a list on a line of its
	 * own below its key.
	 */
	public static String statusDump(Map<String, Object> status) {
		String CRLF = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(status).entrySet()) {
			if (entry.getValue() instanceof List) {
				sb.append(entry.getKey()).append(" :").append(CRLF);
				for (Object item : (List<?>) entry.getValue()) {
					sb.append("\t").append(item).append(CRLF);
				}
			} else {
				sb.append(entry.getKey()).append(" : ").append(entry.getValue()).append(CRLF);
			}
		}
		return sb.toString();
	}
}
