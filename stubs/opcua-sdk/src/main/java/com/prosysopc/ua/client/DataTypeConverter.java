package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.nodes.UaDataType;
import com.prosysopc.ua.stack.builtintypes.ByteString;
import com.prosysopc.ua.stack.builtintypes.DateTime;
import com.prosysopc.ua.stack.builtintypes.LocalizedText;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;
import com.prosysopc.ua.stack.builtintypes.UnsignedByte;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.UnsignedLong;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;
import com.prosysopc.ua.stack.builtintypes.Variant;

import java.math.BigInteger;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;

/**
 * Replacement of the OPC UA client SDK: turns text into a value of a data type, for the built-in
 * scalar types and their subtypes.
 */
public class DataTypeConverter {

	/** Ticks of 100 ns from 1601-01-01 to 1970-01-01. */
	private static final long EPOCH_OFFSET_TICKS = 116444736000000000L;

	private final AddressSpace addressSpace;

	DataTypeConverter(AddressSpace addressSpace) {
		this.addressSpace = addressSpace;
	}

	/**
	 * Numbers are decimal, a Boolean is true or false, a ByteString is Base64, a DateTime is ISO
	 * 8601 (e.g. 2026-01-01T00:00:00Z), a Guid is a UUID and a NodeId is in its text form. Null
	 * text gives an empty Variant.
	 *
	 * @throws IllegalArgumentException for text that is no value of the type, or a type without
	 *         a built-in scalar one.
	 */
	public Variant parseVariant(String text, UaDataType dataType) throws IllegalArgumentException {
		if (text == null)
			return new Variant(null);
		BuiltinDataType type;
		try {
			type = addressSpace.getBuiltinType(dataType.getNodeId());
		} catch (ServiceException e) {
			throw new IllegalArgumentException("[" + dataType.getNodeId() + "] data type lookup failed: " + e.getMessage(), e);
		}
		if (type == null)
			throw new IllegalArgumentException("[" + dataType.getNodeId() + "] no built-in data type");
		String value = text.trim();
		switch (type) {
		case Boolean:
			if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
				throw new IllegalArgumentException("not a Boolean: " + text);
			return new Variant(Boolean.valueOf(value));
		case SByte:
			return new Variant(Byte.valueOf(value));
		case Byte:
			return new Variant(UnsignedByte.valueOf(Integer.parseInt(value)));
		case Int16:
			return new Variant(Short.valueOf(value));
		case UInt16:
			return new Variant(UnsignedShort.valueOf(Integer.parseInt(value)));
		case Int32:
			return new Variant(Integer.valueOf(value));
		case UInt32:
			return new Variant(UnsignedInteger.valueOf(Long.parseLong(value)));
		case Int64:
			return new Variant(Long.valueOf(value));
		case UInt64:
			return new Variant(UnsignedLong.valueOf(new BigInteger(value)));
		case Float:
			return new Variant(Float.valueOf(value));
		case Double:
			return new Variant(Double.valueOf(value));
		case String:
			return new Variant(text);
		case LocalizedText:
			return new Variant(LocalizedText.english(text));
		case QualifiedName:
			return new Variant(new QualifiedName(text));
		case NodeId:
			return new Variant(NodeId.parseNodeId(value));
		case ByteString:
			return new Variant(ByteString.valueOf(Base64.getDecoder().decode(value)));
		case Guid:
			return new Variant(UUID.fromString(value));
		case DateTime:
			try {
				Instant instant = Instant.parse(value);
				return new Variant(new DateTime(EPOCH_OFFSET_TICKS + instant.getEpochSecond() * 10000000L + instant.getNano() / 100));
			} catch (java.time.format.DateTimeParseException e) {
				throw new IllegalArgumentException("not a DateTime: " + text, e);
			}
		default:
			throw new IllegalArgumentException("[" + dataType.getNodeId() + "] cannot parse into " + type);
		}
	}
}
