/*
 * Exercises value-change monitoring in UaDataSupport against the shared in-process device. Each
 * test opens a data access, registers a listener that queues {old value, new value} pairs, changes
 * node values through a second client session, and then waits on the queue. That second session is
 * connected before every test and disconnected after it. Most tests shorten the publishing
 * interval to 50 ms so that notifications arrive quickly.
 */
package cta.acs.opcua.da;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alma.ACS.jbaci.DataAccess;
import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.client.UaClient;
import com.prosysopc.ua.stack.builtintypes.NodeId;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.core.StatusCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MonitoringTest {

	/** Each change seen by the listener: {old value, new value}. */
	private final BlockingQueue<Object[]> changes = new LinkedBlockingQueue<Object[]>();
	/**
	 * The listener ignores the source and only appends to the queue, so the notification thread is
	 * never held up; the test thread does the waiting and asserting.
	 */
	private final DataAccess.ValueChangeListener listener = (source, oldValue, newValue) -> changes
			.add(new Object[] { oldValue, newValue });

	/** Writes through a session of its own, as another client of the device. */
	private UaClient other;

	@Before
	public void connectOtherClient() throws Exception {
		// This is a plain UaClient that does not come from UaClientPool, so closing a data access
		// under test leaves this session up; closeUnsubscribesAndReleasesTheConnection relies on
		// that in its last read.
		other = new UaClient(Device.uri());
		other.connect();
	}

	@After
	public void disconnectOtherClient() {
		other.disconnect();
	}

	private void write(String name, Object value) throws Exception {
		other.writeValue(NodeId.parseNodeId(Device.NS + name), value);
	}

	/**
	 * The interval has to be set before any listener is added, because the setter throws
	 * IOException while subscribed (see subscriptionSettingsApplyToTheNextSubscriptionOnly);
	 * returning the same instance lets it wrap a constructor inside try-with-resources.
	 */
	private static UaDataSupport fast(UaDataSupport data) throws IOException {
		data.setPublishingInterval(50);
		return data;
	}

	/** The next change whose new value is the given one. */
	private Object[] awaitChange(Object newValue) throws InterruptedException {
		// Waits up to 10 s for each change and drops any change that is not the wanted one. Arrays
		// are compared element by element because equals on an array compares identity; for
		// example, waiting for {5, "after"} skips a queued {5, "before"}. newValue must be an
		// Object[] whenever the change carries one.
		for (Object[] change; (change = changes.poll(10, TimeUnit.SECONDS)) != null;)
			if (newValue.equals(change[1]) || (change[1] instanceof Object[]
					&& java.util.Arrays.equals((Object[]) newValue, (Object[]) change[1])))
				return change;
		// Reached only when no change at all arrived for 10 s.
		throw new AssertionError("no change to " + newValue);
	}

	@Test
	public void aWrittenValueReachesTheListenerWithItsPriorValue() throws Exception {
		// The node is set before the data access exists, so the first read and the first prior
		// value are both 1.
		write("Int32", 1);
		try (UaDataSupport data = fast(new UaDataSupport(Device.uri(), Device.NS + "Int32"))) {
			assertEquals(1, data.get(null));
			data.addValueChangeListener(listener);
			write("Int32", 2);
			// The old value is the value the data access held before the write, not one the
			// listener was given earlier.
			assertArrayEquals(new Object[] { 1, 2 }, awaitChange(2));

			// With prior values turned off, the old value of every later change is null.
			data.setPriorValueEnabled(false);
			write("Int32", 3);
			assertArrayEquals(new Object[] { null, 3 }, awaitChange(3));
		}
	}

	@Test
	public void severalNodesFillTheirPlaceInNodeOrder() throws Exception {
		write("Int32", 5);
		write("String", "before");
		try (UaDataSupport data = fast(new UaDataSupport(Device.uri(), Device.NS + "Int32", Device.NS + "String"))) {
			data.addValueChangeListener(listener);
			// The first notification after subscribing carries the current values of both nodes,
			// in the order the node refs were given.
			awaitChange(new Object[] { 5, "before" });
			write("String", "after");
			Object[] change = awaitChange(new Object[] { 5, "after" });
			// The old value of a multi-node change is the whole previous array, not just the
			// element that changed.
			assertArrayEquals(new Object[] { 5, "before" }, (Object[]) change[0]);
		}
	}

	@Test
	public void whileSubscribedTheCacheIsReadUnlessDisabled() throws Exception {
		write("Double", 1.0);
		try (UaDataSupport data = fast(new UaDataSupport(Device.uri(), Device.NS + "Double"))) {
			data.get(null);
			data.addValueChangeListener(listener);
			assertTrue(data.isSubscribed());
			// With publishing paused, the write to 2.0 never reaches the subscription, so a cached
			// get still returns 1.0.
			data.setPublishingEnabled(false);
			write("Double", 2.0);
			assertEquals(1.0, data.get(null));
			// Disabling the cache makes get read the server even while subscribed.
			data.setCacheEnabled(false);
			assertEquals(2.0, data.get(null));
			// After the cache is enabled again, get gives 2.0 even though publishing is still
			// paused.
			data.setCacheEnabled(true);
			assertEquals(2.0, data.get(null));

			data.setPublishingEnabled(true);
			write("Double", 3.0);
			awaitChange(3.0);
			// This is the same check as above, but on a cache that was filled by a notification
			// rather than by a read.
			data.setPublishingEnabled(false);
			write("Double", 4.0);
			assertEquals(3.0, data.get(null));

			// Removing the only listener ends the subscription, so get reads the server's 4.0 and
			// not the cached 3.0.
			data.removeValueChangeListener(listener);
			assertFalse(data.isSubscribed());
			assertEquals(4.0, data.get(null));
		}
	}

	@Test
	public void afterABadStatusTheNextGoodValueIsSentAndTheServerIsReadAgain() throws Exception {
		BlockingQueue<AcsJException> errors = new LinkedBlockingQueue<AcsJException>();
		// The anonymous subclass collects the errors reported for bad statuses so the test can
		// wait for them.
		try (UaDataSupport data = fast(new UaDataSupport(Device.uri(), Device.NS + "Float") {
			@Override
			protected void onValueChangeError(String nodeIdRef, AcsJException exception) {
				errors.add(exception);
			}
		})) {
			data.addValueChangeListener(listener);
			// The first notification carries the device's current Float value, 1.5.
			awaitChange(1.5f);
			Device.get().setStatus("Float", StatusCodes.Bad_SensorFailure);
			assertNotNull(errors.poll(10, TimeUnit.SECONDS));
			write("Float", 2.5f);
			// After the bad status, the next good value is delivered with the last good value,
			// 1.5, as its old value.
			assertArrayEquals(new Object[] { 1.5f, 2.5f }, awaitChange(2.5f));

			Device.get().setStatus("Float", StatusCodes.Bad_SensorFailure);
			assertNotNull(errors.poll(10, TimeUnit.SECONDS));
			// Once the status was bad and the subscription has ended, get reads 3.5 from the
			// server instead of an older cached value.
			data.removeValueChangeListener(listener);
			write("Float", 3.5f);
			assertEquals(3.5f, data.get(null));
		}
	}

	@Test
	public void subscriptionSettingsApplyToTheNextSubscriptionOnly() throws Exception {
		SubscriptionStates states = new SubscriptionStates();
		try (UaDataSupport data = new UaDataSupport(Device.uri(), Device.NS + "Boolean")) {
			data.setNotificationListener(states);
			// All these settings are made before subscribing. At 50 ms with a keep-alive count of
			// 2, a keep-alive is due every 100 ms, so one second should record at least five
			// states.
			data.setPublishingInterval(50);
			data.setMaxKeepAliveCount(2);
			data.setLifetimeCount(30);
			data.setQueueSize(2);
			data.setSamplingInterval(20);
			data.addValueChangeListener(listener);
			assertEquals("created", states.poll(5, TimeUnit.SECONDS));
			Thread.sleep(1000);
			assertTrue("keep-alives every 100 ms: " + states, states.size() >= 5);

			// Subscription parameters are refused with IOException while a subscription exists;
			// the same settings are accepted again once it has ended.
			try {
				data.setPublishingInterval(1000);
				fail("refused while subscribed");
			} catch (IOException expected) {
			}
			try {
				data.setQueueSize(1);
				fail("refused while subscribed");
			} catch (IOException expected) {
			}
			data.removeValueChangeListener(listener);
			data.setPublishingInterval(1000);
			assertEquals(1000, data.getPublishingInterval(), 0);
		}
	}

	@Test
	public void closeUnsubscribesAndReleasesTheConnection() throws Exception {
		UaDataSupport data = new UaDataSupport(Device.uri(), Device.NS + "Int64");
		data.addValueChangeListener(listener);
		assertTrue(data.isSubscribed());
		// Data accesses built from a URI share the client that the pool keeps for that URI.
		UaClient client = UaClientPool.INSTANCE.getClient(Device.uri());
		// Closing the last user of the URI ends the subscription, disconnects the pooled client
		// and removes it from the pool; the other session can still read.
		data.close();
		assertFalse(data.isSubscribed());
		assertFalse(client.isConnected());
		assertNull(UaClientPool.INSTANCE.getClient(Device.uri()));
		assertNotNull(other.readValue(NodeId.parseNodeId(Device.NS + "Int64")));
	}
}
