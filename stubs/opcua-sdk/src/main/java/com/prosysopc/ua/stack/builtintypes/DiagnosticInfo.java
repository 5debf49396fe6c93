package com.prosysopc.ua.stack.builtintypes;

/**
 * Replacement of the OPC UA client SDK: the OPC UA DiagnosticInfo type, named by the notification listener's
 * callbacks; no value of it is handed on here.
 */
public final class DiagnosticInfo {

	private DiagnosticInfo() {
	}
}
