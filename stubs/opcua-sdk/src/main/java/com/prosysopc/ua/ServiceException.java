package com.prosysopc.ua;

import com.prosysopc.ua.stack.builtintypes.StatusCode;

/**
 * Replacement of the OPC UA client SDK: a failed service call, with the status code of its service result.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StatusCode serviceResult;

	public ServiceException(StatusCode serviceResult, String message) {
		super(message);
		this.serviceResult = serviceResult;
	}

	public ServiceException(StatusCode serviceResult, String message, Throwable cause) {
		super(message, cause);
		this.serviceResult = serviceResult;
	}

	public StatusCode getServiceResult() {
		return serviceResult;
	}
}
