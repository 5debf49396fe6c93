/*
 * Tests the array-typed data accesses through TypedTests.roundTrip, whose arguments are the value
 * written, the value expected from get, the value expected on the device and a value that must be
 * refused. Doubles, floats and longs come back as primitive arrays while the device holds boxed
 * arrays. A scalar node reads as an array of one, but writing a scalar through an array type is
 * refused.
 */
package cta.acs.opcua.da.extension;

import static cta.acs.opcua.da.extension.TypedTests.roundTrip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.Device;
import cta.acs.opcua.da.UaDataSupport;

import org.junit.Test;

public class ArrayTypesTest {

	@Test
	public void arrayNodesReadAsPrimitiveArrays() throws Exception {
		String uri = Device.uri();
		// double[] is written and read, the device holds a Double[], and an array containing text
		// is refused.
		roundTrip(new UaDataSupportDoubles(uri, Device.NS + "DoubleArray"), new double[] { 1.5, 2.5 },
				new double[] { 1.5, 2.5 }, new Double[] { 1.5, 2.5 }, new Object[] { "a" });
		// An Object[] of Floats is accepted for writing, while a bare Integer is refused.
		roundTrip(new UaDataSupportFloats(uri, Device.NS + "FloatArray"), new Object[] { 0.25f, 0.5f },
				new float[] { 0.25f, 0.5f }, new Float[] { 0.25f, 0.5f }, 1);
		roundTrip(new UaDataSupportLongs(uri, Device.NS + "Int64Array"), new long[] { 7, 8, 9 }, new long[] { 7, 8, 9 },
				new Long[] { 7L, 8L, 9L }, "x");
	}

	@Test
	public void aScalarNodeReadsAsAnArrayOfOneButIsNotWrittenAsOne() throws Exception {
		try (UaDataSupport raw = new UaDataSupport(Device.uri(), Device.NS + "Double");
				UaDataSupportDoubles doubles = new UaDataSupportDoubles(Device.uri(), Device.NS + "Double")) {
			raw.set(4.5, null);
			// The scalar 4.5 reads as the one-element array {4.5}.
			assertArrayEquals(new double[] { 4.5 }, doubles.get(null), 0);
			try {
				doubles.set(4.5, null);
				fail("a Double is no array");
			} catch (AcsJException expected) {
			}
		}
	}
}
