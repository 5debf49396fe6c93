package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.stack.builtintypes.DataValue;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.core.MonitoringMode;

import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;

/**
 * Replacement of the OPC UA client SDK: monitors the changes of an attribute's value. Only the
 * mode Reporting is offered.
 */
public class MonitoredDataItem extends MonitoredItem {

	private double samplingInterval = 0;
	private long queueSize = 1;
	private volatile MonitoredDataItemListener listener;
	private volatile DataValue value;

	/**
	 * The monitoringMode argument is ignored in this stub, so every item is created in the
	 * Reporting mode, whereas the SDK's own class creates the item in the mode that it is given.
	 */
	public MonitoredDataItem(NodeId nodeId, UnsignedInteger attributeId, MonitoringMode monitoringMode) {
		super(nodeId, attributeId);
	}

	public double getSamplingInterval() {
		return samplingInterval;
	}

	/**
	 * @param samplingInterval in milliseconds; 0 for the fastest, -1 for the publishing interval.
	 */
	public void setSamplingInterval(double samplingInterval) throws ServiceException {
		this.samplingInterval = samplingInterval;
		modify();
	}

	public long getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(long queueSize) throws ServiceException {
		this.queueSize = queueSize;
		modify();
	}

	public void setDataChangeListener(MonitoredDataItemListener listener) {
		this.listener = listener;
	}

	@Override
	double getRequestedSamplingInterval() {
		return samplingInterval;
	}

	@Override
	long getRequestedQueueSize() {
		return queueSize;
	}

	@Override
	ExtensionObject getFilter(UaClient client) {
		return null;
	}

	@Override
	void attach(UaMonitoredItem item) {
		item.setValueConsumer(value -> onValue(MiloTypes.fromMilo(value)));
	}

	private void modify() throws ServiceException {
		Subscription subscription = getSubscription();
		if (subscription != null && getMilo() != null)
			subscription.modify(this);
	}

	/**
	 * A value that arrives after the item was removed is dropped.
	 */
	private void onValue(DataValue newValue) {
		if (getMilo() == null)
			return;
		DataValue prevValue = value;
		value = newValue;
		MonitoredDataItemListener l = listener;
		if (l != null)
			l.onDataChange(this, prevValue, newValue);
		Subscription subscription = getSubscription();
		if (subscription != null)
			subscription.onDataChange(this, newValue);
	}
}
