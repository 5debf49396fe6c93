package com.prosysopc.ua.stack.core;

/**
 * Replacement of the OPC UA client SDK: the response to a Call request, a result for each method call.
 */
public class CallResponse {

	private final CallMethodResult[] results;

	public CallResponse(CallMethodResult[] results) {
		this.results = results;
	}

	public CallMethodResult[] getResults() {
		return results;
	}
}
