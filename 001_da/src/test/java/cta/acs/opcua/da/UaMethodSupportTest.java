/*
 * Tests UaMethodSupport calls of the device's Scale method on the Telescope object. Scale
 * multiplies its two arguments, so 1.5 × 4 gives 6.0, and a negative factor is refused by the
 * device with Bad_OutOfRange. Malformed calls fail with IllegalArgumentException, and device
 * refusals with IOException. The async path delivers its outcome to a Listener that completes a
 * CompletableFuture, so the test can wait on either the future or the listener's own
 * waitForResult.
 */
package cta.acs.opcua.da;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prosysopc.ua.stack.builtintypes.Variant;
import com.prosysopc.ua.stack.core.CallResponse;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UaMethodSupportTest {

	private static final String TELESCOPE = Device.NS + "Telescope";

	/** Completes with the output arguments, or with the error. */
	private static final class Listener extends AbstractResultListener {
		/**
		 * This future is completed either by onCompleted or by onError, never both, because each
		 * completes it once.
		 */
		final CompletableFuture<Object[]> outcome = new CompletableFuture<Object[]>();

		@Override
		protected void onCompleted(Object[] arguments) {
			outcome.complete(arguments);
		}

		@Override
		protected void onError(IOException error) {
			outcome.completeExceptionally(error);
		}
	}

	@Test
	public void callTakesJavaValuesOrText() throws Exception {
		try (UaMethodSupport methods = new UaMethodSupport(Device.uri(), TELESCOPE)) {
			// Java numbers and text are both converted to the argument types; "-2.5" × "3" gives
			// -7.5.
			assertArrayEquals(new Object[] { 6.0 }, methods.call(TELESCOPE, "Scale", 1.5, 4));
			assertArrayEquals(new Object[] { -7.5 }, methods.call(TELESCOPE, "Scale", "-2.5", "3"));
		}
	}

	@Test
	public void badCallsEndInTheDocumentedExceptions() throws Exception {
		try (UaMethodSupport methods = new UaMethodSupport(Device.uri(), TELESCOPE, Device.NS + "Int32")) {
			// The calls refused here are an unknown object, an unknown method, a variable node
			// used as an object, one or no arguments, and text that is not a number.
			Object[][] illegal = { { Device.NS + "Unknown", "Scale", 1.0, 2 }, { TELESCOPE, "Unknown", 1.0, 2 },
					{ Device.NS + "Int32", "Scale", 1.0, 2 }, { TELESCOPE, "Scale", 1.0 }, { TELESCOPE, "Scale" },
					{ TELESCOPE, "Scale", "one", 2 } };
			for (Object[] call : illegal) {
				try {
					methods.call((String) call[0], (String) call[1], java.util.Arrays.copyOfRange(call, 2, call.length));
					fail("refused: " + java.util.Arrays.toString(call));
				} catch (IllegalArgumentException expected) {
				}
			}
			try {
				methods.call(TELESCOPE, "Scale", 1.0, -1);
				fail("the device refuses a negative factor");
			} catch (IOException expected) {
				// The IOException message names the status that the device returned.
				assertTrue(expected.getMessage(), expected.getMessage().contains("Bad_OutOfRange"));
			}
		}
	}

	@Test
	public void callAsyncHandsTheOutcomeToTheListener() throws Exception {
		try (UaMethodSupport methods = new UaMethodSupport(Device.uri(), TELESCOPE)) {
			Listener listener = new Listener();
			methods.callAsync(listener, TELESCOPE, "Scale", 2.0, 3);
			// the listener gets the output arguments as the SDK gives them, Variants
			assertEquals(new Variant(6.0), listener.outcome.get(10, TimeUnit.SECONDS)[0]);
			// waitForResult returns the raw CallResponse, whose output argument holds the plain
			// Double.
			CallResponse response = (CallResponse) listener.waitForResult(10, TimeUnit.SECONDS);
			assertEquals(6.0, response.getResults()[0].getOutputArguments()[0].getValue());
			assertEquals(response, listener.getResult());
			assertNull(listener.getError());

			Listener failing = new Listener();
			methods.callAsync(failing, TELESCOPE, "Scale", 2.0, -3);
			try {
				// When the device refuses the call, waitForResult throws IOException and the
				// listener's onError has also been called.
				failing.waitForResult();
				fail("the device refuses a negative factor");
			} catch (IOException expected) {
			}
			assertTrue(failing.outcome.isCompletedExceptionally());
			assertTrue(failing.getError().getMessage().contains("Bad_OutOfRange"));
		}
	}
}
