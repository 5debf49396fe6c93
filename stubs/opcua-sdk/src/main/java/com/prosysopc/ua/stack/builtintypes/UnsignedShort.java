package com.prosysopc.ua.stack.builtintypes;

/**
 * Replacement of the OPC UA client SDK: the OPC UA unsigned type of range [0, 65535].
 */
public final class UnsignedShort extends UnsignedNumber {

	private static final long serialVersionUID = 1L;

	private UnsignedShort(long value) {
		super(value, 65535);
	}

	public static UnsignedShort valueOf(long value) {
		return new UnsignedShort(value);
	}

	public int getValue() {
		return (int) value;
	}
}
