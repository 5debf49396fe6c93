package com.prosysopc.ua.stack.core;

/**
 * Replacement of the OPC UA client SDK: the type of an OPC UA application.
 */
public enum ApplicationType {
	Client
}
