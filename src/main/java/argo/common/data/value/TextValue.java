/*
 * Serializable string whose toString returns the string itself, null included.
 */
package argo.common.data.value;

public class TextValue extends Value {
	private final String value;

	public TextValue(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
