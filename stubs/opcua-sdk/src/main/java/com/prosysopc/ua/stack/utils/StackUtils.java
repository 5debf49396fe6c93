package com.prosysopc.ua.stack.utils;

import org.eclipse.milo.opcua.stack.core.Stack;

/**
 * Replacement of the OPC UA client SDK: the life cycle of the OPC UA stack, handed on to Eclipse
 * Milo.
 */
public final class StackUtils {

	private StackUtils() {
	}

	/**
	 * Releases the stack's shared threads and event loop.
	 */
	public static void shutdown() {
		Stack.releaseSharedResources();
	}
}
