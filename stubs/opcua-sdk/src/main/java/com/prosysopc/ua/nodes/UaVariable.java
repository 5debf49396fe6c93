package com.prosysopc.ua.nodes;

import com.prosysopc.ua.stack.builtintypes.NodeId;

/**
 * Replacement of the OPC UA client SDK: a variable node.
 */
public interface UaVariable extends UaNode {

	NodeId getDataTypeId();

	/**
	 * @return the data type, null until set with {@link #setDataType(UaDataType)}.
	 */
	UaDataType getDataType();

	void setDataType(UaDataType dataType);
}
