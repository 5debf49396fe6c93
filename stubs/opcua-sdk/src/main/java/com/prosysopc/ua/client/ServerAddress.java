package com.prosysopc.ua.client;

/**
 * Replacement of the OPC UA client SDK: the address of the server a client connects to.
 */
public class ServerAddress {

	private final String address;

	ServerAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the server URI, as given to the client.
	 */
	public String getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return address;
	}
}
