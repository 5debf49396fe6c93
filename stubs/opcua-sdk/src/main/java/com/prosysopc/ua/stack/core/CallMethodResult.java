package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.builtintypes.Variant;

/**
 * Replacement of the OPC UA client SDK: the result of one method call.
 */
public class CallMethodResult {

	private final StatusCode statusCode;
	private final Variant[] outputArguments;

	public CallMethodResult(StatusCode statusCode, Variant[] outputArguments) {
		this.statusCode = statusCode;
		this.outputArguments = outputArguments;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public Variant[] getOutputArguments() {
		return outputArguments;
	}
}
