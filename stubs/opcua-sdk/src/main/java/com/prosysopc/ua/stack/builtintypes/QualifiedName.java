/*
 * Immutable namespace index and name pair; equals and hashCode compare both, and toString omits
 * index 0.
 */
package com.prosysopc.ua.stack.builtintypes;

import java.util.Objects;

/**
 * Replacement of the OPC UA client SDK: an OPC UA QualifiedName, a name in a namespace.
 */
public final class QualifiedName {

	private final int namespaceIndex;
	private final String name;

	public QualifiedName(String name) {
		this(0, name);
	}

	public QualifiedName(int namespaceIndex, String name) {
		this.namespaceIndex = namespaceIndex;
		this.name = name;
	}

	public int getNamespaceIndex() {
		return namespaceIndex;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof QualifiedName && namespaceIndex == ((QualifiedName) obj).namespaceIndex
				&& Objects.equals(name, ((QualifiedName) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespaceIndex, name);
	}

	@Override
	public String toString() {
		return namespaceIndex == 0 ? name : namespaceIndex + ":" + name;
	}
}
