package com.prosysopc.ua.stack.core;

import java.util.List;

/**
 * Replacement of the OPC UA client SDK: a content filter, a list of elements that each apply an operator to its
 * operands. Element 0 is the filter's result.
 */
public class ContentFilter {

	/**
	 * One element of the filter.
	 */
	public static final class Element {

		private final FilterOperator operator;
		private final FilterOperand[] operands;

		public Element(FilterOperator operator, FilterOperand[] operands) {
			this.operator = operator;
			this.operands = operands;
		}

		public FilterOperator getOperator() {
			return operator;
		}

		public FilterOperand[] getOperands() {
			return operands;
		}
	}

	private final List<Element> elements;

	public ContentFilter(List<Element> elements) {
		this.elements = elements;
	}

	public List<Element> getElements() {
		return elements;
	}
}
