package com.prosysopc.ua.stack.core;

/**
 * Replacement of the OPC UA client SDK: which timestamps a read returns.
 */
public enum TimestampsToReturn {
	Both
}
