package com.prosysopc.ua.stack.builtintypes;

import java.math.BigInteger;

/**
 * Replacement of the OPC UA client SDK: the OPC UA unsigned 64 bit type, its value kept as the bits
 * of a long.
 */
public final class UnsignedLong extends Number {

	private static final long serialVersionUID = 1L;

	private static final BigInteger MAX = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

	private final long bits;

	private UnsignedLong(long bits) {
		this.bits = bits;
	}

	public static UnsignedLong valueOf(long value) {
		if (value < 0)
			throw new IllegalArgumentException("value out of range [0, " + MAX + "]: " + value);
		return new UnsignedLong(value);
	}

	public static UnsignedLong valueOf(BigInteger value) {
		if (value.signum() < 0 || value.compareTo(MAX) > 0)
			throw new IllegalArgumentException("value out of range [0, " + MAX + "]: " + value);
		return new UnsignedLong(value.longValue());
	}

	/**
	 * The value as the bits of a long, for the conversion to other unsigned types.
	 */
	public static UnsignedLong fromBits(long bits) {
		return new UnsignedLong(bits);
	}

	public BigInteger bigIntegerValue() {
		return new BigInteger(Long.toUnsignedString(bits));
	}

	@Override
	public int intValue() {
		return (int) bits;
	}

	@Override
	public long longValue() {
		return bits;
	}

	@Override
	public float floatValue() {
		return bigIntegerValue().floatValue();
	}

	@Override
	public double doubleValue() {
		return bigIntegerValue().doubleValue();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UnsignedLong && ((UnsignedLong) obj).bits == bits;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(bits);
	}

	@Override
	public String toString() {
		return Long.toUnsignedString(bits);
	}
}
