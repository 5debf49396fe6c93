package com.prosysopc.ua.stack.builtintypes;

/**
 * Replacement of the OPC UA client SDK: an OPC UA DataValue, a value with its status and
 * timestamps.
 */
public final class DataValue {

	private final Variant value;
	private final StatusCode statusCode;
	private final DateTime sourceTimestamp;
	private final UnsignedShort sourcePicoseconds;
	private final DateTime serverTimestamp;
	private final UnsignedShort serverPicoseconds;

	public DataValue(Variant value, StatusCode statusCode, DateTime sourceTimestamp,
			UnsignedShort sourcePicoseconds, DateTime serverTimestamp, UnsignedShort serverPicoseconds) {
		this.value = value;
		this.statusCode = statusCode;
		this.sourceTimestamp = sourceTimestamp;
		this.sourcePicoseconds = sourcePicoseconds;
		this.serverTimestamp = serverTimestamp;
		this.serverPicoseconds = serverPicoseconds;
	}

	public Variant getValue() {
		return value;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public boolean isNull() {
		return value == null || value.getValue() == null;
	}

	public DateTime getSourceTimestamp() {
		return sourceTimestamp;
	}

	public UnsignedShort getSourcePicoseconds() {
		return sourcePicoseconds;
	}

	public DateTime getServerTimestamp() {
		return serverTimestamp;
	}

	public UnsignedShort getServerPicoseconds() {
		return serverPicoseconds;
	}

	@Override
	public String toString() {
		return "DataValue(value=" + value + ", status=" + statusCode + ", sourceTimestamp=" + sourceTimestamp
				+ ", serverTimestamp=" + serverTimestamp + ")";
	}
}
