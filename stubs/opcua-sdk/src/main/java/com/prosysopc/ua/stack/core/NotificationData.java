package com.prosysopc.ua.stack.core;

/**
 * Replacement of the OPC UA client SDK: the data of a publish response, named by the notification listener.
 */
public final class NotificationData {

	private NotificationData() {
	}
}
