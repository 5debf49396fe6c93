/*
 * Monitors OPC UA events on nodes and decodes each event into alarm fields. Every event item this
 * class creates shares one lazily built filter. The filter selects six named event fields plus the
 * event's NodeId, and it excludes model-change events. A per-item handler bound to the node's
 * string form checks the sender and logs the raw fields at DEBUG. It then reads message, source,
 * time, severity and active state by fixed index and passes them to onEvent, which by default logs
 * the message.
 */
package cta.acs.opcua.da;

import alma.acs.logging.AcsLogLevel;

import com.prosysopc.ua.ContentFilterBuilder;
import com.prosysopc.ua.client.AddressSpace;
import com.prosysopc.ua.client.MonitoredEventItem;
import com.prosysopc.ua.client.MonitoredEventItemListener;
import com.prosysopc.ua.client.MonitoredItem;
import com.prosysopc.ua.client.Subscription;
import com.prosysopc.ua.nodes.UaNode;
import com.prosysopc.ua.stack.builtintypes.DateTime;
import com.prosysopc.ua.stack.builtintypes.ExpandedNodeId;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;
import com.prosysopc.ua.stack.builtintypes.Variant;
import com.prosysopc.ua.stack.core.Attributes;
import com.prosysopc.ua.stack.core.ElementOperand;
import com.prosysopc.ua.stack.core.EventFilter;
import com.prosysopc.ua.stack.core.FilterOperand;
import com.prosysopc.ua.stack.core.FilterOperator;
import com.prosysopc.ua.stack.core.Identifiers;
import com.prosysopc.ua.stack.core.LiteralOperand;
import com.prosysopc.ua.stack.core.SimpleAttributeOperand;

import java.io.IOException;

public class UaAlarmSupport extends AbstractMonitoringSupport {

    /**
     * Positions in the received field array. They follow the order of EVENT_FIELDS, in which index
     * 0 (EventType) is selected but never decoded.
     */
    private static final int INDEX_MESSAGE = 1, INDEX_SOURCE = 2, INDEX_TIME = 3, INDEX_SEVERITY = 4, INDEX_ACTIVE_STATE = 5;

    /**
     * This order fixes the select-clause order and so the indices above. A name containing '/'
     * becomes a multi-step browse path.
     */
    private static final QualifiedName[] EVENT_FIELDS = new QualifiedName[] { new QualifiedName("EventType"),
            new QualifiedName("Message"),
            new QualifiedName("SourceName"),
            new QualifiedName("Time"),
            new QualifiedName("Severity"),
            new QualifiedName("ActiveState/Id"),
    };

    /**
     * Built on first use by getFilter and then reused for every event item.
     */
    private EventFilter eventFilter = null;

    public UaAlarmSupport(String serverURI, String... nodeIdRefs) throws IllegalArgumentException {
        super(serverURI, nodeIdRefs);
    }

    /**
     * Called for each accepted event. Any argument may be null when the field is absent or has no
     * value.
     */
    public void onEvent(String nodeIdRef, String message, String source, Long timestamp, Integer severity, Boolean activeState) {
        m_logger.log(AcsLogLevel.INFO, "[" + nodeIdRef + "]: " + message);
    }

    @Override
    public MonitoredItem createMonitoringItem(NodeId nodeId) throws IOException {
        Subscription s = getSubscription();
        MonitoredEventItem item = null;

        // If the subscription already monitors this node's EventNotifier attribute, null is
        // returned instead of a second item.
        if (!s.hasItem(nodeId, Attributes.EventNotifier)) {
            item = new MonitoredEventItem(nodeId, getFilter());
            item.setEventListener(new MonitoredEventItemHandler(nodeId.toString()));
        }

        return item;
    }

    private EventFilter getFilter() throws IOException {
        if (this.eventFilter == null)
            this.eventFilter = createEventFilter();
        return this.eventFilter;
    }

    private EventFilter createEventFilter() throws IOException {
        NodeId eventType = Identifiers.BaseEventType;
        UnsignedInteger attributeId = Attributes.Value;
        String indexRange = null;

        // Add all of the defined event fields to the total select clauses list
        SimpleAttributeOperand[] eventFields = new SimpleAttributeOperand[EVENT_FIELDS.length + 1];
        // One operand per named field, all relative to BaseEventType and reading the Value
        // attribute with no index range.
        for (int i = 0; i < EVENT_FIELDS.length; i++)
            eventFields[i] = new SimpleAttributeOperand(eventType, createBrowsePath(EVENT_FIELDS[i]), attributeId, indexRange);

        // Add the event nodeId clause
        eventFields[EVENT_FIELDS.length] = new SimpleAttributeOperand(eventType, null, Attributes.NodeId, null);

        EventFilter filter = new EventFilter();
        filter.setSelectClauses(eventFields);

        ContentFilterBuilder fb = new ContentFilterBuilder();
        // Element 0 negates element 1, the OfType element added next, so only events not of
        // GeneralModelChangeEventType pass.
        fb.add(FilterOperator.Not, new FilterOperand[]{new ElementOperand(UnsignedInteger.valueOf(1L))});

        // Filter out GeneralModelChangeEvents
        LiteralOperand oper = new LiteralOperand(new Variant(Identifiers.GeneralModelChangeEventType));
        fb.add(FilterOperator.OfType, new FilterOperand[]{oper});
        filter.setWhereClause(fb.getContentFilter());

        return filter;
    }

    private QualifiedName[] createBrowsePath(QualifiedName qname) {
        if (!qname.getName().contains("/"))
            return new QualifiedName[]{qname};

        int namespaceIndex = qname.getNamespaceIndex();
        // Each slice keeps the original namespace index; "ActiveState/Id" becomes the two-step
        // path ActiveState, Id.
        String[] slices = qname.getName().split("/");
        QualifiedName[] path = new QualifiedName[slices.length];
        for (int i = 0; i < slices.length; i++)
            path[i] = new QualifiedName(namespaceIndex, slices[i]);

        return path;
    }

    private final class MonitoredEventItemHandler implements MonitoredEventItemListener {
        final String nodeIdRef;

        MonitoredEventItemHandler(String nodeIdRef) {
            this.nodeIdRef = nodeIdRef;
        }

        @Override
        public void onEvent(MonitoredEventItem sender, Variant[] eventFields) {
            m_logger.log(AcsLogLevel.DEBUG, eventToString(eventFields));

            NodeId sourceId = sender.getNodeId();
            // The event is dropped with a warning when the sender's node is null or its string
            // differs from the one captured at creation.
            if (sourceId == null || !nodeIdRef.equals(sourceId.toString())) {
                m_logger.log(AcsLogLevel.WARNING, "unexpected sender nodeId: " + sourceId);
                return;
            }

            UaAlarmSupport.this.onEvent(nodeIdRef, getMessage(eventFields),
                    getSource(eventFields),
                    getTimestamp(eventFields),
                    getSeverity(eventFields),
                    getActiveState(eventFields));
        }

        private String getMessage(Variant[] eventFields) {
            if (eventFields.length <= INDEX_MESSAGE) return null;
            Variant message = eventFields[INDEX_MESSAGE];
            if (message == null) return null;
            Object messageValue = message.getValue();
            return (messageValue == null) ? null : messageValue.toString();
        }

        private String getSource(Variant[] eventFields) {
            if (eventFields.length <= INDEX_SOURCE) return null;
            Variant sourceName = eventFields[INDEX_SOURCE];
            // Expects a String value; a value of another type throws ClassCastException.
            return sourceName == null ? null : (String) sourceName.getValue();
        }

        private Long getTimestamp(Variant[] eventFields) {
            if (eventFields.length <= INDEX_TIME) return null;
            Variant time = eventFields[INDEX_TIME];
            if (time == null) return null;
            Object timeValue = time.getValue();
            // Expects a DateTime and returns its getMilliSeconds value; another type throws
            // ClassCastException.
            return (timeValue == null) ? null : ((DateTime) timeValue).getMilliSeconds();
        }

        private Integer getSeverity(Variant[] eventFields) {
            if (eventFields.length <= INDEX_SEVERITY) return null;
            Variant severity = eventFields[INDEX_SEVERITY];
            if (severity == null) return null;
            Object severityValue = severity.getValue();
            // Severity arrives as an UnsignedShort and is widened to int, so 500 stays 500.
            return (severityValue == null) ? null : ((UnsignedShort) severityValue).intValue();
        }

        private Boolean getActiveState(Variant[] eventFields) {
            if (eventFields.length <= INDEX_ACTIVE_STATE) return null;
            Variant activeState = eventFields[INDEX_ACTIVE_STATE];
            return activeState == null ? null : (Boolean) activeState.getValue();
        }

        private String eventFieldsToString(Variant[] fieldValues) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < fieldValues.length; i++) {
                Object fieldValue = fieldValues[i] == null ? null : fieldValues[i].getValue();
                // Node-valued fields are printed as "BrowseName {id}". Any lookup failure is
                // ignored and the raw value is printed instead.
                try {
                    AddressSpace addressSpace = getUaClient().getAddressSpace();
                    UaNode node = null;
                    if (fieldValue instanceof NodeId) {
                        node = addressSpace.getNode((NodeId) fieldValue);
                    } else if (fieldValue instanceof ExpandedNodeId) {
                        node = addressSpace.getNode((ExpandedNodeId) fieldValue);
                    }
                    if (node != null)
                        fieldValue = String.format("%s {%s}", node.getBrowseName(), fieldValue);
                } catch (Exception ignored) {
                }

                // Fields within EVENT_FIELDS are labelled by name. The trailing NodeId clause and
                // any extra field are labelled Node.
                if (i < EVENT_FIELDS.length) {
                    QualifiedName fieldName = EVENT_FIELDS[i];
                    sb.append(fieldName.getName()).append("=").append(fieldValue).append("; ");
                } else {
                    sb.append("Node=").append(fieldValue).append("; ");
                }
            }
            return sb.toString();
        }

        private String eventToString(Variant[] fieldValues) {
            return String.format("Node: \"%s\", Fields: %s", nodeIdRef, eventFieldsToString(fieldValues));
        }
    }
}
