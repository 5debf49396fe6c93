package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.stack.builtintypes.ExpandedNodeId;
import com.prosysopc.ua.stack.builtintypes.NodeId;

/**
 * Replacement of the OPC UA client SDK: the server's table of namespace URIs.
 */
public class NamespaceTable {

	private final UaClient client;

	NamespaceTable(UaClient client) {
		this.client = client;
	}

	/**
	 * @return the node id with the URI of its namespace, or null for an index the server does not
	 *         know.
	 */
	public ExpandedNodeId toExpandedNodeId(NodeId nodeId) throws ServiceException {
		if (nodeId.getNamespaceUri() != null)
			return new ExpandedNodeId(nodeId.getNamespaceUri(), nodeId);
		String uri = client.milo().getNamespaceTable().getUri(nodeId.getNamespaceIndex());
		return uri == null ? null : new ExpandedNodeId(uri, nodeId);
	}
}
