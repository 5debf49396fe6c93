package com.prosysopc.ua.nodes;

/**
 * Replacement of the OPC UA client SDK: a type node: an object, variable, reference or data type.
 */
public interface UaType extends UaNode {
}
