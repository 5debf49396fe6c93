/*
 * Tests the scalar-typed data accesses through TypedTests.roundTrip: value written, value read,
 * value on the device, value refused. Signed and Boolean nodes read as int. Unsigned nodes read as
 * the next wider Java type so that their full range fits, UInt64 as a BigInteger. A ByteString
 * reads as a byte[].
 */
package cta.acs.opcua.da.extension;

import static cta.acs.opcua.da.extension.TypedTests.roundTrip;

import com.prosysopc.ua.stack.builtintypes.ByteString;
import com.prosysopc.ua.stack.builtintypes.UnsignedByte;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.UnsignedLong;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;

import cta.acs.opcua.da.Device;

import java.math.BigInteger;

import org.junit.Test;

public class ScalarTypesTest {

	@Test
	public void signedAndBooleanNodesReadAsInt() throws Exception {
		String uri = Device.uri();
		// Writing 2 to a Boolean node stores true, which reads back as 1, while the text "yes" is
		// refused.
		roundTrip(new UaDataSupportBool2Int(uri, Device.NS + "Boolean"), 2, 1, true, "yes");
		roundTrip(new UaDataSupportByte2Int(uri, Device.NS + "SByte"), (byte) -7, -7, (byte) -7, "x");
		// the Integer that get returns is written back in the node's type; one out of its range is refused
		roundTrip(new UaDataSupportByte2Int(uri, Device.NS + "SByte"), -8, -8, (byte) -8, 200);
		// 40000 is outside the Int16 range of -32768 to 32767, so it is refused.
		roundTrip(new UaDataSupportShort2Int(uri, Device.NS + "Int16"), -300, -300, (short) -300, 40000);
	}

	@Test
	public void unsignedNodesReadAsTheNextWiderJavaType() throws Exception {
		String uri = Device.uri();
		// A Byte node takes a Short; the Integer 250, though within range, is refused as the wrong
		// Java type.
		roundTrip(new UaDataSupportUInt8(uri, Device.NS + "Byte"), (short) 250, (short) 250, UnsignedByte.valueOf(250), 250);
		roundTrip(new UaDataSupportUInt16(uri, Device.NS + "UInt16"), 65000, 65000, UnsignedShort.valueOf(65000), "x");
		// 4294967295 is 2^32 - 1, the largest UInt32, which only fits in a long.
		roundTrip(new UaDataSupportUInt32(uri, Device.NS + "UInt32"), 4294967295L, 4294967295L,
				UnsignedInteger.valueOf(4294967295L), "x");
		// 2^64 - 1 is the largest UInt64 and needs a BigInteger.
		BigInteger max = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
		roundTrip(new UaDataSupportUInt64(uri, Device.NS + "UInt64"), max, max, UnsignedLong.valueOf(max), "x");
		// The generic unsigned type writes the Integer 300 as a UInt16 and refuses the fractional
		// 1.5.
		roundTrip(new UaDataSupportUNumber(uri, Device.NS + "UInt16"), 300, 300, UnsignedShort.valueOf(300), 1.5);
	}

	@Test
	public void aByteStringReadsAsBytes() throws Exception {
		// A Byte[] is written, get returns a byte[], and the device holds a ByteString of the same
		// bytes.
		roundTrip(new UaDataSupportByteString(Device.uri(), Device.NS + "ByteString"), new Byte[] { 1, 2, 3 },
				new byte[] { 1, 2, 3 }, ByteString.valueOf(new byte[] { 1, 2, 3 }), "x");
	}
}
