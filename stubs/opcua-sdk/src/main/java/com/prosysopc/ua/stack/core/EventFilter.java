package com.prosysopc.ua.stack.core;

/**
 * Replacement of the OPC UA client SDK: the filter of an event monitored item: the event fields to select and the
 * events to pass.
 */
public class EventFilter {

	private SimpleAttributeOperand[] selectClauses;
	private ContentFilter whereClause;

	public SimpleAttributeOperand[] getSelectClauses() {
		return selectClauses;
	}

	public void setSelectClauses(SimpleAttributeOperand[] selectClauses) {
		this.selectClauses = selectClauses;
	}

	public ContentFilter getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(ContentFilter whereClause) {
		this.whereClause = whereClause;
	}
}
