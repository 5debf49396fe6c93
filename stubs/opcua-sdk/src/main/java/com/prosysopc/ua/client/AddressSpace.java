package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.nodes.MethodArgumentException;
import com.prosysopc.ua.nodes.UaDataType;
import com.prosysopc.ua.nodes.UaMethod;
import com.prosysopc.ua.nodes.UaNode;
import com.prosysopc.ua.nodes.UaType;
import com.prosysopc.ua.nodes.UaVariable;
import com.prosysopc.ua.stack.builtintypes.ExpandedNodeId;
import com.prosysopc.ua.stack.builtintypes.LocalizedText;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;
import com.prosysopc.ua.stack.core.Argument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.milo.opcua.sdk.client.AddressSpace.BrowseOptions;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.nodes.UaMethodNode;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;

/**
 * Replacement of the OPC UA client SDK: the server's address space, read through Eclipse Milo's
 * client. Nodes are read anew on each call.
 */
public class AddressSpace {

	private final UaClient client;
	private final NamespaceTable namespaceTable;
	private final DataTypeConverter dataTypeConverter = new DataTypeConverter(this);

	AddressSpace(UaClient client) {
		this.client = client;
		this.namespaceTable = new NamespaceTable(client);
	}

	public NamespaceTable getNamespaceTable() {
		return namespaceTable;
	}

	public DataTypeConverter getDataTypeConverter() {
		return dataTypeConverter;
	}

	/**
	 * @return the node, as a UaVariable, UaMethod, UaDataType or other UaType by its node class.
	 * @throws ServiceException if the server cannot read it, e.g. with Bad_NodeIdUnknown.
	 */
	public UaNode getNode(NodeId nodeId) throws ServiceException {
		OpcUaClient milo = client.milo();
		org.eclipse.milo.opcua.stack.core.types.builtin.NodeId id = client.toMilo(nodeId);
		List<ReadValueId> ids = new ArrayList<ReadValueId>();
		for (AttributeId attribute : new AttributeId[] { AttributeId.NodeClass, AttributeId.BrowseName,
				AttributeId.DisplayName, AttributeId.DataType })
			ids.add(new ReadValueId(id, attribute.uid(), null,
					org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName.NULL_VALUE));
		List<DataValue> values = Arrays.asList(UaClient.get(milo.read(0, TimestampsToReturn.Neither, ids)).getResults());
		if (values.get(0).getStatusCode().isBad())
			throw new ServiceException(MiloTypes.fromMilo(values.get(0).getStatusCode()), "[" + nodeId + "] read node failed");
		NodeClass nodeClass = NodeClass.from((Integer) values.get(0).getValue().getValue());
		QualifiedName browseName = (QualifiedName) MiloTypes.fromMiloValue(values.get(1).getValue().getValue());
		LocalizedText displayName = (LocalizedText) MiloTypes.fromMiloValue(values.get(2).getValue().getValue());
		// Object nodes fall to the default branch and come back as a plain node, whereas the SDK's
		// own address space gives an object node as a UaObject.
		switch (nodeClass) {
		case Variable:
			return new Variable(nodeId, browseName, displayName,
					(NodeId) MiloTypes.fromMiloValue(values.get(3).getValue().getValue()));
		case Method:
			return new Method(nodeId, browseName, displayName);
		case DataType:
			return new DataType(nodeId, browseName, displayName);
		case ObjectType:
		case VariableType:
		case ReferenceType:
			return new Type(nodeId, browseName, displayName);
		default:
			return new Node(nodeId, browseName, displayName);
		}
	}

	public UaNode getNode(ExpandedNodeId nodeId) throws ServiceException {
		if (nodeId.getNamespaceUri() == null)
			return getNode(nodeId.getNodeId());
		UShort index = client.milo().getNamespaceTable().getIndex(nodeId.getNamespaceUri());
		if (index == null)
			throw new ServiceException(UaClient.status(StatusCodes.Bad_NodeIdUnknown), "unknown namespace: " + nodeId.getNamespaceUri());
		return getNode(new NodeId(index.intValue(), nodeId.getNodeId().getValue()));
	}

	/**
	 * @throws ServiceException also for a node that is not a type.
	 */
	public UaType getType(NodeId nodeId) throws ServiceException {
		UaNode node = getNode(nodeId);
		if (node instanceof UaType)
			return (UaType) node;
		throw new ServiceException(UaClient.status(StatusCodes.Bad_NodeClassInvalid), "[" + nodeId + "] is no type");
	}

	/**
	 * @throws ServiceException also for a node that is not a data type.
	 */
	public UaDataType getDataType(NodeId nodeId) throws ServiceException {
		UaType type = getType(nodeId);
		if (type instanceof UaDataType)
			return (UaDataType) type;
		throw new ServiceException(UaClient.status(StatusCodes.Bad_NodeClassInvalid), "[" + nodeId + "] is no data type");
	}

	/**
	 * @return the methods that are components of the node.
	 */
	public List<UaMethod> getMethods(NodeId nodeId) throws ServiceException {
		OpcUaClient milo = client.milo();
		List<UaMethod> methods = new ArrayList<UaMethod>();
		try {
			for (ReferenceDescription reference : milo.getAddressSpace().browse(client.toMilo(nodeId),
					BrowseOptions.builder().setReferenceType(Identifiers.HasComponent)
							.setNodeClassMask(EnumSet.of(NodeClass.Method)).build())) {
				methods.add(new Method(
						MiloTypes.fromMilo(reference.getNodeId().toNodeId(milo.getNamespaceTable()).orElseThrow()),
						(QualifiedName) MiloTypes.fromMiloValue(reference.getBrowseName()),
						(LocalizedText) MiloTypes.fromMiloValue(reference.getDisplayName())));
			}
		} catch (UaException e) {
			throw new ServiceException(MiloTypes.fromMilo(e.getStatusCode()), e.getMessage(), e);
		}
		return methods;
	}

	/**
	 * @return the built-in type that holds the values of the data type, found through its
	 *         supertypes (an enumeration is an Int32), or null if there is none.
	 */
	BuiltinDataType getBuiltinType(NodeId dataTypeId) throws ServiceException {
		org.eclipse.milo.opcua.stack.core.types.builtin.NodeId id = client.toMilo(dataTypeId);
		while (id != null) {
			if (BuiltinDataType.isBuiltin(id))
				return BuiltinDataType.fromNodeId(id);
			if (id.equals(Identifiers.Enumeration))
				return BuiltinDataType.Int32;
			id = getSupertype(id);
		}
		return null;
	}

	private boolean inheritsFrom(NodeId dataTypeId, NodeId supertypeId) throws ServiceException {
		org.eclipse.milo.opcua.stack.core.types.builtin.NodeId id = client.toMilo(dataTypeId);
		org.eclipse.milo.opcua.stack.core.types.builtin.NodeId supertype = client.toMilo(supertypeId);
		while (id != null && !id.equals(supertype))
			id = getSupertype(id);
		return id != null;
	}

	private org.eclipse.milo.opcua.stack.core.types.builtin.NodeId getSupertype(
			org.eclipse.milo.opcua.stack.core.types.builtin.NodeId id) throws ServiceException {
		OpcUaClient milo = client.milo();
		try {
			List<ReferenceDescription> references = milo.getAddressSpace().browse(id,
					BrowseOptions.builder().setBrowseDirection(BrowseDirection.Inverse)
							.setReferenceType(Identifiers.HasSubtype).build());
			return references.isEmpty() ? null
					: references.get(0).getNodeId().toNodeId(milo.getNamespaceTable()).orElse(null);
		} catch (UaException e) {
			throw new ServiceException(MiloTypes.fromMilo(e.getStatusCode()), e.getMessage(), e);
		}
	}

	private static class Node implements UaNode {

		private final NodeId nodeId;
		private final QualifiedName browseName;
		private final LocalizedText displayName;

		Node(NodeId nodeId, QualifiedName browseName, LocalizedText displayName) {
			this.nodeId = nodeId;
			this.browseName = browseName;
			this.displayName = displayName;
		}

		@Override
		public NodeId getNodeId() {
			return nodeId;
		}

		@Override
		public QualifiedName getBrowseName() {
			return browseName;
		}

		@Override
		public LocalizedText getDisplayName() {
			return displayName;
		}

		@Override
		public String toString() {
			return browseName + " {" + nodeId + "}";
		}
	}

	private static class Type extends Node implements UaType {

		Type(NodeId nodeId, QualifiedName browseName, LocalizedText displayName) {
			super(nodeId, browseName, displayName);
		}
	}

	private final class DataType extends Type implements UaDataType {

		DataType(NodeId nodeId, QualifiedName browseName, LocalizedText displayName) {
			super(nodeId, browseName, displayName);
		}

		/**
		 * @throws IllegalStateException if the server cannot be browsed.
		 */
		@Override
		public boolean inheritsFrom(NodeId dataTypeId) {
			try {
				return AddressSpace.this.inheritsFrom(getNodeId(), dataTypeId);
			} catch (ServiceException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	private static final class Variable extends Node implements UaVariable {

		private final NodeId dataTypeId;
		private UaDataType dataType;

		Variable(NodeId nodeId, QualifiedName browseName, LocalizedText displayName, NodeId dataTypeId) {
			super(nodeId, browseName, displayName);
			this.dataTypeId = dataTypeId;
		}

		@Override
		public NodeId getDataTypeId() {
			return dataTypeId;
		}

		@Override
		public UaDataType getDataType() {
			return dataType;
		}

		@Override
		public void setDataType(UaDataType dataType) {
			this.dataType = dataType;
		}
	}

	private final class Method extends Node implements UaMethod {

		Method(NodeId nodeId, QualifiedName browseName, LocalizedText displayName) {
			super(nodeId, browseName, displayName);
		}

		/**
		 * Reads the method's InputArguments property; a method without it has none.
		 */
		@Override
		public Argument[] getInputArguments() throws MethodArgumentException {
			try {
				OpcUaClient milo = client.milo();
				UaMethodNode node = (UaMethodNode) milo.getAddressSpace().getNode(client.toMilo(getNodeId()));
				org.eclipse.milo.opcua.stack.core.types.structured.Argument[] arguments = node.readInputArgumentsAsync().get();
				// Only each argument's data type is carried over, so the OPC UA Argument
				// structure's name, value rank, array dimensions and description are lost here.
				Argument[] result = new Argument[arguments.length];
				for (int i = 0; i < arguments.length; i++)
					result[i] = new Argument(MiloTypes.fromMilo(arguments[i].getDataType()));
				return result;
			} catch (ExecutionException e) {
				if (e.getCause() instanceof UaException
						&& ((UaException) e.getCause()).getStatusCode().getValue() == StatusCodes.Bad_NotFound)
					return new Argument[0];
				throw new MethodArgumentException("[" + getNodeId() + "] read input arguments failed", e.getCause());
			} catch (Exception e) {
				throw new MethodArgumentException("[" + getNodeId() + "] read input arguments failed", e);
			}
		}
	}
}
