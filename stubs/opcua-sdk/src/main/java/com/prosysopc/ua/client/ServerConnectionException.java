package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.stack.builtintypes.StatusCode;

/**
 * Replacement of the OPC UA client SDK: no session could be opened with the server.
 */
public class ServerConnectionException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ServerConnectionException(StatusCode statusCode, String message, Throwable cause) {
		super(statusCode, message, cause);
	}
}
