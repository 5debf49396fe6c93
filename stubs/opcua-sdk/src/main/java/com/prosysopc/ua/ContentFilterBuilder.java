package com.prosysopc.ua;

import com.prosysopc.ua.stack.core.ContentFilter;
import com.prosysopc.ua.stack.core.FilterOperand;
import com.prosysopc.ua.stack.core.FilterOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of the OPC UA client SDK: builds a content filter element by element; an ElementOperand refers to an
 * element by the order in which it was added, starting at 0.
 */
public class ContentFilterBuilder {

	private final List<ContentFilter.Element> elements = new ArrayList<ContentFilter.Element>();

	public ContentFilterBuilder add(FilterOperator operator, FilterOperand[] operands) {
		elements.add(new ContentFilter.Element(operator, operands));
		return this;
	}

	public ContentFilter getContentFilter() {
		return new ContentFilter(new ArrayList<ContentFilter.Element>(elements));
	}
}
