package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

/**
 * Replacement of the OPC UA client SDK: node ids of the standard OPC UA address space.
 */
public final class Identifiers {

	public static final NodeId ByteString = id(15);
	public static final NodeId BaseEventType = id(2041);
	public static final NodeId GeneralModelChangeEventType = id(2133);

	private Identifiers() {
	}

	private static NodeId id(long value) {
		return new NodeId(0, UnsignedInteger.valueOf(value));
	}
}
