package com.prosysopc.ua.nodes;

import com.prosysopc.ua.stack.core.Argument;

/**
 * Replacement of the OPC UA client SDK: a method node.
 */
public interface UaMethod extends UaNode {

	/**
	 * @return the declared input arguments, an empty array for a method without them.
	 * @throws MethodArgumentException if they cannot be read.
	 */
	Argument[] getInputArguments() throws MethodArgumentException;
}
