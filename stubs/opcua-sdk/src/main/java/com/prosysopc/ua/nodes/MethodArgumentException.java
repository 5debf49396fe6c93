package com.prosysopc.ua.nodes;

/**
 * Replacement of the OPC UA client SDK: the arguments of a method cannot be read.
 */
public class MethodArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public MethodArgumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
