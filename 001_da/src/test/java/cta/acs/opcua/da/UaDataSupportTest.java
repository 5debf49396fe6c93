/*
 * Tests reads, writes and completions of UaDataSupport on single nodes and multi-node groups of
 * the shared device. A group's value is an Object[] in node order. A completion passed to get or
 * set reports success with type and code 0, and a failure with a nonzero value alongside the
 * AcsJException. Other tests cover a device that is down when the data access is built, conversion
 * to the node's data type, primitive arrays, caller-supplied clients and formatting of DataValues.
 */
package cta.acs.opcua.da;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.client.UaClient;
import com.prosysopc.ua.stack.builtintypes.DataValue;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.core.Attributes;

import java.net.ServerSocket;

import org.junit.Test;

import standin.device.TelescopeDevice;

public class UaDataSupportTest {

	@Test
	public void getReadsOneNodeOrSeveralInNodeOrder() throws Exception {
		try (UaDataSupport one = new UaDataSupport(Device.uri(), Device.NS + "String");
				UaDataSupport several = new UaDataSupport(Device.uri(), Device.NS + "Int32", Device.NS + "String")) {
			// Both data accesses write the String node, so the later group write wins and the
			// single-node read gives "second".
			one.set("first", null);
			several.set(new Object[] { 11, "second" }, null);
			CompletionHolder completion = new CompletionHolder();
			assertEquals("second", one.get(completion));
			// A type of 0 in the completion marks a successful read.
			assertEquals(0, completion.value.type);
			assertArrayEquals(new Object[] { 11, "second" }, (Object[]) several.get(completion));
			assertEquals(0, completion.value.code);
		}
	}

	@Test
	public void aNodeThatDoesNotExistEndsInAnErrorCompletion() throws Exception {
		// A missing node fails the read whether it stands alone or shares a group with an existing
		// node.
		for (String[] refs : new String[][] { { Device.NS + "Missing" }, { Device.NS + "Int32", Device.NS + "Missing" } }) {
			try (UaDataSupport data = new UaDataSupport(Device.uri(), refs)) {
				CompletionHolder completion = new CompletionHolder();
				try {
					data.get(completion);
					fail("the node does not exist");
				} catch (AcsJException expected) {
					assertNotEquals(0, completion.value.code);
				}
			}
		}
	}

	@Test
	public void aDeviceThatIsUnreachableAtConstructionIsReadOnceItIsUp() throws Exception {
		int port;
		// Binding port 0 and closing the socket gives a port with no server behind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Constructing a data access for an unreachable server does not throw; the failure only
		// appears at get.
		try (UaDataSupport data = new UaDataSupport("opc.tcp://127.0.0.1:" + port + "/device", Device.NS + "Double")) {
			try {
				data.get(null);
				fail("nothing listens there yet");
			} catch (AcsJException expected) {
			}
			// A fresh device started on that port lets the same data access read its initial 2.25
			// without being rebuilt.
			try (TelescopeDevice device = TelescopeDevice.start(port)) {
				assertEquals(2.25, data.get(null));
			}
		}
	}

	@Test
	public void aValueOfAnotherJavaTypeIsWrittenInTheNodesDataType() throws Exception {
		try (UaDataSupport data = new UaDataSupport(Device.uri(), Device.NS + "Int16")) {
			CompletionHolder completion = new CompletionHolder();
			// An Integer 321 is written in the node's Int16 type and read back as a Short.
			data.set(321, completion);
			assertEquals(0, completion.value.type);
			assertEquals((short) 321, data.get(null));
			try {
				// Text that is not a number cannot be written to an Int16 node, and the completion
				// type is nonzero.
				data.set("not a number", completion);
				fail("the text is no Int16");
			} catch (AcsJException expected) {
				assertNotEquals(0, completion.value.type);
			}
		}
	}

	@Test
	public void conversionToPrimitiveArrays() throws Exception {
		try (UaDataSupport data = new UaDataSupport(Device.uri(), Device.NS + "Int32Array")) {
			// By default an Integer[] is written and read back as an Integer[].
			data.set(new Integer[] { 4, 5, 6 }, null);
			assertArrayEquals(new Integer[] { 4, 5, 6 }, (Integer[]) data.get(null));
			// Once conversion is enabled, an int[] is accepted and get returns an int[].
			data.setConversionToPrimitiveArrayEnabled(true);
			data.set(new int[] { 7, 8 }, null);
			assertArrayEquals(new int[] { 7, 8 }, (int[]) data.get(null));
		}
	}

	@Test
	public void aClientHandedInByTheCallerIsUsed() throws Exception {
		UaClient client = new UaClient(Device.uri());
		client.connect();
		// When the caller supplies the client, closing the data access leaves that client
		// connected.
		try (UaDataSupport data = new UaDataSupport(client, Device.NS + "Double")) {
			data.set(6.5, null);
			assertEquals(6.5, data.get(null));
		}
		assertTrue(client.isConnected());
		client.disconnect();
	}

	@Test
	public void dataValueToStringShowsTheValueAndOnRequestTheDataType() throws Exception {
		try (UaDataSupport data = new UaDataSupport(Device.uri(), Device.NS + "UInt16")) {
			// 60001 fits in UInt16, which an Int16 could not hold.
			data.set(60001, null);
			UaClient client = UaClientPool.INSTANCE.getClient(Device.uri());
			NodeId nodeId = NodeId.parseNodeId(Device.NS + "UInt16");
			DataValue value = client.readValue(nodeId);
			// The short form lists the value and the source timestamp.
			String plain = UaDataSupport.dataValueToString(value);
			assertTrue(plain, plain.contains("Value: 60001") && plain.contains("SourceTimestamp: "));
			// The long form starts with the node and attribute and adds the data type only when
			// the last flag is true.
			String typed = UaDataSupport.dataValueToString(client, nodeId, Attributes.Value, value, true);
			assertTrue(typed, typed.startsWith("Node: " + Device.NS + "UInt16.Value") && typed.contains("DataType: UInt16"));
			assertFalse(typed, UaDataSupport.dataValueToString(client, nodeId, Attributes.Value, value, false)
					.contains("DataType"));
		}
	}
}
