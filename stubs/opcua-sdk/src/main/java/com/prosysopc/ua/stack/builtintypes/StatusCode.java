package com.prosysopc.ua.stack.builtintypes;

import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.StatusCodes;

/**
 * Replacement of the OPC UA client SDK: an OPC UA StatusCode. The names and descriptions of the
 * codes are those of Eclipse Milo's table.
 */
public final class StatusCode {

	public static final StatusCode GOOD = new StatusCode(UnsignedInteger.valueOf(0));

	private final UnsignedInteger value;

	public StatusCode(UnsignedInteger value) {
		this.value = value;
	}

	public UnsignedInteger getValue() {
		return value;
	}

	public boolean isGood() {
		return (value.getValue() & 0xC0000000L) == 0;
	}

	public boolean isBad() {
		return (value.getValue() & 0x80000000L) != 0;
	}

	public boolean isNotBad() {
		return !isBad();
	}

	/**
	 * @return the info type, bits 10 and 11.
	 */
	public int getInfotype() {
		return (int) ((value.getValue() >> 10) & 0x3);
	}

	/**
	 * @return the sub code, bits 16 to 27.
	 */
	public int getSubcode() {
		return (int) ((value.getValue() >> 16) & 0xFFF);
	}

	/**
	 * True if the code, the severity and sub code in the upper 16 bits, is the given one's.
	 */
	public boolean isStatusCode(UnsignedInteger statusCode) {
		return (value.getValue() & 0xFFFF0000L) == (statusCode.getValue() & 0xFFFF0000L);
	}

	private String getName() {
		return lookup().map(s -> s[0]).orElse(isGood() ? "Good" : isBad() ? "Bad" : "Uncertain");
	}

	public String getDescription() {
		return lookup().map(s -> s[1]).orElse("");
	}

	private Optional<String[]> lookup() {
		return StatusCodes.lookup(value.getValue());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StatusCode && value.equals(((StatusCode) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return String.format("%s (0x%08X) \"%s\"", getName(), value.getValue(), getDescription());
	}
}
