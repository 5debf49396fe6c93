package standin.device;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.core.ValueRanks;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.EventItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.methods.AbstractMethodInvocationHandler;
import org.eclipse.milo.opcua.sdk.server.model.nodes.objects.AlarmConditionTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaMethodNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.structured.Argument;

/**
 * Stand-in for the telescope device: its address space, namespace urn:cta:telescope:device.
 * <ul>
 * <li>Variables s=Boolean, s=SByte, s=Byte, s=Int16, s=UInt16, s=Int32, s=UInt32, s=Int64, s=UInt64,
 * s=Float, s=Double, s=String, s=ByteString, s=Int32Array, s=Int64Array, s=FloatArray and
 * s=DoubleArray, each of that data type, readable and writable, with an initial value.</li>
 * <li>Object s=Telescope with method Scale(Value: Double, Factor: Int32) returning Result = Value *
 * Factor; a negative factor fails with Bad_OutOfRange.</li>
 * <li>Object s=Alarms, an event notifier, with method SetAlarm(Active: Boolean), which raises (true)
 * or clears (false) an AlarmConditionType event of the object.</li>
 * </ul>
 */
final class DeviceNamespace extends ManagedNamespaceWithLifecycle {

	private final SubscriptionModel subscriptionModel;

	DeviceNamespace(OpcUaServer server) {
		super(server, TelescopeDevice.NAMESPACE_URI);
		this.subscriptionModel = new SubscriptionModel(server, this);
		getLifecycleManager().addLifecycle(subscriptionModel);
		getLifecycleManager().addStartupTask(this::addNodes);
	}

	private void addNodes() {
		UaFolderNode folder = new UaFolderNode(getNodeContext(), newNodeId("Device"), newQualifiedName("Device"),
				LocalizedText.english("Device"));
		getNodeManager().addNode(folder);
		folder.addReference(new Reference(folder.getNodeId(), Identifiers.Organizes,
				Identifiers.ObjectsFolder.expanded(), false));

		addVariable(folder, "Boolean", Identifiers.Boolean, Boolean.TRUE);
		addVariable(folder, "SByte", Identifiers.SByte, (byte) -5);
		addVariable(folder, "Byte", Identifiers.Byte, UByte.valueOf(200));
		addVariable(folder, "Int16", Identifiers.Int16, (short) -1234);
		addVariable(folder, "UInt16", Identifiers.UInt16, UShort.valueOf(60000));
		addVariable(folder, "Int32", Identifiers.Int32, -123456);
		addVariable(folder, "UInt32", Identifiers.UInt32, UInteger.valueOf(4000000000L));
		addVariable(folder, "Int64", Identifiers.Int64, -1234567890123L);
		addVariable(folder, "UInt64", Identifiers.UInt64, ULong.valueOf("10000000000000000000"));
		addVariable(folder, "Float", Identifiers.Float, 1.5f);
		addVariable(folder, "Double", Identifiers.Double, 2.25);
		addVariable(folder, "String", Identifiers.String, "telescope");
		addVariable(folder, "ByteString", Identifiers.ByteString, ByteString.of(new byte[] { 2, 1 }));
		addVariable(folder, "Int32Array", Identifiers.Int32, new Integer[] { 1, 2, 3 });
		addVariable(folder, "Int64Array", Identifiers.Int64, new Long[] { 10L, 20L });
		addVariable(folder, "FloatArray", Identifiers.Float, new Float[] { 0.5f, 1.5f });
		addVariable(folder, "DoubleArray", Identifiers.Double, new Double[] { 0.25, 0.75 });

		UaObjectNode telescope = addObject(folder, "Telescope");
		addMethod(telescope, "Scale", new Argument[] { argument("Value", Identifiers.Double),
				argument("Factor", Identifiers.Int32) }, new Argument[] { argument("Result", Identifiers.Double) },
				inputs -> {
					int factor = (Integer) inputs[1].getValue();
					if (factor < 0)
						throw new UaException(StatusCodes.Bad_OutOfRange, "negative factor: " + factor);
					return new Variant[] { new Variant((Double) inputs[0].getValue() * factor) };
				});

		UaObjectNode alarms = addObject(folder, "Alarms");
		alarms.setEventNotifier(UByte.valueOf(1));
		addMethod(alarms, "SetAlarm", new Argument[] { argument("Active", Identifiers.Boolean) }, new Argument[0],
				inputs -> {
					try {
						postAlarm((Boolean) inputs[0].getValue());
					} catch (IOException e) {
						throw new UaException(StatusCodes.Bad_InternalError, e.getMessage());
					}
					return new Variant[0];
				});
	}

	/**
	 * Posts an AlarmConditionType event of the object Alarms: active with severity 800, or
	 * inactive with severity 100.
	 */
	void postAlarm(boolean active) throws IOException {
		try {
			AlarmConditionTypeNode event = (AlarmConditionTypeNode) getServer().getEventFactory()
					.createEvent(newNodeId(UUID.randomUUID()), Identifiers.AlarmConditionType);
			event.setBrowseName(newQualifiedName("TelescopeAlarm"));
			event.setDisplayName(LocalizedText.english("TelescopeAlarm"));
			event.setEventId(ByteString.of(UUID.randomUUID().toString().getBytes()));
			event.setEventType(Identifiers.AlarmConditionType);
			event.setSourceNode(newNodeId("Alarms"));
			event.setSourceName("Telescope");
			event.setTime(DateTime.now());
			event.setReceiveTime(DateTime.NULL_VALUE);
			event.setMessage(LocalizedText.english(active ? "Telescope alarm raised" : "Telescope alarm cleared"));
			event.setSeverity(UShort.valueOf(active ? 800 : 100));
			event.getActiveStateNode().setValue(new DataValue(new Variant(LocalizedText.english(active ? "Active" : "Inactive"))));
			event.getActiveStateNode().setId(active);
			getServer().getEventBus().post(event);
			event.delete();
		} catch (UaException e) {
			throw new IOException("post alarm failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the status of a variable's value and keeps the value; a write sets it Good again.
	 */
	void setStatus(String name, long statusCode) {
		UaVariableNode node = (UaVariableNode) getNodeManager().get(newNodeId(name));
		node.setValue(new DataValue(node.getValue().getValue(), new StatusCode(statusCode)));
	}

	private void addVariable(UaFolderNode folder, String name, NodeId dataType, Object value) {
		UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
				.setNodeId(newNodeId(name))
				.setBrowseName(newQualifiedName(name))
				.setDisplayName(LocalizedText.english(name))
				.setDataType(dataType)
				.setValueRank(value.getClass().isArray() ? ValueRanks.OneDimension : ValueRanks.Scalar)
				.setArrayDimensions(value.getClass().isArray() ? new UInteger[] { UInteger.valueOf(0) } : null)
				.setAccessLevel(AccessLevel.READ_WRITE)
				.setUserAccessLevel(AccessLevel.READ_WRITE)
				.setTypeDefinition(Identifiers.BaseDataVariableType)
				.build();
		node.setValue(new DataValue(new Variant(value)));
		getNodeManager().addNode(node);
		folder.addOrganizes(node);
	}

	private UaObjectNode addObject(UaFolderNode folder, String name) {
		UaObjectNode node = UaObjectNode.builder(getNodeContext())
				.setNodeId(newNodeId(name))
				.setBrowseName(newQualifiedName(name))
				.setDisplayName(LocalizedText.english(name))
				.setTypeDefinition(Identifiers.BaseObjectType)
				.build();
		getNodeManager().addNode(node);
		folder.addOrganizes(node);
		return node;
	}

	/**
	 * The method's work, from its input values to its output values.
	 */
	private interface Work {
		Variant[] apply(Variant[] inputs) throws UaException;
	}

	private void addMethod(UaObjectNode object, String name, Argument[] inputs, Argument[] outputs, Work work) {
		UaMethodNode method = UaMethodNode.builder(getNodeContext())
				.setNodeId(newNodeId(object.getBrowseName().getName() + "." + name))
				.setBrowseName(newQualifiedName(name))
				.setDisplayName(LocalizedText.english(name))
				.build();
		method.setInputArguments(inputs);
		method.setOutputArguments(outputs);
		method.setInvocationHandler(new AbstractMethodInvocationHandler(method) {
			@Override
			public Argument[] getInputArguments() {
				return inputs;
			}

			@Override
			public Argument[] getOutputArguments() {
				return outputs;
			}

			@Override
			protected Variant[] invoke(InvocationContext context, Variant[] values) throws UaException {
				return work.apply(values);
			}
		});
		getNodeManager().addNode(method);
		object.addReference(new Reference(object.getNodeId(), Identifiers.HasComponent, method.getNodeId().expanded(), true));
	}

	private static Argument argument(String name, NodeId dataType) {
		return new Argument(name, dataType, ValueRanks.Scalar, null, LocalizedText.english(name));
	}

	@Override
	public void onDataItemsCreated(List<DataItem> dataItems) {
		subscriptionModel.onDataItemsCreated(dataItems);
	}

	@Override
	public void onDataItemsModified(List<DataItem> dataItems) {
		subscriptionModel.onDataItemsModified(dataItems);
	}

	@Override
	public void onDataItemsDeleted(List<DataItem> dataItems) {
		subscriptionModel.onDataItemsDeleted(dataItems);
	}

	@Override
	public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
		subscriptionModel.onMonitoringModeChanged(monitoredItems);
	}

	/**
	 * Event items on the object Alarms receive the events posted on the server's event bus.
	 */
	@Override
	public void onEventItemsCreated(List<EventItem> eventItems) {
		eventItems.forEach(item -> getServer().getEventBus().register(item));
	}

	@Override
	public void onEventItemsDeleted(List<EventItem> eventItems) {
		eventItems.forEach(item -> getServer().getEventBus().unregister(item));
	}
}
