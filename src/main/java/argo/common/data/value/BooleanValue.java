/*
 * Serializable boolean whose text, "true" or "false", MapPack.getBoolean parses back.
 */
package argo.common.data.value;

public class BooleanValue extends Value {
	private final boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
