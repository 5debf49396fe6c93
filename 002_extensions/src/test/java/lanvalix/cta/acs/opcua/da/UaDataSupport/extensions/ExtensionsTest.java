/*
 * Tests the typed data accesses of the extensions package against one in-process device, started
 * before the first test and closed after the last. Each test writes a value through a typed access
 * and reads it back. It then checks what a plain UaDataSupport reads from the same node, so that
 * the value the server holds is tested as well as the converted one. Finally it checks that a
 * value of the wrong kind is refused.
 */
package lanvalix.cta.acs.opcua.da.UaDataSupport.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.stack.builtintypes.ByteString;
import com.prosysopc.ua.stack.builtintypes.UnsignedByte;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;

import cta.acs.opcua.da.UaDataSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.device.TelescopeDevice;

public class ExtensionsTest {

	/**
	 * A node name appended to this prefix gives a string node id in the device's namespace, for
	 * example NS + "Byte" for the variable s=Byte.
	 */
	private static final String NS = "nsu=" + TelescopeDevice.NAMESPACE_URI + ";s=";

	private static TelescopeDevice device;

	@BeforeClass
	public static void startDevice() throws Exception {
		// Port 0 makes start take a free port, so the tests do not depend on 4840, the port main
		// uses.
		device = TelescopeDevice.start(0);
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		device.close();
	}

	/** The node's value as an untyped data access reads it. */
	private static Object raw(String name) throws Exception {
		// A fresh untyped access is opened for each read and closed by the try-with-resources;
		// get(null) asks for no completion.
		try (UaDataSupport data = new UaDataSupport(device.getServerUri(), NS + name)) {
			return data.get(null);
		}
	}

	private static void assertRefused(UaDataSupport typed, Object wrong) {
		try {
			typed.set(wrong, null);
			// fail throws an AssertionError, which is not an AcsJException, so the catch below
			// does not swallow it and the test fails.
			fail(typed.getClass().getSimpleName() + " takes " + wrong);
		} catch (AcsJException expected) {
		}
	}

	@Test
	public void unsignedNodesReadAsInt() throws Exception {
		try (UaDataSupportByte bytes = new UaDataSupportByte(device.getServerUri(), NS + "Byte");
				UaDataSupportUnsignedInt16 shorts = new UaDataSupportUnsignedInt16(device.getServerUri(), NS + "UInt16")) {
			bytes.set(250, null);
			assertEquals(Integer.valueOf(250), bytes.get(null));
			// The untyped read shows the node keeps its unsigned OPC UA type; 250 is inside Byte's
			// 0 to 255 but not inside a signed byte.
			assertEquals(UnsignedByte.valueOf(250), raw("Byte"));
			assertRefused(bytes, "x");
			shorts.set(40000, null);
			assertEquals(Integer.valueOf(40000), shorts.get(null));
			assertEquals(UnsignedShort.valueOf(40000), raw("UInt16"));
			// -1 is below UInt16's range of 0 to 65535.
			assertRefused(shorts, -1);
		}
	}

	@Test
	public void anEnumIsKeptInALittleEndianByteString() throws Exception {
		try (UaDataSupportByteStringEnum enums = new UaDataSupportByteStringEnum(device.getServerUri(), NS + "ByteString")) {
			enums.set(258, null);
			assertEquals(Integer.valueOf(258), enums.get(null));
			// 258 is 0x0102, so the four-byte little-endian form is low byte 2, then 1, then 0 and
			// 0.
			assertEquals(ByteString.valueOf(new byte[] { 2, 1, 0, 0 }), raw("ByteString"));
			try {
				// A non-Integer surfaces as a ClassCastException rather than an AcsJException, so
				// assertRefused cannot check this case.
				enums.set("x", null);
				fail("the value must be an Integer");
			} catch (ClassCastException expected) {
			}
		}
	}

	@Test
	public void anInt32ArrayReadsAsIntegers() throws Exception {
		try (UaDataSupportArrayInt32 ints = new UaDataSupportArrayInt32(device.getServerUri(), NS + "Int32Array")) {
			ints.set(new Integer[] { 9, 8 }, null);
			assertArrayEquals(new Integer[] { 9, 8 }, ints.get(null));
			// raw returns Object, so the cast to Object[] is needed to compare it element by
			// element.
			assertArrayEquals(new Integer[] { 9, 8 }, (Object[]) raw("Int32Array"));
			assertRefused(ints, new String[] { "a" });
		}
	}
}
