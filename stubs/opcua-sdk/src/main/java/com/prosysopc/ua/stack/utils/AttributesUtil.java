package com.prosysopc.ua.stack.utils;

import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

import org.eclipse.milo.opcua.stack.core.AttributeId;

/**
 * Replacement of the OPC UA client SDK: names of the OPC UA attributes.
 */
public final class AttributesUtil {

	private AttributesUtil() {
	}

	/**
	 * @return the attribute's name, e.g. "Value" for 13, or the number for an unknown id.
	 */
	public static String toString(UnsignedInteger attributeId) {
		return AttributeId.from(attributeId.intValue()).map(AttributeId::toString).orElse(String.valueOf(attributeId));
	}
}
