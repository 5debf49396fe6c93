/*
 * Base for OPC UA data access over a fixed list of node id strings: it keeps the server URI, a
 * NodeId parsed from each string and a UaClient. One constructor connects through UaClientPool by
 * URI and takes the pool's client. The other wraps a given client and reads the URI from the
 * client's address. getUaClient reconnects through the pool whenever the held client is null or
 * disconnected, and close asks the pool to disconnect that same URI.
 */
package cta.acs.opcua.da;

import alma.acs.logging.AcsLogLevel;
import alma.acs.logging.AcsLogger;
import alma.acs.logging.ClientLogManager;

import com.prosysopc.ua.client.UaClient;
import com.prosysopc.ua.stack.builtintypes.NodeId;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

public abstract class AbstractDataAccess implements Closeable {
	
	/**
	 * One logger under the application name "OpcuaDataAccess", used by this class and its
	 * subclasses for all messages.
	 */
	protected final AcsLogger m_logger = ClientLogManager
			.getAcsLogManager().getLoggerForApplication("OpcuaDataAccess", true);

	/**
	 * The caller's array is stored and returned as is, without a copy.
	 */
	protected final String[] nodeIdRefs;
	private final String serverURI;
	/**
	 * Parallel to nodeIdRefs: nodeIds[i] is parsed from nodeIdRefs[i], so an index from
	 * getNodeIndex is valid for both.
	 */
	private final NodeId[] nodeIds;
	/**
	 * Not final, because getUaClient replaces it after a reconnect. It is null when the first
	 * connect failed.
	 */
	private UaClient uaClient;

	/**
	 * Checks run in this order: URI, array null, array empty, then parsing. A parse error from
	 * NodeId.parseNodeId therefore propagates before any connect is attempted.
	 */
	public AbstractDataAccess(String serverURI, String... nodeIdRefs) throws IllegalArgumentException {
		
		m_logger.log(AcsLogLevel.DEBUG, "Started");
		
		if (serverURI == null)
			throw new IllegalArgumentException("serverURI == null");
		this.serverURI = serverURI;
		
		if (nodeIdRefs == null)
			throw new IllegalArgumentException("nodeIdRefs == null");
		
		int len = nodeIdRefs.length;
		
		if (len == 0)
			throw new IllegalArgumentException("nodeIdRefs can no be empty.");
		
		this.nodeIdRefs = nodeIdRefs;

		this.nodeIds = new NodeId[len];
		for (int i = 0; i < len; i++)
			this.nodeIds[i] = NodeId.parseNodeId(nodeIdRefs[i]);
		
		// A failed connect is only logged. uaClient then stays null, and getUaClient connects again
		// on the next use.
		try {
			UaClientPool.connect(serverURI);
			uaClient = UaClientPool.INSTANCE.getClient(serverURI);
		} catch (IOException e) {
			m_logger.log(AcsLogLevel.ERROR, getNodeIdRefsAsStr() + " Connect to \"" + serverURI
					+ "\" failed: " + e.getMessage());
		}
	}

	/**
	 * No pool connect happens here, yet later reconnects and close still go through UaClientPool
	 * under the URI taken from the given client's address.
	 */
	public AbstractDataAccess(UaClient uaClient, String... nodeIdRefs) throws IllegalArgumentException {
		
		m_logger.log(AcsLogLevel.DEBUG, "Started");
		
		if (nodeIdRefs == null)
			throw new IllegalArgumentException("nodeIdRefs == null");
		
		int len = nodeIdRefs.length;
		
		if (len == 0)
			throw new IllegalArgumentException("nodeIdRefs can no be empty.");
		
		this.nodeIdRefs = nodeIdRefs;

		if (uaClient == null)
			throw new IllegalArgumentException("uaClient == null");
		
		this.uaClient = uaClient;
		this.serverURI = uaClient.getAddress().getAddress();
		
		this.nodeIds = new NodeId[len];
		for (int i = 0; i < len; i++)
			this.nodeIds[i] = NodeId.parseNodeId(nodeIdRefs[i]);
	}
	
	public AcsLogger getLogger() {
		return m_logger;
	}
	
	public String getServerURI() {
		return serverURI;
	}

	public String[] getNodeIdRefs() {
		return nodeIdRefs;
	}
	
	public String getNodeIdRefsAsStr() {
		// Prefixes log messages, e.g. refs {"ns=2;s=A", "ns=2;s=B"} give "[ns=2;s=A, ns=2;s=B]".
		return (nodeIdRefs == null || nodeIdRefs.length == 0) ? "[]" : Arrays.asList(nodeIdRefs).toString();
	}
	
	public String getNodeIdRef(int index) {
		// An index outside 0..countNodes()-1 throws ArrayIndexOutOfBoundsException.
		return nodeIdRefs[index];
	}
	
	/**
	 * A client that is missing, because the first connect failed, or that has lost its connection
	 * is replaced by the pool's client for the same URI after reconnecting.
	 */
	UaClient getUaClient() throws IOException {
		// If the pool connect throws, the IOException reaches the caller and the field keeps its
		// old value.
		if (uaClient == null || !uaClient.isConnected()) {
			m_logger.log(AcsLogLevel.DEBUG, getNodeIdRefsAsStr() + " Client is not connected. Trying to connect ...");
			UaClientPool.connect(serverURI);
			uaClient = UaClientPool.INSTANCE.getClient(serverURI);
		}
		return uaClient;
	}
	
	public int countNodes() {
		return nodeIdRefs.length;
	}

	public int getNodeIndex(String nodeIdRef) throws NullPointerException,
			IllegalArgumentException {
		
		if (nodeIdRef == null)
			throw new NullPointerException("nodeIdRef == null");
		
		// Linear search that returns the first match, so duplicate refs {"a","b","a"} give 0 for
		// "a".
		for (int index = 0; index < nodeIdRefs.length; index++)
			if (nodeIdRef.equals(nodeIdRefs[index]))
				return index;
		
		throw new IllegalArgumentException("invalid nodeIdRef:" + nodeIdRef);
	}

	NodeId[] getNodeIds() {
		return nodeIds;
	}

	@Override
	public void close() throws IOException {
		m_logger.log(AcsLogLevel.TRACE, getNodeIdRefsAsStr() + " Closing data access ...");
		// Disconnects by URI even when this object was built around a given client.
		UaClientPool.disconnect(serverURI);
	}
}
