package com.prosysopc.ua.stack.builtintypes;

import java.util.Arrays;

/**
 * Replacement of the OPC UA client SDK: an OPC UA ByteString.
 */
public final class ByteString {

	private final byte[] value;

	private ByteString(byte[] value) {
		this.value = value;
	}

	public static ByteString valueOf(byte[] value) {
		return value == null ? null : new ByteString(value.clone());
	}

	public byte[] getValue() {
		return value.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteString && Arrays.equals(value, ((ByteString) obj).value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	@Override
	public String toString() {
		return Arrays.toString(value);
	}
}
