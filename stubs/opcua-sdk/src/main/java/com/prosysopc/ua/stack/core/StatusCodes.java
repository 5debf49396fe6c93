package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

/**
 * Replacement of the OPC UA client SDK: OPC UA status codes.
 */
public final class StatusCodes {

	public static final UnsignedInteger Bad_Timeout = UnsignedInteger.valueOf(0x800A0000L);
	public static final UnsignedInteger Bad_TypeMismatch = UnsignedInteger.valueOf(0x80740000L);

	private StatusCodes() {
	}
}
