package com.prosysopc.ua.client;

import com.prosysopc.ua.stack.builtintypes.Variant;

/**
 * Replacement of the OPC UA client SDK: receives the events of a monitored event item.
 */
public interface MonitoredEventItemListener {

	/**
	 * @param eventFields the values of the filter's select clauses, in their order.
	 */
	void onEvent(MonitoredEventItem sender, Variant[] eventFields);
}
