package cta.acs.opcua.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Alone in its class: the device is stopped.
 */
public class SubscriptionLossTest {

	@Test
	public void theListenerAndThePoolLearnWhenTheDeviceStops() throws Exception {
		BlockingQueue<String> states = new LinkedBlockingQueue<String>();
		UaDataSupport data = new UaDataSupport(Device.uri(), Device.NS + "Boolean");
		data.setPublishingInterval(100);
		data.setMaxKeepAliveCount(3);
		data.setNotificationListener(new UaSubscriptionListener() {
			public void onAfterCreate() { states.add("created"); }
			public void onAlive() { states.add("alive"); }
			public void onTimeout() { states.add("lost"); }
			public void onLifetimeTimeout() { }
			public void onError(Exception error) { states.add("lost"); }
			public void onMissingData(long expectedSeqNumber, long badSeqNumber) { }
			public void onBufferOverflow(long value) { }
		});
		data.addValueChangeListener((source, oldValue, newValue) -> { });
		assertEquals("created", states.poll(5, TimeUnit.SECONDS));
		assertEquals("alive", states.poll(5, TimeUnit.SECONDS));

		Device.get().close();
		String state;
		while ((state = states.poll(10, TimeUnit.SECONDS)) != null && !state.equals("lost"))
			;
		assertEquals("lost", state);
		// the lost session is seen too
		for (int i = 0; i < 100 && UaClientPool.isConnected(Device.uri()); i++)
			Thread.sleep(100);
		assertFalse(UaClientPool.isConnected(Device.uri()));
	}
}
