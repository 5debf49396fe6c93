package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;
import com.prosysopc.ua.stack.builtintypes.Variant;
import com.prosysopc.ua.stack.core.Attributes;
import com.prosysopc.ua.stack.core.ContentFilter;
import com.prosysopc.ua.stack.core.ElementOperand;
import com.prosysopc.ua.stack.core.EventFilter;
import com.prosysopc.ua.stack.core.FilterOperand;
import com.prosysopc.ua.stack.core.LiteralOperand;
import com.prosysopc.ua.stack.core.SimpleAttributeOperand;

import java.util.List;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.stack.core.UaSerializationException;
import org.eclipse.milo.opcua.stack.core.serialization.SerializationContext;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.ContentFilterElement;

/**
 * Replacement of the OPC UA client SDK: monitors the events of an event notifier node, passed
 * through an event filter that the server applies.
 */
public class MonitoredEventItem extends MonitoredItem {

	private final EventFilter filter;
	private volatile MonitoredEventItemListener listener;

	public MonitoredEventItem(NodeId nodeId, EventFilter filter) {
		super(nodeId, Attributes.EventNotifier);
		this.filter = filter;
	}

	public void setEventListener(MonitoredEventItemListener listener) {
		this.listener = listener;
	}

	@Override
	ExtensionObject getFilter(UaClient client) throws ServiceException {
		OpcUaClient milo = client.milo();
		SerializationContext context = milo.getStaticSerializationContext();
		SimpleAttributeOperand[] select = filter.getSelectClauses() == null ? new SimpleAttributeOperand[0]
				: filter.getSelectClauses();
		org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand[] selectClauses =
				new org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand[select.length];
		for (int i = 0; i < select.length; i++)
			selectClauses[i] = toMilo(client, select[i]);
		ContentFilterElement[] elements = new ContentFilterElement[0];
		try {
			if (filter.getWhereClause() != null) {
				List<ContentFilter.Element> where = filter.getWhereClause().getElements();
				elements = new ContentFilterElement[where.size()];
				for (int i = 0; i < elements.length; i++) {
					FilterOperand[] operands = where.get(i).getOperands();
					ExtensionObject[] encoded = new ExtensionObject[operands.length];
					for (int j = 0; j < operands.length; j++)
						encoded[j] = ExtensionObject.encode(context, toMilo(client, operands[j]));
					elements[i] = new ContentFilterElement(
							org.eclipse.milo.opcua.stack.core.types.enumerated.FilterOperator.valueOf(where.get(i).getOperator().name()),
							encoded);
				}
			}
			return ExtensionObject.encode(context, new org.eclipse.milo.opcua.stack.core.types.structured.EventFilter(
					selectClauses, new org.eclipse.milo.opcua.stack.core.types.structured.ContentFilter(elements)));
		} catch (UaSerializationException e) {
			throw new ServiceException(MiloTypes.fromMilo(e.getStatusCode()), e.getMessage(), e);
		}
	}

	private static org.eclipse.milo.opcua.stack.core.types.structured.FilterOperand toMilo(UaClient client,
			FilterOperand operand) throws ServiceException {
		if (operand instanceof ElementOperand)
			return new org.eclipse.milo.opcua.stack.core.types.structured.ElementOperand(
					UInteger.valueOf(((ElementOperand) operand).getIndex().getValue()));
		if (operand instanceof LiteralOperand)
			return new org.eclipse.milo.opcua.stack.core.types.structured.LiteralOperand(
					client.toMilo(((LiteralOperand) operand).getValue()));
		return toMilo(client, (SimpleAttributeOperand) operand);
	}

	private static org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand toMilo(UaClient client,
			SimpleAttributeOperand operand) throws ServiceException {
		QualifiedName[] path = operand.getBrowsePath() == null ? new QualifiedName[0] : operand.getBrowsePath();
		org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName[] browsePath =
				new org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName[path.length];
		for (int i = 0; i < path.length; i++)
			browsePath[i] = MiloTypes.toMilo(path[i]);
		return new org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand(
				client.toMilo(operand.getTypeDefinitionId()), browsePath,
				UInteger.valueOf(operand.getAttributeId().getValue()), operand.getIndexRange());
	}

	@Override
	void attach(UaMonitoredItem item) {
		item.setEventConsumer(fields -> onEvent(fields));
	}

	/**
	 * An event that arrives after the item was removed is dropped.
	 */
	private void onEvent(org.eclipse.milo.opcua.stack.core.types.builtin.Variant[] fields) {
		if (getMilo() == null)
			return;
		Variant[] eventFields = new Variant[fields.length];
		for (int i = 0; i < fields.length; i++)
			eventFields[i] = MiloTypes.fromMilo(fields[i]);
		MonitoredEventItemListener l = listener;
		if (l != null)
			l.onEvent(this, eventFields);
		Subscription subscription = getSubscription();
		if (subscription != null)
			subscription.onEvent(this, eventFields);
	}
}
