/*
 * Adds one OPC UA subscription to the base data access. A subclass creates one monitored item per
 * node. subscribe adds each item to a subscription that getSubscription creates lazily from the
 * interval and count fields, and then enables publishing. The intended order is: configure and set
 * the listener, then subscribe, then unsubscribe or close. The setters refuse changes while items
 * are subscribed. Two inner handlers are registered on the subscription only while a
 * UaSubscriptionListener is set. They log library callbacks and forward them to that listener.
 * Unsubscribe clears the subscription field, so the next subscribe builds a fresh subscription.
 */
package cta.acs.opcua.da;

import alma.acs.logging.AcsLogLevel;

import com.prosysopc.ua.MonitoredItemBase;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.client.MonitoredDataItem;
import com.prosysopc.ua.client.MonitoredEventItem;
import com.prosysopc.ua.client.MonitoredItem;
import com.prosysopc.ua.client.Subscription;
import com.prosysopc.ua.client.SubscriptionAliveListener;
import com.prosysopc.ua.client.SubscriptionNotificationListener;
import com.prosysopc.ua.client.UaClient;
import com.prosysopc.ua.stack.builtintypes.DataValue;
import com.prosysopc.ua.stack.builtintypes.DiagnosticInfo;
import com.prosysopc.ua.stack.builtintypes.ExtensionObject;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.Variant;
import com.prosysopc.ua.stack.core.Attributes;
import com.prosysopc.ua.stack.core.NotificationData;

import java.io.IOException;
import java.util.Calendar;

public abstract class AbstractMonitoringSupport extends AbstractDataAccess {

	/**
	 * Created by getSubscription and reset to null in unsubscribe, so null means this object holds
	 * no subscription.
	 */
	private Subscription subscription;

	// default values
	private double publishingInterval = 1000;
	/**
	 * Only stored and returned here. Unlike the other setters, setSamplingInterval has no range
	 * check, so negative values such as this default are accepted.
	 */
	private double samplingInterval = -1.0;
	/**
	 * Only stored and returned in this class. It must be zero or more.
	 */
	private long queueSize = 1;
	/**
	 * Copied into the Subscription only when getSubscription creates it, together with
	 * publishingInterval and lifetimeCount.
	 */
	private long maxKeepAliveCount = 20;
	private long lifetimeCount = 60;

	/**
	 * The user listener. It is read at each callback, so replacing it takes effect without
	 * re-registering the handlers.
	 */
	private UaSubscriptionListener notificationListener;
	/**
	 * Adapter registered on the subscription only while notificationListener is non-null. A null
	 * field means it is not registered.
	 */
	private SubscriptionAliveHandler subscriptionAliveListener;
	private SubscriptionNotificationHandler subscriptionNotificationListener;
	
	/**
	 * Only stored and returned in this class.
	 */
	private boolean isCacheEnabled = true;

	public AbstractMonitoringSupport(String serverURI, 
			String... nodeIdRefs) throws IllegalArgumentException {
		super(serverURI, nodeIdRefs);
	}
	
	public AbstractMonitoringSupport(UaClient uaClient, String... nodeIdRefs) {
		super(uaClient, nodeIdRefs);
	}
	
	/**
	 * May return null. subscribe skips null items without error.
	 */
	protected abstract MonitoredItem createMonitoringItem(NodeId nodeId) throws IOException;
	
	/*
	 * Publishing configuration of the subscription ---
	 */
	
	/**
	 * Enables/disables publishing.
	 * @param enabled
	 * @throws IOException
	 */
	public void setPublishingEnabled(boolean enabled) throws IOException {
		// Disabling with no subscribed items only logs a warning. Any other call goes through
		// getSubscription, which may create and register a subscription first.
		if (!enabled && !isSubscribed())
			m_logger.log(AcsLogLevel.WARNING, getNodeIdRefsAsStr() 
					+ " Disable publishing for subscription failed: data monitoring item(s) are not initialized.");
		else
			try {
				getSubscription().setPublishingEnabled(enabled);
			} catch (Exception e) {
				throw new IOException((enabled ? "Enable" : "Disable") + " publishing ["
						+ subscription.getSubscriptionId() + "] failed: " + e.getMessage(), e);
			}
	}

	/*
	 * Item configuration of the subscription ---
	 */
	/**
	 * Subscribes all configured nodes (items).
	 * @throws IOException
	 */
	public void subscribe() throws IOException {
		// One item per parsed node, in the order of nodeIdRefs.
		for (NodeId nodeId : getNodeIds()) {
			MonitoredItem item = createMonitoringItem(nodeId);
			m_logger.log(AcsLogLevel.TRACE, "[" + nodeId + "] Adding monitoring item: " +item + " ..." );
			if (item != null) {
				Subscription subscription  = getSubscription();
				m_logger.log(AcsLogLevel.TRACE, "[" + nodeId + "] Subscription (size= " + subscription.getItemCount() + "): " + subscription);
				try {
					// An item is added only when no Value-attribute item exists for the node, so a
					// repeated subscribe adds no duplicates. An empty subscription skips the
					// lookup.
					if (subscription.getItemCount() == 0
							|| subscription.getItem(nodeId, Attributes.Value) == null) {
						m_logger.log(AcsLogLevel.TRACE, "[" + nodeId + "] adding item: " + item);
						subscription.addItem(item);
						m_logger.log(AcsLogLevel.TRACE, "[" + nodeId + "] Monitoring item added to subscription <" + subscription.getSubscriptionId() 
								+ "> with id: " + item.getMonitoredItemId());
					}
				} catch (Exception e) {
					// Items added before the failing one stay in the subscription.
					throw new IOException("Add monitoring item [ " + item + "] failed: " + e.getMessage(), e);
				}
			}
		}
		
		// Attaches the handlers if a listener is set and they are not attached yet. It does
		// nothing when no subscription exists.
		adjustNotificationListener(notificationListener);
		
		// enable publishing of the items
		setPublishingEnabled(true);
	}

	/**
	 * Unsubscribe all items, i.e.:
	 * <ul>
	 * 	<li>disable publishing</li>
	 * 	<li>remove all monitoring items of the subscription</li>
	 * 	<li>remove subscription</li>
	 * </ul>
	 * @throws IOException
	 */
	public void unsubscribe() throws IOException {
		// With no subscription this returns at once, so unsubscribe can be repeated and close
		// works without a prior subscribe.
		if (subscription == null)
			return;
		
		try {
			// Publishing is stopped first. If that fails, the exception is thrown before anything
			// is removed and the subscription field is kept.
			subscription.setPublishingEnabled(false);
		} catch (Exception e) {
			throw new IOException("Disable publishing [" + subscription.getSubscriptionId() 
					+ "] failed: " + e.getMessage(), e);
		}
		
		// Unregisters both handlers but keeps the notificationListener field, so a later subscribe
		// attaches them again.
		adjustNotificationListener(null);
		
		try {
			// A failure of the bulk removal is only logged. The loop below then removes any
			// remaining items one by one.
			subscription.removeItems();			
		} catch (Exception e) {
			m_logger.log(AcsLogLevel.WARNING, getNodeIdRefsAsStr() + " Remove monitoring items failed: " 
					+ e.getMessage());
		}
		
		for (MonitoredItemBase item : subscription.getItems()) {
			try {
				subscription.removeItem(item);
				m_logger.log(AcsLogLevel.TRACE, getNodeIdRefsAsStr() 
						+ " Monitoring item <" + item.getMonitoredItemId() 
						+ "> removed from subscription <" + subscription.getSubscriptionId() + ">.");
			} catch (Exception e) {
				m_logger.log(AcsLogLevel.WARNING, getNodeIdRefsAsStr() 
						+ " Remove monitoring item <" + item.getMonitoredItemId() 
						+ "> error: " +e.getMessage());
			}
		}
		
		try {
			m_logger.log(AcsLogLevel.DEBUG, getNodeIdRefsAsStr() 
					+ " Removing subscription <" + subscription.getSubscriptionId() + "> ...");
			// getUaClient may reconnect first. The finally block clears the field even when
			// removal fails, so the next getSubscription creates a new subscription.
			getUaClient().removeSubscription(subscription);
		} catch (ServiceException e) {
			throw new IOException(getNodeIdRefsAsStr() 
					+ " Remove subscription [" + subscription.getSubscriptionId() + "] failed: " + e.getMessage(), e);
		} finally {
			subscription = null;
		}
	}

	/**
	 * Returns <b>false</b> if the data monitoring items are not subscribed
	 * @return <b>true</b> if subscribed
	 */
	public boolean isSubscribed() {
		// A subscription that has no items counts as not subscribed. This is the state the setters
		// test.
		return ((subscription != null) && (subscription.getItemCount() != 0));
	}

	/*
	 * Configuration support properties ---
	 */
	
	public double getPublishingInterval() {
		return publishingInterval;
	}

	/**
	 * Zero or negative values throw IllegalArgumentException before the subscription state is
	 * checked, e.g. 0 fails and 500 is accepted while unsubscribed.
	 */
	public void setPublishingInterval(double requestedPublishingInterval) throws IOException {
		if (requestedPublishingInterval <= 0.0)
			throw new IllegalArgumentException("parameter must be positiv.");
		if (isSubscribed())
			throw new IOException("Set publishing interval [ " + requestedPublishingInterval
					+ "] failed: data monitoring item(s) already initialized.");
		this.publishingInterval = requestedPublishingInterval;
	}

	public double getSamplingInterval() {
		return samplingInterval;
	}

	public void setSamplingInterval(double requestedSamplingInterval) throws IOException {
		if (isSubscribed())
			throw new IOException("Set sampling interval [ " + requestedSamplingInterval
					+ "] failed: data monitoring item(s) already initialized.");
		this.samplingInterval = requestedSamplingInterval;
	}

	public long getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(long requestedQueueSize) throws IOException {
		// Negative values are rejected and zero is accepted. setLifetimeCount applies the same
		// rule.
		if (requestedQueueSize < 0L)
			throw new IllegalArgumentException("parameter must in the range of unsigned integer.");
		if (isSubscribed())
			throw new IOException("Set queue size [ " + requestedQueueSize
					+ "] failed: data monitoring item(s) already initialized");
		this.queueSize = requestedQueueSize;
	}

	public long getMaxKeepAliveCount() {
		return maxKeepAliveCount;
	}

	public void setMaxKeepAliveCount(long requestedMaxKeepAliveCount) throws IOException {
		// Must be at least 1, unlike queueSize and lifetimeCount, which accept 0.
		if (requestedMaxKeepAliveCount <= 0L)
			throw new IllegalArgumentException("parameter must be positiv.");
		if (isSubscribed())
			throw new IOException("Set max keep alive count [ " + requestedMaxKeepAliveCount
					+ "] failed: data monitoring item(s) already initialized");

		this.maxKeepAliveCount = requestedMaxKeepAliveCount;
	}

	public long getLifetimeCount() {
		return lifetimeCount;
	}

	public void setLifetimeCount(long requestedLifetimeCount) throws IOException {
		if (requestedLifetimeCount < 0L)
			throw new IllegalArgumentException("parameter must in the range of unsigned integer.");
		if (isSubscribed())
			throw new IOException("Set lifetime count [ " + requestedLifetimeCount
					+ "] failed: data monitoring item(s) already initialized");
		this.lifetimeCount = requestedLifetimeCount;
	}

	/*
	 * Update the notification listener of the subscription
	 */
	protected void adjustNotificationListener(UaSubscriptionListener notificationListener) {
		// No-op without a subscription. getSubscription calls this again once it has created one.
		if (subscription == null)
			return;

		// Each handler is added only when its field is null and removed only when its field is
		// set, so repeated calls never register it twice. Swapping one non-null listener for
		// another keeps the existing handlers.
		if (notificationListener == null && subscriptionAliveListener != null) {
			subscription.removeAliveListener(subscriptionAliveListener);
			subscriptionAliveListener = null;
		} else if (notificationListener != null && subscriptionAliveListener == null) {
			subscription.addAliveListener(subscriptionAliveListener = new SubscriptionAliveHandler());
		}

		if (notificationListener == null && subscriptionNotificationListener != null) {
			subscription.removeNotificationListener(subscriptionNotificationListener);
			subscriptionNotificationListener = null;
		} else if (notificationListener != null && subscriptionNotificationListener == null) {
			subscription.addNotificationListener(subscriptionNotificationListener = new SubscriptionNotificationHandler());
		}
	}

	/**
	 * @return notification listener or <b>null</b> if notification listener of subscription is not set
	 */
	public UaSubscriptionListener getNotificationListener() {
		return notificationListener;
	}

	/**
	 * Sets the given notification listener to this subscription. If listener is set to <b>null</b>,
	 * the notification will be removed from this subscription.
	 * @see SubscriptionAliveListener
	 * @see SubscriptionNotificationListener
	 * @param notificationListener
	 */
	public void setNotificationListener(UaSubscriptionListener notificationListener) {
		// The field is set before adjusting because the handlers read it at callback time.
		this.notificationListener = notificationListener;
		adjustNotificationListener(notificationListener);
	}

	/*
	 * Subscription configuration
	 */
	Subscription getSubscription() throws IOException {
		// Lazily created, so nothing is sent to the server until subscribe or setPublishingEnabled
		// needs it.
		if (this.subscription == null) {
			m_logger.log(AcsLogLevel.DEBUG, getNodeIdRefsAsStr() + " Creating subscription ...");
			this.subscription = new Subscription();
			try {
				// Uses the field values at this moment. Later setter calls do not change an
				// existing subscription.
				this.subscription.setPublishingInterval(publishingInterval);
				this.subscription.setMaxKeepAliveCount(maxKeepAliveCount);
				this.subscription.setLifetimeCount(lifetimeCount);

				// The handlers are registered before the subscription is added to the client.
				adjustNotificationListener(notificationListener);

			} catch (ServiceException e) {
				throw new IOException("Configure subscription failed: " + e.getMessage(), e);
			}

			// getUaClient may reconnect here. The subscription is added only if the client does
			// not already report its id.
			if (!getUaClient().hasSubscription(this.subscription.getSubscriptionId())) {
				try {
					getUaClient().addSubscription(this.subscription);
					m_logger.log(AcsLogLevel.DEBUG, getNodeIdRefsAsStr() + " Subscription <"
							+ this.subscription.getSubscriptionId() + "> added.");
				} catch (Exception e) {
					throw new IOException("Add subscription [ " + this.subscription + "] failed: "
							+ e.getMessage(), e);
				}
			}
		}
		return this.subscription;
	}

	/**
	 * Returns <b>true</b> if caching of attributes is enabled
	 * @return
	 */
	public boolean isCacheEnabled() {
		return isCacheEnabled;
	}

	/**
	 * Enables/disables attributes caching
	 * @param isCacheEnabled
	 */
	public void setCacheEnabled(boolean isCacheEnabled) {
		this.isCacheEnabled = isCacheEnabled;
	}

	/**
	 * Subscription removal comes before the pool disconnect, which runs even if unsubscribe() fails.
	 */
	@Override
	public void close() throws IOException {
		try {
			unsubscribe();
		} finally {
			super.close();
		}
	}

	/**
	 * Each callback logs the current time, the subscription id and the last alive time (%tc
	 * formats the full date and time). It then forwards to the listener if one is set when the
	 * callback runs.
	 */
	private final class SubscriptionAliveHandler implements
			SubscriptionAliveListener {
		@Override
		public void onAfterCreate(Subscription s) {
			m_logger.log(AcsLogLevel.TRACE, String.format("%tc Subscription created: ID=%d lastAlive=%tc",
					Calendar.getInstance(), s.getSubscriptionId().getValue(), s.getLastAlive()));
			if (notificationListener != null)
				notificationListener.onAfterCreate();
		}
		@Override
		public void onAlive(Subscription s) {
			m_logger.log(AcsLogLevel.TRACE, String.format("%tc Subscription alive: ID=%d lastAlive=%tc",
					Calendar.getInstance(), s.getSubscriptionId().getValue(), s.getLastAlive()));
			if (notificationListener != null)
				notificationListener.onAlive();
		}

		@Override
		public void onLifetimeTimeout(Subscription s) {
			m_logger.log(AcsLogLevel.TRACE, String.format("%tc Subscription lifetime ended: ID=%d lastAlive=%tc",
					Calendar.getInstance(), s.getSubscriptionId().getValue(), s.getLastAlive()));
			if (notificationListener != null)
				notificationListener.onLifetimeTimeout();
		}

		@Override
		public void onTimeout(Subscription s) {
			m_logger.log(AcsLogLevel.TRACE, String.format("%tc Subscription timeout: ID=%d lastAlive=%tc",
					Calendar.getInstance(), s.getSubscriptionId().getValue(), s.getLastAlive()));
			if (notificationListener != null)
				notificationListener.onTimeout();
		}
	}

	/**
	 * Only buffer overflow, error and missing data are forwarded. Data change, event and
	 * notification data callbacks do nothing here, and a status change is only logged.
	 */
	private final class SubscriptionNotificationHandler implements SubscriptionNotificationListener {
		@Override
		public void onBufferOverflow(Subscription subscription, 
				UnsignedInteger sequenceNumber, ExtensionObject[] notificationData) {
			m_logger.log(AcsLogLevel.WARNING, getNodeIdRefsAsStr() 
					+ " Subcription buffer overflow, the oldest/discarded sequence number in the buffer = " + sequenceNumber);
			if (notificationListener != null)
				notificationListener.onBufferOverflow(sequenceNumber.longValue());
		}
		@Override
		public void onDataChange(Subscription subscription, 
				MonitoredDataItem item, DataValue newValue) {}
		@Override
		public void onError(Subscription subscription, Object notification, Exception exception) {
			m_logger.log(AcsLogLevel.WARNING, getNodeIdRefsAsStr() 
					+ " On error: "  + exception.getMessage());
			if (notificationListener != null)
				notificationListener.onError(exception);
		}
		@Override
		public void onEvent(Subscription subscription, 
				MonitoredEventItem item, Variant[] eventFields) {}
		@Override
		public long onMissingData(Subscription subscription, 
				UnsignedInteger lastSequenceNumber, long sequenceNumber,
				long newSequenceNumber, StatusCode serviceResult) {
			if (m_logger != null) {
				m_logger.log(AcsLogLevel.WARNING, 
							"Data missed: lastSequenceNumber=" + lastSequenceNumber + " newSequenceNumber=" + newSequenceNumber);
			}
			if (notificationListener != null)
				notificationListener.onMissingData(lastSequenceNumber.longValue(), sequenceNumber);
			return newSequenceNumber;
		}
		@Override
		public void onNotificationData(Subscription subscription, NotificationData notification) {}
		@Override		
		public void onStatusChange(Subscription subscription, StatusCode oldStatus,
				StatusCode newStatus, DiagnosticInfo diagnosticInfo) {
			if (m_logger != null)
				m_logger.log(AcsLogLevel.TRACE, getNodeIdRefsAsStr() 
						+ " Subscription status changed: from  <" + oldStatus + "> to <" + newStatus + ">, diagnostic: " + diagnosticInfo);
		}
	}
}
