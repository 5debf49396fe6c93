package com.prosysopc.ua;

import com.prosysopc.ua.stack.builtintypes.StatusCode;

/**
 * Replacement of the OPC UA client SDK: a bad status of one operation, e.g. of a write.
 */
public class StatusException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StatusCode statusCode;

	public StatusException(StatusCode statusCode) {
		super(String.valueOf(statusCode));
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
