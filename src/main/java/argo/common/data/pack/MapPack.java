/*
 * Holds a request's keyed parameters or a reply as string keys mapped to Values, and reads a value
 * back as text, a boolean or a list.
 */
package argo.common.data.pack;

import argo.common.data.value.ListValue;
import argo.common.data.value.TextValue;
import argo.common.data.value.Value;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MapPack extends Pack {
	/**
	 * Keeps keys in put order; putting a key again replaces its value in place.
	 */
	private final Map<String, Value> table = new LinkedHashMap<String, Value>();

	public void put(String key, Value value) {
		table.put(key, value);
	}

	public void put(String key, String value) {
		table.put(key, new TextValue(value));
	}

	public Value get(String key) {
		return table.get(key);
	}

	public Set<String> keySet() {
		return table.keySet();
	}

	public boolean containsKey(String key) {
		return table.containsKey(key);
	}

	/**
	 * The text of the value, null when the key is absent.
	 */
	public String getText(String key) {
		Value value = table.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * False when the key is absent.
	 */
	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getText(key));
	}

	public ListValue getList(String key) {
		// Null when the key is absent; a value of any other type throws ClassCastException.
		return (ListValue) table.get(key);
	}
}
