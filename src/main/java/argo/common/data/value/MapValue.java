/*
 * Nested map of named Values inside a pack, kept in insertion order; strings and longs are wrapped
 * as TextValue and LongValue, and its text is the map's, such as {a=1}.
 */
package argo.common.data.value;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapValue extends Value {
	private final Map<String, Value> table = new LinkedHashMap<String, Value>();

	public void put(String key, Value value) {
		table.put(key, value);
	}

	public void put(String key, String value) {
		table.put(key, new TextValue(value));
	}

	public void put(String key, long value) {
		table.put(key, new LongValue(value));
	}

	public Value get(String key) {
		return table.get(key);
	}

	public String toString() {
		return table.toString();
	}
}
