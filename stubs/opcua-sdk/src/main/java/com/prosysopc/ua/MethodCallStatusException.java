package com.prosysopc.ua;

import com.prosysopc.ua.stack.builtintypes.StatusCode;

/**
 * Replacement of the OPC UA client SDK: a method call that the server answered with a bad status.
 */
public class MethodCallStatusException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public MethodCallStatusException(StatusCode statusCode, String message) {
		super(statusCode, message);
	}
}
