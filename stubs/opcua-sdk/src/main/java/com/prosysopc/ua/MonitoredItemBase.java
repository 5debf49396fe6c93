package com.prosysopc.ua;

import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

/**
 * Replacement of the OPC UA client SDK: a monitored item, with the id the server gives it.
 */
public abstract class MonitoredItemBase {

	private volatile UnsignedInteger monitoredItemId;

	/**
	 * @return the server's id of the item, null until the item is created on the server.
	 */
	public UnsignedInteger getMonitoredItemId() {
		return monitoredItemId;
	}

	protected void setMonitoredItemId(UnsignedInteger monitoredItemId) {
		this.monitoredItemId = monitoredItemId;
	}
}
