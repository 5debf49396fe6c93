package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.NodeId;

/**
 * Replacement of the OPC UA client SDK: an argument that a method declares.
 */
public class Argument {

	private final NodeId dataType;

	public Argument(NodeId dataType) {
		this.dataType = dataType;
	}

	public NodeId getDataType() {
		return dataType;
	}
}
