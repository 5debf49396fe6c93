package com.prosysopc.ua.stack.builtintypes;

import java.util.Base64;
import java.util.Objects;
import java.util.UUID;

/**
 * Replacement of the OPC UA client SDK: an OPC UA node id. The namespace is given by its index
 * (ns=) or by its URI (nsu=), which the client resolves. The identifier is an UnsignedInteger (i=),
 * a String (s=), a UUID (g=) or a ByteString (b=, in Base64).
 */
public final class NodeId {

	private final int namespaceIndex;
	private final String namespaceUri;
	private final Object value;
	private final String text;

	public NodeId(int namespaceIndex, Object value) {
		this(namespaceIndex, null, value, null);
	}

	NodeId(int namespaceIndex, String namespaceUri, Object value, String text) {
		this.namespaceIndex = namespaceIndex;
		this.namespaceUri = namespaceUri;
		this.value = Objects.requireNonNull(value, "value == null");
		this.text = text;
	}

	/**
	 * Parses the text forms i=, s=, g= and b=, each optionally after ns=&lt;index&gt;; or
	 * nsu=&lt;uri&gt;;. The parsed text is what {@link #toString()} gives back.
	 *
	 * @throws IllegalArgumentException for any other text.
	 */
	public static NodeId parseNodeId(String text) throws IllegalArgumentException {
		if (text == null)
			throw new IllegalArgumentException("nodeId text == null");
		int index = 0;
		String uri = null;
		String id = text;
		try {
			if (id.startsWith("ns=") || id.startsWith("nsu=")) {
				int end = id.indexOf(';');
				if (end < 0)
					throw new IllegalArgumentException("invalid nodeId: " + text);
				if (id.startsWith("nsu="))
					uri = id.substring(4, end);
				else
					index = Integer.parseInt(id.substring(3, end));
				id = id.substring(end + 1);
			}
			if (id.length() < 2 || id.charAt(1) != '=')
				throw new IllegalArgumentException("invalid nodeId: " + text);
			String body = id.substring(2);
			Object value;
			switch (id.charAt(0)) {
			case 'i':
				value = UnsignedInteger.valueOf(Long.parseLong(body));
				break;
			case 's':
				value = body;
				break;
			case 'g':
				value = UUID.fromString(body);
				break;
			case 'b':
				value = ByteString.valueOf(Base64.getDecoder().decode(body));
				break;
			default:
				throw new IllegalArgumentException("invalid nodeId: " + text);
			}
			if (index < 0 || index > 65535)
				throw new IllegalArgumentException("invalid namespace index: " + text);
			return new NodeId(index, uri, value, text);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid nodeId: " + text, e);
		}
	}

	public int getNamespaceIndex() {
		return namespaceIndex;
	}

	/**
	 * @return the namespace URI of the nsu= form, otherwise null.
	 */
	public String getNamespaceUri() {
		return namespaceUri;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NodeId))
			return false;
		NodeId other = (NodeId) obj;
		return namespaceIndex == other.namespaceIndex && Objects.equals(namespaceUri, other.namespaceUri)
				&& value.equals(other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespaceIndex, namespaceUri, value);
	}

	@Override
	public String toString() {
		if (text != null)
			return text;
		String type = value instanceof UnsignedInteger ? "i=" : value instanceof String ? "s="
				: value instanceof UUID ? "g=" : "b=";
		String id = value instanceof ByteString
				? Base64.getEncoder().encodeToString(((ByteString) value).getValue()) : value.toString();
		return (namespaceIndex == 0 ? "" : "ns=" + namespaceIndex + ";") + type + id;
	}
}
