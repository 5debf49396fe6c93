package com.prosysopc.ua.client;

import com.prosysopc.ua.stack.builtintypes.DataValue;
import com.prosysopc.ua.stack.builtintypes.DiagnosticInfo;
import com.prosysopc.ua.stack.builtintypes.ExtensionObject;
import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.Variant;
import com.prosysopc.ua.stack.core.NotificationData;

/**
 * Replacement of the OPC UA client SDK: receives the notifications of a subscription. Eclipse
 * Milo reports no buffer overflow and no raw notification data, so those two are not called.
 */
public interface SubscriptionNotificationListener {

	void onBufferOverflow(Subscription subscription, UnsignedInteger sequenceNumber, ExtensionObject[] notificationData);

	void onDataChange(Subscription subscription, MonitoredDataItem item, DataValue newValue);

	void onError(Subscription subscription, Object notification, Exception exception);

	void onEvent(Subscription subscription, MonitoredEventItem item, Variant[] eventFields);

	/**
	 * @return the sequence number to go on from.
	 */
	long onMissingData(Subscription subscription, UnsignedInteger lastSequenceNumber, long sequenceNumber,
			long newSequenceNumber, StatusCode serviceResult);

	void onNotificationData(Subscription subscription, NotificationData notification);

	void onStatusChange(Subscription subscription, StatusCode oldStatus, StatusCode newStatus, DiagnosticInfo diagnosticInfo);
}
