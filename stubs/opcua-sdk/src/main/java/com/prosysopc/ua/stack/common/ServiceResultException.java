package com.prosysopc.ua.stack.common;

import com.prosysopc.ua.stack.builtintypes.StatusCode;

/**
 * Replacement of the OPC UA client SDK: a failed service call with its status code.
 */
public class ServiceResultException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StatusCode statusCode;

	public ServiceResultException(StatusCode statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
