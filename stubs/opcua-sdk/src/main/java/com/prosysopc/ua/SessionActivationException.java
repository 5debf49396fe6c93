package com.prosysopc.ua;

/**
 * Replacement of the OPC UA client SDK: a user identity that the session cannot use.
 */
public class SessionActivationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SessionActivationException(String message) {
		super(message);
	}
}
