/*
 * Tests UaAlarmSupport against the device's alarm node. alarms() builds a support whose onEvent
 * queues the six event fields, sets a 50 ms publishing interval and subscribes before returning
 * it, so the caller must close it. assertEvent takes the next event within 10 s and checks each
 * field; the timestamp must fall between the test's start and now, in milliseconds. The test
 * raises and clears the alarm, then checks that nothing arrives after unsubscribe or after close.
 */
package cta.acs.opcua.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UaAlarmSupportTest {

	private static final String ALARMS = Device.NS + "Alarms";

	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

	private UaAlarmSupport alarms() throws Exception {
		// onEvent is overridden to capture every field, including the node ref the event came
		// from.
		UaAlarmSupport alarms = new UaAlarmSupport(Device.uri(), ALARMS) {
			@Override
			public void onEvent(String nodeIdRef, String message, String source, Long timestamp, Integer severity,
					Boolean activeState) {
				events.add(new Object[] { nodeIdRef, message, source, timestamp, severity, activeState });
			}
		};
		alarms.setPublishingInterval(50);
		alarms.subscribe();
		return alarms;
	}

	private void assertEvent(String message, int severity, boolean active, long after) throws InterruptedException {
		// When no event comes within 10 s, event is null and the next line fails with a
		// NullPointerException rather than an assertion message.
		Object[] event = events.poll(10, TimeUnit.SECONDS);
		assertEquals(ALARMS, event[0]);
		assertEquals(message, event[1]);
		assertEquals("Telescope", event[2]);
		assertTrue((Long) event[3] >= after && (Long) event[3] <= System.currentTimeMillis());
		assertEquals(severity, event[4]);
		assertEquals(active, event[5]);
	}

	@Test
	public void anAlarmIsReceivedWhenRaisedAndWhenClearedUntilUnsubscribed() throws Exception {
		try (UaAlarmSupport alarms = alarms()) {
			long start = System.currentTimeMillis();
			Device.get().setAlarm(true);
			// A raised alarm arrives with severity 800 and active true; a cleared one arrives with
			// severity 100 and active false.
			assertEvent("Telescope alarm raised", 800, true, start);
			Device.get().setAlarm(false);
			assertEvent("Telescope alarm cleared", 100, false, start);

			alarms.unsubscribe();
			Device.get().setAlarm(true);
			// After unsubscribe, raising the alarm again yields no event within one second.
			assertNull(events.poll(1, TimeUnit.SECONDS));
		}
		// This is a second subscribed support, closed without unsubscribing first, to show that
		// close alone stops events.
		UaAlarmSupport closed = alarms();
		closed.close();
		Device.get().setAlarm(true);
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}
}
