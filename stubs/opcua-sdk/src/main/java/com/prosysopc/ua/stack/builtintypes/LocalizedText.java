package com.prosysopc.ua.stack.builtintypes;

import java.util.Objects;

/**
 * Replacement of the OPC UA client SDK: an OPC UA LocalizedText.
 */
public final class LocalizedText {

	private final String text;
	private final String locale;

	public LocalizedText(String text, String locale) {
		this.text = text;
		this.locale = locale;
	}

	public static LocalizedText english(String text) {
		return new LocalizedText(text, "en");
	}

	public String getText() {
		return text;
	}

	public String getLocale() {
		return locale;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LocalizedText && Objects.equals(text, ((LocalizedText) obj).text)
				&& Objects.equals(locale, ((LocalizedText) obj).locale);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, locale);
	}

	@Override
	public String toString() {
		return text;
	}
}
