package com.prosysopc.ua.nodes;

import com.prosysopc.ua.stack.builtintypes.LocalizedText;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;

/**
 * Replacement of the OPC UA client SDK: a node of the server's address space.
 */
public interface UaNode {

	NodeId getNodeId();

	QualifiedName getBrowseName();

	LocalizedText getDisplayName();
}
