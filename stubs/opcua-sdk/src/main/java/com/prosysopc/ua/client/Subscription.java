/*
 * Keeps the subscription's settings, listeners and items locally until UaClient.addSubscription
 * calls create, which builds the Milo subscription and then creates every item already held. Until
 * create runs, the milo field is null, so the setters and addItem change only local state. Milo's
 * keep-alive, status and loss callbacks are forwarded to the alive and notification listeners.
 * Data changes and events arrive through each item's own Milo callback, which reaches onDataChange
 * or onEvent.
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.MonitoredItemBase;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.stack.builtintypes.DataValue;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.Variant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemModifyRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;

/**
 * Replacement of the OPC UA client SDK: a subscription and its monitored items, handed on to a
 * Milo subscription once it is added to a client. Items added before that are created with it.
 * Milo reports lost notifications without their sequence numbers, so onMissingData gets 0 for them,
 * with Bad_MessageNotAvailable.
 */
public class Subscription {

	private double publishingInterval = 1000;
	private long maxKeepAliveCount = 10;
	private long lifetimeCount = 30;
	private boolean publishingEnabled = true;

	private final List<MonitoredItem> items = new CopyOnWriteArrayList<MonitoredItem>();
	private final List<SubscriptionAliveListener> aliveListeners = new CopyOnWriteArrayList<SubscriptionAliveListener>();
	private final List<SubscriptionNotificationListener> notificationListeners =
			new CopyOnWriteArrayList<SubscriptionNotificationListener>();

	private volatile UaClient client;
	private volatile UaSubscription milo;
	private volatile Calendar lastAlive;
	private volatile StatusCode status = StatusCode.GOOD;

	public void setPublishingInterval(double publishingInterval) throws ServiceException {
		this.publishingInterval = publishingInterval;
		modify();
	}

	public void setMaxKeepAliveCount(long maxKeepAliveCount) throws ServiceException {
		this.maxKeepAliveCount = maxKeepAliveCount;
		modify();
	}

	public void setLifetimeCount(long lifetimeCount) throws ServiceException {
		this.lifetimeCount = lifetimeCount;
		modify();
	}

	public void setPublishingEnabled(boolean publishingEnabled) throws ServiceException {
		this.publishingEnabled = publishingEnabled;
		UaSubscription subscription = milo;
		if (subscription != null)
			check(UaClient.get(subscription.setPublishingMode(publishingEnabled)));
	}

	/**
	 * @return the server's id, null until the subscription is created on the server.
	 */
	public UnsignedInteger getSubscriptionId() {
		UaSubscription subscription = milo;
		return subscription == null ? null : UnsignedInteger.valueOf(subscription.getSubscriptionId().longValue());
	}

	public UaClient getClient() {
		return client;
	}

	/**
	 * @return the time of the last publish response or keep-alive, null before the first.
	 */
	public Calendar getLastAlive() {
		return lastAlive;
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * @return the item of the node and attribute, or null.
	 */
	public MonitoredItem getItem(NodeId nodeId, UnsignedInteger attributeId) {
		for (MonitoredItem item : items)
			if (item.getNodeId().equals(nodeId) && item.getAttributeId().equals(attributeId))
				return item;
		return null;
	}

	public boolean hasItem(NodeId nodeId, UnsignedInteger attributeId) {
		return getItem(nodeId, attributeId) != null;
	}

	/**
	 * @return a copy of the items, which may be removed while it is iterated.
	 */
	public MonitoredItem[] getItems() {
		return items.toArray(new MonitoredItem[0]);
	}

	/**
	 * Adds the item, and creates it on the server if the subscription exists there.
	 */
	public void addItem(MonitoredItem item) throws ServiceException {
		items.add(item);
		item.setSubscription(this);
		if (milo != null)
			createItems(Collections.singletonList(item));
	}

	public void removeItem(MonitoredItemBase item) throws ServiceException {
		if (items.remove(item))
			deleteItems(Collections.singletonList((MonitoredItem) item));
	}

	public void removeItems() throws ServiceException {
		List<MonitoredItem> removed = new ArrayList<MonitoredItem>(items);
		items.clear();
		deleteItems(removed);
	}

	public void addAliveListener(SubscriptionAliveListener listener) {
		aliveListeners.add(listener);
	}

	public void removeAliveListener(SubscriptionAliveListener listener) {
		aliveListeners.remove(listener);
	}

	public void addNotificationListener(SubscriptionNotificationListener listener) {
		notificationListeners.add(listener);
	}

	public void removeNotificationListener(SubscriptionNotificationListener listener) {
		notificationListeners.remove(listener);
	}

	@Override
	public String toString() {
		return "Subscription [id=" + getSubscriptionId() + ", items=" + items.size() + "]";
	}

	void create(UaClient client) throws ServiceException {
		// This stub always sends priority and the maximum notifications per publish as zero, and
		// has no setters for either.
		UaSubscription subscription = UaClient.get(client.milo().getSubscriptionManager().createSubscription(
				publishingInterval, UInteger.valueOf(lifetimeCount), UInteger.valueOf(maxKeepAliveCount), UInteger.MIN,
				publishingEnabled, UByte.MIN));
		subscription.addNotificationListener(new UaSubscription.NotificationListener() {
			@Override
			public void onKeepAliveNotification(UaSubscription s, DateTime publishTime) {
				onAlive();
			}

			@Override
			public void onDataChangeNotification(UaSubscription s, List<UaMonitoredItem> items,
					List<org.eclipse.milo.opcua.stack.core.types.builtin.DataValue> values, DateTime publishTime) {
				onAlive();
			}

			@Override
			public void onEventNotification(UaSubscription s, List<UaMonitoredItem> items,
					List<org.eclipse.milo.opcua.stack.core.types.builtin.Variant[]> fields, DateTime publishTime) {
				onAlive();
			}

			@Override
			public void onStatusChangedNotification(UaSubscription s,
					org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode newStatus) {
				StatusCode oldStatus = status;
				status = MiloTypes.fromMilo(newStatus);
				for (SubscriptionNotificationListener l : notificationListeners)
					l.onStatusChange(Subscription.this, oldStatus, status, null);
				if (newStatus.getValue() == StatusCodes.Bad_Timeout)
					for (SubscriptionAliveListener l : aliveListeners)
						l.onLifetimeTimeout(Subscription.this);
			}

			@Override
			public void onNotificationDataLost(UaSubscription s) {
				for (SubscriptionNotificationListener l : notificationListeners)
					l.onMissingData(Subscription.this, UnsignedInteger.valueOf(0), 0, 0,
							UaClient.status(StatusCodes.Bad_MessageNotAvailable));
			}

			@Override
			public void onSubscriptionTransferFailed(UaSubscription s,
					org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode statusCode) {
				for (SubscriptionAliveListener l : aliveListeners)
					l.onLifetimeTimeout(Subscription.this);
			}

			@Override
			public void onSubscriptionWatchdogTimerElapsed(UaSubscription s) {
				for (SubscriptionAliveListener l : aliveListeners)
					l.onTimeout(Subscription.this);
			}
		});
		this.client = client;
		this.milo = subscription;
		for (SubscriptionAliveListener l : aliveListeners)
			l.onAfterCreate(this);
		if (!items.isEmpty())
			createItems(new ArrayList<MonitoredItem>(items));
	}

	void delete() throws ServiceException {
		UaSubscription subscription = milo;
		milo = null;
		if (subscription != null)
			UaClient.get(client.milo().getSubscriptionManager().deleteSubscription(subscription.getSubscriptionId()));
	}

	void modify(MonitoredItem item) throws ServiceException {
		UaMonitoredItem monitored = item.getMilo();
		List<org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode> results = UaClient.get(milo.modifyMonitoredItems(
				TimestampsToReturn.Both, Collections.singletonList(new MonitoredItemModifyRequest(
						monitored.getMonitoredItemId(), parameters(monitored.getClientHandle(), item)))));
		check(results.get(0));
	}

	void onPublishFailure(UaException exception) {
		for (SubscriptionNotificationListener l : notificationListeners)
			l.onError(this, null, exception);
	}

	void onDataChange(MonitoredDataItem item, DataValue value) {
		for (SubscriptionNotificationListener l : notificationListeners)
			l.onDataChange(this, item, value);
	}

	void onEvent(MonitoredEventItem item, Variant[] eventFields) {
		for (SubscriptionNotificationListener l : notificationListeners)
			l.onEvent(this, item, eventFields);
	}

	private void onAlive() {
		lastAlive = Calendar.getInstance();
		for (SubscriptionAliveListener l : aliveListeners)
			l.onAlive(this);
	}

	private void modify() throws ServiceException {
		UaSubscription subscription = milo;
		if (subscription != null)
			UaClient.get(client.milo().getSubscriptionManager().modifySubscription(subscription.getSubscriptionId(),
					publishingInterval, UInteger.valueOf(lifetimeCount), UInteger.valueOf(maxKeepAliveCount),
					UInteger.MIN, UByte.MIN));
	}

	/**
	 * Creates the items on the server; an item that the server refuses is dropped.
	 *
	 * @throws ServiceException with the status of the first refused item.
	 */
	private void createItems(List<MonitoredItem> batch) throws ServiceException {
		UaSubscription subscription = milo;
		List<MonitoredItemCreateRequest> requests = new ArrayList<MonitoredItemCreateRequest>();
		for (MonitoredItem item : batch)
			requests.add(new MonitoredItemCreateRequest(
					new ReadValueId(client.toMilo(item.getNodeId()), UInteger.valueOf(item.getAttributeId().getValue()),
							null, QualifiedName.NULL_VALUE),
					MonitoringMode.Reporting, parameters(subscription.nextClientHandle(), item)));
		List<UaMonitoredItem> created = UaClient.get(subscription.createMonitoredItems(TimestampsToReturn.Both, requests,
				(monitored, index) -> {
					batch.get(index).setMilo(monitored);
					batch.get(index).attach(monitored);
				}));
		ServiceException error = null;
		for (int i = 0; i < created.size(); i++) {
			if (created.get(i).getStatusCode().isBad()) {
				items.remove(batch.get(i));
				if (error == null)
					error = new ServiceException(MiloTypes.fromMilo(created.get(i).getStatusCode()),
							"[" + batch.get(i).getNodeId() + "] create monitored item failed");
			}
		}
		if (error != null)
			throw error;
	}

	private void deleteItems(List<MonitoredItem> removed) throws ServiceException {
		List<UaMonitoredItem> monitored = new ArrayList<UaMonitoredItem>();
		for (MonitoredItem item : removed) {
			if (item.getMilo() != null)
				monitored.add(item.getMilo());
			item.setMilo(null);
		}
		UaSubscription subscription = milo;
		if (subscription != null && !monitored.isEmpty())
			UaClient.get(subscription.deleteMonitoredItems(monitored));
	}

	private MonitoringParameters parameters(UInteger clientHandle, MonitoredItem item) throws ServiceException {
		return new MonitoringParameters(clientHandle, item.getRequestedSamplingInterval(), item.getFilter(client),
				UInteger.valueOf(item.getRequestedQueueSize()), true);
	}

	private static void check(org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode status) throws ServiceException {
		if (status.isBad())
			throw new ServiceException(MiloTypes.fromMilo(status), String.valueOf(MiloTypes.fromMilo(status)));
	}
}
