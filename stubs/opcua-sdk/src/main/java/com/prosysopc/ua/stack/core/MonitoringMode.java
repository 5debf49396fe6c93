package com.prosysopc.ua.stack.core;

/**
 * Replacement of the OPC UA client SDK: the monitoring mode of a monitored item.
 */
public enum MonitoringMode {
	Reporting
}
