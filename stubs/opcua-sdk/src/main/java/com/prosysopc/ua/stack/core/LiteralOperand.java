package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.Variant;

/**
 * Replacement of the OPC UA client SDK: an operand of a literal value.
 */
public class LiteralOperand extends FilterOperand {

	private final Variant value;

	public LiteralOperand(Variant value) {
		this.value = value;
	}

	public Variant getValue() {
		return value;
	}
}
