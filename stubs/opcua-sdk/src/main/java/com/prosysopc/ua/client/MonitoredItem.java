package com.prosysopc.ua.client;

import com.prosysopc.ua.MonitoredItemBase;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;

/**
 * Replacement of the OPC UA client SDK: an item of a subscription that monitors an attribute of a
 * node, handed on to a Milo monitored item once its subscription exists on the server.
 */
public abstract class MonitoredItem extends MonitoredItemBase {

	private final NodeId nodeId;
	private final UnsignedInteger attributeId;
	private volatile Subscription subscription;
	private volatile UaMonitoredItem milo;

	protected MonitoredItem(NodeId nodeId, UnsignedInteger attributeId) {
		this.nodeId = nodeId;
		this.attributeId = attributeId;
	}

	public NodeId getNodeId() {
		return nodeId;
	}

	public UnsignedInteger getAttributeId() {
		return attributeId;
	}

	public Subscription getSubscription() {
		return subscription;
	}

	void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}

	UaMonitoredItem getMilo() {
		return milo;
	}

	void setMilo(UaMonitoredItem milo) {
		this.milo = milo;
		setMonitoredItemId(milo == null ? null : UnsignedInteger.valueOf(milo.getMonitoredItemId().longValue()));
	}

	double getRequestedSamplingInterval() {
		return 0;
	}

	long getRequestedQueueSize() {
		return 0;
	}

	/**
	 * @return the monitoring filter, null for none.
	 */
	abstract ExtensionObject getFilter(UaClient client) throws ServiceException;

	/**
	 * Registers the item's consumer of values or events on the Milo item.
	 */
	abstract void attach(UaMonitoredItem item);

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + nodeId + "]";
	}
}
