/*
 * Tests enum-typed data accesses with the Mode enum on numeric, Boolean, UInt32 and String nodes.
 * Numeric nodes store the enum's value() (STANDBY is 2), the Boolean node stores ON as true, and
 * the String node stores the name. Reads fail when the node holds a name or number that no Mode
 * has.
 */
package cta.acs.opcua.da.extension;

import static cta.acs.opcua.da.extension.TypedTests.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

import cta.acs.opcua.da.Device;
import cta.acs.opcua.da.UaDataSupport;

import org.junit.Test;

public class EnumTypesTest {

	@Test
	public void enumsAreWrittenAsNumbersOrBooleans() throws Exception {
		String uri = Device.uri();
		// Text is refused wherever a Mode is expected.
		roundTrip(new UaDataSupportEnum(Mode.class, uri, Device.NS + "Int32"), Mode.STANDBY, Mode.STANDBY, 2, "x");
		roundTrip(new UaDataSupportEnumBool(Mode.class, uri, Device.NS + "Boolean"), Mode.ON, Mode.ON, true, "x");
		roundTrip(new UaDataSupportEnumUInt(Mode.class, uri, Device.NS + "UInt32"), Mode.ON, Mode.ON,
				UnsignedInteger.valueOf(1), "x");
	}

	@Test
	public void enumsAreWrittenAsTheirNames() throws Exception {
		try (UaDataSupportEnumStr modes = new UaDataSupportEnumStr(Mode.class, Device.uri(), Device.NS + "String");
				UaDataSupport raw = new UaDataSupport(Device.uri(), Device.NS + "String")) {
			modes.set(Mode.STANDBY, null);
			// The String node holds the enum's name, "STANDBY".
			assertEquals("STANDBY", raw.get(null));
			assertEquals(Mode.STANDBY, modes.get(null));
			// A name that no Mode carries makes get fail with AcsJException.
			raw.set("UNKNOWN", null);
			try {
				modes.get(null);
				fail("no enum has the name");
			} catch (AcsJException expected) {
			}
		}
	}

	@Test
	public void aNumberPastTheLastEnumIsRefused() throws Exception {
		try (UaDataSupportEnumUInt modes = new UaDataSupportEnumUInt(Mode.class, Device.uri(), Device.NS + "UInt32");
				UaDataSupport raw = new UaDataSupport(Device.uri(), Device.NS + "UInt32")) {
			// Mode's values run from 0 to 2 only, so the stored 3 cannot be read as a Mode.
			raw.set(UnsignedInteger.valueOf(3), null);
			try {
				modes.get(null);
				fail("3 is no Mode");
			} catch (AcsJException expected) {
			}
		}
	}
}
