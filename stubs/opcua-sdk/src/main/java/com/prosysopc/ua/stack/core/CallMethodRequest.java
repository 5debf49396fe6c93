package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.Variant;

/**
 * Replacement of the OPC UA client SDK: one method call of a Call request.
 */
public class CallMethodRequest {

	private final NodeId objectId;
	private final NodeId methodId;
	private final Variant[] inputArguments;

	public CallMethodRequest(NodeId objectId, NodeId methodId, Variant[] inputArguments) {
		this.objectId = objectId;
		this.methodId = methodId;
		this.inputArguments = inputArguments;
	}

	public NodeId getObjectId() {
		return objectId;
	}

	public NodeId getMethodId() {
		return methodId;
	}

	public Variant[] getInputArguments() {
		return inputArguments;
	}
}
