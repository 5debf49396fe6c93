package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

/**
 * Replacement of the OPC UA client SDK: an operand that selects an attribute of a node, found by a browse path from
 * a type definition.
 */
public class SimpleAttributeOperand extends FilterOperand {

	private final NodeId typeDefinitionId;
	private final QualifiedName[] browsePath;
	private final UnsignedInteger attributeId;
	private final String indexRange;

	public SimpleAttributeOperand(NodeId typeDefinitionId, QualifiedName[] browsePath, UnsignedInteger attributeId,
			String indexRange) {
		this.typeDefinitionId = typeDefinitionId;
		this.browsePath = browsePath;
		this.attributeId = attributeId;
		this.indexRange = indexRange;
	}

	public NodeId getTypeDefinitionId() {
		return typeDefinitionId;
	}

	public QualifiedName[] getBrowsePath() {
		return browsePath;
	}

	public UnsignedInteger getAttributeId() {
		return attributeId;
	}

	public String getIndexRange() {
		return indexRange;
	}
}
