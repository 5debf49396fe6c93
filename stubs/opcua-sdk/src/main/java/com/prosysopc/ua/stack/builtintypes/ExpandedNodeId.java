package com.prosysopc.ua.stack.builtintypes;

import java.util.Objects;

/**
 * Replacement of the OPC UA client SDK: a node id whose namespace is given by its URI.
 */
public final class ExpandedNodeId {

	private final String namespaceUri;
	private final NodeId nodeId;

	/**
	 * @param namespaceUri the namespace URI, or null when the namespace index of nodeId holds.
	 * @param nodeId the node id within that namespace.
	 */
	public ExpandedNodeId(String namespaceUri, NodeId nodeId) {
		this.namespaceUri = namespaceUri;
		this.nodeId = nodeId;
	}

	public String getNamespaceUri() {
		return namespaceUri;
	}

	public NodeId getNodeId() {
		return nodeId;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ExpandedNodeId && Objects.equals(namespaceUri, ((ExpandedNodeId) obj).namespaceUri)
				&& nodeId.equals(((ExpandedNodeId) obj).nodeId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespaceUri, nodeId);
	}

	@Override
	public String toString() {
		if (namespaceUri == null)
			return nodeId.toString();
		String id = nodeId.toString();
		return "nsu=" + namespaceUri + ";" + (id.startsWith("ns=") ? id.substring(id.indexOf(';') + 1) : id);
	}
}
