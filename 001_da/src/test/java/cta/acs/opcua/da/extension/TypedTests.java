package cta.acs.opcua.da.extension;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.Device;
import cta.acs.opcua.da.UaDataSupport;

import java.util.Arrays;
import java.util.Objects;

/**
 * Checks of a typed class against its node of the device.
 */
final class TypedTests {

	private TypedTests() {
	}

	/**
	 * @return the node's value as an untyped data access reads it.
	 */
	static Object raw(UaDataSupport typed) throws Exception {
		try (UaDataSupport data = new UaDataSupport(Device.uri(), typed.getNodeIdRefs())) {
			return data.get(null);
		}
	}

	/**
	 * Writes the value and checks what the class reads back and what the device holds; then that
	 * the wrong value is refused. The class is closed.
	 */
	static void roundTrip(UaDataSupport typed, Object value, Object read, Object onDevice, Object wrong) throws Exception {
		try {
			typed.set(value, null);
			assertDeepEquals(read, typed.get(null));
			assertDeepEquals(onDevice, raw(typed));
			try {
				typed.set(wrong, null);
				fail(typed.getClass().getSimpleName() + " takes " + wrong.getClass());
			} catch (AcsJException expected) {
			}
		} finally {
			typed.close();
		}
	}

	static void assertDeepEquals(Object expected, Object actual) {
		assertTrue(Arrays.deepToString(new Object[] { expected, actual }), Objects.deepEquals(expected, actual));
	}
}
