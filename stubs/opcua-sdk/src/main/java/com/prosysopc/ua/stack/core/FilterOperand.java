package com.prosysopc.ua.stack.core;

/**
 * Replacement of the OPC UA client SDK: an operand of a content filter element.
 */
public abstract class FilterOperand {
}
