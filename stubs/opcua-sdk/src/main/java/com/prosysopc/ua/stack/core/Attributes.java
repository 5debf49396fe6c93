package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

/**
 * Replacement of the OPC UA client SDK: OPC UA attribute ids.
 */
public final class Attributes {

	public static final UnsignedInteger NodeId = UnsignedInteger.valueOf(1);
	public static final UnsignedInteger EventNotifier = UnsignedInteger.valueOf(12);
	public static final UnsignedInteger Value = UnsignedInteger.valueOf(13);

	private Attributes() {
	}
}
