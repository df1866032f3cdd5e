/*
 * Ordered, index-addressed list of Values inside a pack; strings are wrapped as TextValue, and its
 * text is the list's, such as [a, b].
 */
package argo.common.data.value;

import java.util.ArrayList;
import java.util.List;

public class ListValue extends Value {
	private final List<Value> list = new ArrayList<Value>();

	public void add(Value value) {
		list.add(value);
	}

	public void add(String value) {
		list.add(new TextValue(value));
	}

	public Value get(int index) {
		return list.get(index);
	}

	public void set(int index, Value value) {
		list.set(index, value);
	}

	public int size() {
		return list.size();
	}

	public String toString() {
		return list.toString();
	}
}
