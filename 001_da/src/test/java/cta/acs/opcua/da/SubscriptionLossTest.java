/*
 * Stops the shared device and checks that subscription listeners and the client pool both notice
 * it. The listener must first report creation and one keep-alive; after the device is closed, any
 * keep-alives still queued are skipped and the next state must be a timeout or an error. The pool
 * is then polled until the URI no longer counts as connected. Because the device is stopped for
 * the rest of the run, later tests in the same JVM cannot use it.
 */
package cta.acs.opcua.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Alone in its class: the device is stopped.
 */
public class SubscriptionLossTest {

	@Test
	public void theListenerAndThePoolLearnWhenTheDeviceStops() throws Exception {
		SubscriptionStates states = new SubscriptionStates();
		UaDataSupport data = new UaDataSupport(Device.uri(), Device.NS + "Boolean");
		// At 100 ms and a keep-alive count of 3, the subscription expects a keep-alive about every
		// 300 ms, which bounds how long the loss takes to show.
		data.setPublishingInterval(100);
		data.setMaxKeepAliveCount(3);
		data.setNotificationListener(states);
		data.addValueChangeListener((source, oldValue, newValue) -> { });
		assertEquals("created", states.poll(5, TimeUnit.SECONDS));
		assertEquals("alive", states.poll(5, TimeUnit.SECONDS));

		Device.get().close();
		String state;
		// Skips keep-alives that were sent before the stop. If nothing arrives for 10 s, the state
		// is null and the assertion below fails.
		while ((state = states.poll(10, TimeUnit.SECONDS)) != null && state.equals("alive"))
			;
		assertTrue(state, "timeout".equals(state) || "error".equals(state));
		// the lost session is seen too
		for (int i = 0; i < 100 && UaClientPool.isConnected(Device.uri()); i++)
			Thread.sleep(100);
		// The loop before this waits up to 100 × 100 ms, about 10 s, for the pool to notice that
		// the session is gone.
		assertFalse(UaClientPool.isConnected(Device.uri()));
	}
}
