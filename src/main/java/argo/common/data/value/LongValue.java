/*
 * Serializable long whose text is its decimal digits.
 */
package argo.common.data.value;

public class LongValue extends Value {
	private final long value;

	public LongValue(long value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
