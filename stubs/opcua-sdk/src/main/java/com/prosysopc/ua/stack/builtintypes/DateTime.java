package com.prosysopc.ua.stack.builtintypes;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Replacement of the OPC UA client SDK: an OPC UA DateTime, in 100 ns ticks since 1601-01-01 UTC.
 */
public final class DateTime {

	/** Milliseconds from 1601-01-01 to 1970-01-01. */
	private static final long EPOCH_OFFSET_MS = 11644473600000L;

	public static final DateTime MIN_VALUE = new DateTime(0);

	private final long ticks;

	public DateTime(long ticks) {
		this.ticks = ticks;
	}

	public long getTicks() {
		return ticks;
	}

	/**
	 * @return the Java time, in milliseconds since 1970-01-01 UTC.
	 */
	public long getMilliSeconds() {
		return ticks / 10000 - EPOCH_OFFSET_MS;
	}

	public Calendar getCalendar(TimeZone timeZone) {
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTimeInMillis(getMilliSeconds());
		return calendar;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DateTime && ((DateTime) obj).ticks == ticks;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(ticks);
	}

	@Override
	public String toString() {
		return java.time.Instant.ofEpochMilli(getMilliSeconds()).toString();
	}
}
