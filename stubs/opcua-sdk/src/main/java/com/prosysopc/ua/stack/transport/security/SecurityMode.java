package com.prosysopc.ua.stack.transport.security;

/**
 * Replacement of the OPC UA client SDK: the security mode of a connection. Only NONE, no signing
 * and no encryption, is offered.
 */
public enum SecurityMode {
	NONE
}
