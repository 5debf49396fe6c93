package com.prosysopc.ua.stack.builtintypes;

/**
 * Replacement of the OPC UA client SDK: the common part of the unsigned integer types, which keep
 * their value in a long.
 */
abstract class UnsignedNumber extends Number {

	private static final long serialVersionUID = 1L;

	protected final long value;

	UnsignedNumber(long value, long max) {
		if (value < 0 || value > max)
			throw new IllegalArgumentException("value out of range [0, " + max + "]: " + value);
		this.value = value;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && ((UnsignedNumber) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
