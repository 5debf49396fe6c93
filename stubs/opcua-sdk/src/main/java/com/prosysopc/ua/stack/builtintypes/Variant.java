package com.prosysopc.ua.stack.builtintypes;

import java.util.Arrays;
import java.util.Objects;

/**
 * Replacement of the OPC UA client SDK: an OPC UA Variant, a value or an array of values of one of
 * the built-in types.
 */
public final class Variant {

	private final Object value;

	public Variant(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public boolean isArray() {
		return value != null && value.getClass().isArray();
	}

	/**
	 * @return the class of the value, for an array the class of its innermost elements.
	 */
	public Class<?> getCompositeClass() {
		if (value == null)
			return null;
		Class<?> type = value.getClass();
		while (type.isArray())
			type = type.getComponentType();
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Variant && Objects.deepEquals(value, ((Variant) obj).value);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(new Object[] { value });
	}

	@Override
	public String toString() {
		return isArray() ? Arrays.deepToString(new Object[] { value }) : String.valueOf(value);
	}
}
