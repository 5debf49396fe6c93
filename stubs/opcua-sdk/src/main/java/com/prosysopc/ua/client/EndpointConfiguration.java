package com.prosysopc.ua.client;

/**
 * Replacement of the OPC UA client SDK: limits of the connection to the server, taken by the next
 * connect. A null limit is the default one. The message and buffer (chunk) sizes and the operation
 * (request) timeout are handed on to Eclipse Milo; the string, byte string and array lengths are
 * checked on each value that is read, which then fails with Bad_EncodingLimitsExceeded.
 */
public class EndpointConfiguration {

	private Integer maxByteStringLength;
	private Integer maxArrayLength;
	private Integer maxBufferSize;
	private Integer maxMessageSize;
	private Integer maxStringLength;
	private Integer operationTimeout;

	public Integer getMaxByteStringLength() {
		return maxByteStringLength;
	}

	public void setMaxByteStringLength(Integer maxByteStringLength) {
		this.maxByteStringLength = maxByteStringLength;
	}

	public Integer getMaxArrayLength() {
		return maxArrayLength;
	}

	public void setMaxArrayLength(Integer maxArrayLength) {
		this.maxArrayLength = maxArrayLength;
	}

	public Integer getMaxBufferSize() {
		return maxBufferSize;
	}

	public void setMaxBufferSize(Integer maxBufferSize) {
		this.maxBufferSize = maxBufferSize;
	}

	public Integer getMaxMessageSize() {
		return maxMessageSize;
	}

	public void setMaxMessageSize(Integer maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}

	public Integer getMaxStringLength() {
		return maxStringLength;
	}

	public void setMaxStringLength(Integer maxStringLength) {
		this.maxStringLength = maxStringLength;
	}

	public Integer getOperationTimeout() {
		return operationTimeout;
	}

	public void setOperationTimeout(Integer operationTimeout) {
		this.operationTimeout = operationTimeout;
	}
}
