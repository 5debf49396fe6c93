package com.prosysopc.ua.stack.core;

/**
 * Replacement of the OPC UA client SDK: the operators of a content filter that this library uses.
 */
public enum FilterOperator {
	Not, OfType
}
