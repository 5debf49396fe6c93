package com.prosysopc.ua.client;

import com.prosysopc.ua.stack.builtintypes.DataValue;

/**
 * Replacement of the OPC UA client SDK: receives the value changes of a monitored data item.
 */
public interface MonitoredDataItemListener {

	/**
	 * @param prevValue the item's value before, null for the first one.
	 */
	void onDataChange(MonitoredDataItem sender, DataValue prevValue, DataValue value);
}
