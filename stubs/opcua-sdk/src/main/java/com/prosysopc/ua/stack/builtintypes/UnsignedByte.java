package com.prosysopc.ua.stack.builtintypes;

/**
 * Replacement of the OPC UA client SDK: the OPC UA unsigned type of range [0, 255].
 */
public final class UnsignedByte extends UnsignedNumber {

	private static final long serialVersionUID = 1L;

	private UnsignedByte(long value) {
		super(value, 255);
	}

	public static UnsignedByte valueOf(long value) {
		return new UnsignedByte(value);
	}

	public short getValue() {
		return (short) value;
	}
}
