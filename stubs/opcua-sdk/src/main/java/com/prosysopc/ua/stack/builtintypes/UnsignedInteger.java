package com.prosysopc.ua.stack.builtintypes;

/**
 * Replacement of the OPC UA client SDK: the OPC UA unsigned type of range [0, 4294967295].
 */
public final class UnsignedInteger extends UnsignedNumber {

	private static final long serialVersionUID = 1L;

	private UnsignedInteger(long value) {
		super(value, 4294967295L);
	}

	public static UnsignedInteger valueOf(long value) {
		return new UnsignedInteger(value);
	}

	public long getValue() {
		return value;
	}

	/**
	 * Reads the 32 bits of an int as unsigned, e.g. -1 gives 4294967295.
	 */
	public static UnsignedInteger getFromBits(int bits) {
		return new UnsignedInteger(bits & 0xFFFFFFFFL);
	}
}
