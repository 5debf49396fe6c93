package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

/**
 * Replacement of the OPC UA client SDK: an operand that refers to another element of the content filter by its index.
 */
public class ElementOperand extends FilterOperand {

	private final UnsignedInteger index;

	public ElementOperand(UnsignedInteger index) {
		this.index = index;
	}

	public UnsignedInteger getIndex() {
		return index;
	}
}
