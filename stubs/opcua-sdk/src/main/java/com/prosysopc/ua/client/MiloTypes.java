package com.prosysopc.ua.client;

import com.prosysopc.ua.stack.builtintypes.ByteString;
import com.prosysopc.ua.stack.builtintypes.DataValue;
import com.prosysopc.ua.stack.builtintypes.DateTime;
import com.prosysopc.ua.stack.builtintypes.ExpandedNodeId;
import com.prosysopc.ua.stack.builtintypes.LocalizedText;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;
import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.builtintypes.UnsignedByte;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.UnsignedLong;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;
import com.prosysopc.ua.stack.builtintypes.Variant;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.milo.opcua.stack.core.NamespaceTable;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;

/**
 * Replacement of the OPC UA client SDK: converts the built-in types of this SDK to and from those
 * of Eclipse Milo, to which the OPC UA work is handed on. Arrays are converted element by element;
 * byte[] is a ByteString, other primitive arrays are handed on as they are.
 */
public final class MiloTypes {

	private static final Map<Class<?>, Class<?>> TO_MILO = new HashMap<Class<?>, Class<?>>();
	private static final Map<Class<?>, Class<?>> FROM_MILO = new HashMap<Class<?>, Class<?>>();

	static {
		pair(UnsignedByte.class, UByte.class);
		pair(UnsignedShort.class, UShort.class);
		pair(UnsignedInteger.class, UInteger.class);
		pair(UnsignedLong.class, ULong.class);
		pair(ByteString.class, org.eclipse.milo.opcua.stack.core.types.builtin.ByteString.class);
		pair(DateTime.class, org.eclipse.milo.opcua.stack.core.types.builtin.DateTime.class);
		pair(LocalizedText.class, org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText.class);
		pair(QualifiedName.class, org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName.class);
		pair(NodeId.class, org.eclipse.milo.opcua.stack.core.types.builtin.NodeId.class);
		FROM_MILO.put(org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId.class, ExpandedNodeId.class);
		pair(StatusCode.class, org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode.class);
		TO_MILO.put(byte[].class, org.eclipse.milo.opcua.stack.core.types.builtin.ByteString.class);
	}

	private MiloTypes() {
	}

	private static void pair(Class<?> own, Class<?> milo) {
		TO_MILO.put(own, milo);
		FROM_MILO.put(milo, own);
	}

	/**
	 * @throws IllegalArgumentException for a namespace URI that the server does not know.
	 */
	public static org.eclipse.milo.opcua.stack.core.types.builtin.NodeId toMilo(NodeId nodeId,
			NamespaceTable namespaceTable) {
		if (nodeId == null)
			return null;
		int index = nodeId.getNamespaceIndex();
		if (nodeId.getNamespaceUri() != null) {
			UShort found = namespaceTable.getIndex(nodeId.getNamespaceUri());
			if (found == null)
				throw new IllegalArgumentException("unknown namespace: " + nodeId.getNamespaceUri());
			index = found.intValue();
		}
		Object value = nodeId.getValue();
		UShort ns = UShort.valueOf(index);
		if (value instanceof UnsignedInteger)
			return new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(ns, UInteger.valueOf(((UnsignedInteger) value).getValue()));
		if (value instanceof String)
			return new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(ns, (String) value);
		if (value instanceof UUID)
			return new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(ns, (UUID) value);
		return new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(ns,
				org.eclipse.milo.opcua.stack.core.types.builtin.ByteString.of(((ByteString) value).getValue()));
	}

	public static NodeId fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.NodeId nodeId) {
		return nodeId == null ? null : new NodeId(nodeId.getNamespaceIndex().intValue(), fromMiloValue(nodeId.getIdentifier()));
	}

	public static org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName toMilo(QualifiedName name) {
		return new org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName(name.getNamespaceIndex(), name.getName());
	}

	public static StatusCode fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode statusCode) {
		return statusCode == null ? null : new StatusCode(UnsignedInteger.valueOf(statusCode.getValue()));
	}

	public static org.eclipse.milo.opcua.stack.core.types.builtin.Variant toMilo(Variant variant,
			NamespaceTable namespaceTable) {
		return new org.eclipse.milo.opcua.stack.core.types.builtin.Variant(
				toMiloValue(variant == null ? null : variant.getValue(), namespaceTable));
	}

	public static Variant fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.Variant variant) {
		return variant == null ? null : new Variant(fromMiloValue(variant.getValue()));
	}

	public static DataValue fromMilo(org.eclipse.milo.opcua.stack.core.types.builtin.DataValue value) {
		return new DataValue(fromMilo(value.getValue()), fromMilo(value.getStatusCode()),
				(DateTime) fromMiloValue(value.getSourceTime()), (UnsignedShort) fromMiloValue(value.getSourcePicoseconds()),
				(DateTime) fromMiloValue(value.getServerTime()), (UnsignedShort) fromMiloValue(value.getServerPicoseconds()));
	}

	/**
	 * A value of this SDK's types, a Variant included, as a value of Milo's types.
	 */
	public static Object toMiloValue(Object value, NamespaceTable namespaceTable) {
		if (value instanceof Variant)
			return toMiloValue(((Variant) value).getValue(), namespaceTable);
		if (value instanceof byte[])
			return org.eclipse.milo.opcua.stack.core.types.builtin.ByteString.of((byte[]) value);
		if (value instanceof Object[])
			return convertArray((Object[]) value, TO_MILO, v -> toMiloValue(v, namespaceTable));
		if (value instanceof UnsignedLong)
			return ULong.valueOf(((UnsignedLong) value).longValue());
		if (value instanceof UnsignedByte)
			return UByte.valueOf(((UnsignedByte) value).intValue());
		if (value instanceof UnsignedShort)
			return UShort.valueOf(((UnsignedShort) value).intValue());
		if (value instanceof UnsignedInteger)
			return UInteger.valueOf(((UnsignedInteger) value).longValue());
		if (value instanceof ByteString)
			return org.eclipse.milo.opcua.stack.core.types.builtin.ByteString.of(((ByteString) value).getValue());
		if (value instanceof DateTime)
			return new org.eclipse.milo.opcua.stack.core.types.builtin.DateTime(((DateTime) value).getTicks());
		if (value instanceof LocalizedText)
			return new org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText(((LocalizedText) value).getLocale(),
					((LocalizedText) value).getText());
		if (value instanceof QualifiedName)
			return toMilo((QualifiedName) value);
		if (value instanceof NodeId)
			return toMilo((NodeId) value, namespaceTable);
		if (value instanceof StatusCode)
			return new org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode(((StatusCode) value).getValue().getValue());
		return value;
	}

	/**
	 * A value of Milo's types as a value of this SDK's types; other values, e.g. structures, are
	 * handed on as Milo gives them.
	 */
	public static Object fromMiloValue(Object value) {
		if (value instanceof Object[])
			return convertArray((Object[]) value, FROM_MILO, MiloTypes::fromMiloValue);
		if (value instanceof ULong)
			return UnsignedLong.fromBits(((ULong) value).longValue());
		if (value instanceof UByte)
			return UnsignedByte.valueOf(((UByte) value).intValue());
		if (value instanceof UShort)
			return UnsignedShort.valueOf(((UShort) value).intValue());
		if (value instanceof UInteger)
			return UnsignedInteger.valueOf(((UInteger) value).longValue());
		if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.ByteString)
			return ByteString.valueOf(((org.eclipse.milo.opcua.stack.core.types.builtin.ByteString) value).bytesOrEmpty());
		if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.DateTime)
			return new DateTime(((org.eclipse.milo.opcua.stack.core.types.builtin.DateTime) value).getUtcTime());
		if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText)
			return new LocalizedText(((org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText) value).getText(),
					((org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText) value).getLocale());
		if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName)
			return new QualifiedName(((org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName) value).getNamespaceIndex().intValue(),
					((org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName) value).getName());
		if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.NodeId)
			return fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.NodeId) value);
		if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId) {
			org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId id =
					(org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId) value;
			return new ExpandedNodeId(id.getNamespaceUri(), new NodeId(id.getNamespaceIndex().intValue(),
					fromMiloValue(id.getIdentifier())));
		}
		if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode)
			return fromMilo((org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode) value);
		return value;
	}

	/**
	 * Converts each element; the new array's element type is the mapped type of the old one's, or
	 * of its first element where the old one is Object; rows of a nested array are Object[].
	 */
	private static Object[] convertArray(Object[] array, Map<Class<?>, Class<?>> types,
			java.util.function.UnaryOperator<Object> convert) {
		Class<?> type = array.getClass().getComponentType();
		if (type == Object.class)
			for (Object element : array)
				if (element != null) {
					type = element.getClass();
					break;
				}
		Class<?> mapped = types.getOrDefault(type, type);
		if (Object[].class.isAssignableFrom(mapped))
			mapped = Object[].class;
		Object[] result = (Object[]) Array.newInstance(mapped, array.length);
		for (int i = 0; i < array.length; i++)
			result[i] = convert.apply(array[i]);
		return result;
	}
}
