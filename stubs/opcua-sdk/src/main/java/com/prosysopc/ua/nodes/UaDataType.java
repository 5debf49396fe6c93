package com.prosysopc.ua.nodes;

import com.prosysopc.ua.stack.builtintypes.NodeId;

/**
 * Replacement of the OPC UA client SDK: a data type node.
 */
public interface UaDataType extends UaType {

	/**
	 * @return true if this data type is the given one or one of its subtypes.
	 */
	boolean inheritsFrom(NodeId dataTypeId);
}
