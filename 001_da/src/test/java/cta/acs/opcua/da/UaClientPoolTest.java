/*
 * Tests UaClientPool's reference counting, reconnection and per-endpoint settings against the
 * shared device. Each connect of a URI must be matched by a disconnect, and the pooled client
 * survives until the last one. reconnect reuses the pooled UaClient object for a new session,
 * while an endpoint limit set on the pool only takes effect at the next connection.
 */
package cta.acs.opcua.da;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.client.UaClient;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

public class UaClientPoolTest {

	/**
	 * isConnected throws IllegalArgumentException for a URI the pool does not hold, which makes it
	 * usable as a membership check.
	 */
	private static boolean pooled(String uri) {
		try {
			UaClientPool.isConnected(uri);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Test
	public void connectionsAreCountedAndTheLastDisconnectDropsTheClient() throws Exception {
		String uri = Device.uri();
		UaClientPool.connect(uri);
		UaClientPool.connect(uri);
		UaClient client = UaClientPool.INSTANCE.getClient(uri);
		assertTrue(UaClientPool.isConnected(uri));

		// After two connects, one disconnect keeps the same client connected.
		UaClientPool.disconnect(uri);
		assertTrue(UaClientPool.isConnected(uri));
		assertSame(client, UaClientPool.INSTANCE.getClient(uri));

		// The second disconnect disconnects the client and removes the URI from the pool.
		UaClientPool.disconnect(uri);
		assertFalse(client.isConnected());
		assertFalse(pooled(uri));
	}

	@Test
	public void reconnectOpensANewSession() throws Exception {
		String uri = Device.uri();
		UaClientPool.connect(uri);
		UaClient client = UaClientPool.INSTANCE.getClient(uri);
		// This disconnect goes around the pool, so the pool reports the URI as down while still
		// holding the client.
		client.disconnect();
		assertFalse(UaClientPool.isConnected(uri));
		UaClientPool.reconnect(uri);
		assertTrue(UaClientPool.isConnected(uri));
		// The old UaClient reference works again, so reconnect reconnected the same object rather
		// than replacing it.
		assertNotNull(client.getServerStatus());
		UaClientPool.disconnect(uri);

		try {
			// A URI that the pool does not hold is refused with IOException.
			UaClientPool.reconnect("opc.tcp://127.0.0.1:1/none");
			fail("a client that is not pooled cannot reconnect");
		} catch (IOException expected) {
		}
	}

	@Test
	public void connectToNoServerFails() throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try {
			UaClientPool.connect("opc.tcp://127.0.0.1:" + port + "/none");
			fail("nothing listens there");
		} catch (IOException expected) {
		}
	}

	@Test
	public void disconnectAllEmptiesThePool() throws Exception {
		String uri = Device.uri();
		UaClientPool.connect(uri);
		UaClientPool.connect(uri);
		UaClient client = UaClientPool.INSTANCE.getClient(uri);
		// disconnectAll drops the client even though it was connected twice.
		UaClientPool.disconnectAll();
		assertFalse(client.isConnected());
		assertFalse(pooled(uri));
	}

	@Test
	public void anEndpointLimitTakesEffectOnTheNextConnection() throws Exception {
		String uri = Device.uri();
		UaDataSupport data = new UaDataSupport(uri, Device.NS + "Int32Array");
		try {
			// The limit of 2 is stored, but the three-element read still succeeds because the
			// current session predates it.
			UaClientPool.setMaxArrayLength(uri, 2);
			assertArrayEquals(new Integer[] { 1, 2, 3 }, (Object[]) data.get(null));
			// After reconnecting, the new session applies the limit, so reading three elements
			// fails.
			UaClientPool.reconnect(uri);
			try {
				data.get(null);
				fail("the array is longer than the limit");
			} catch (AcsJException expected) {
			}
			// A null limit removes it, and after another reconnect the full array can be read
			// again.
			UaClientPool.setMaxArrayLength(uri, null);
			UaClientPool.reconnect(uri);
			assertArrayEquals(new Integer[] { 1, 2, 3 }, (Object[]) data.get(null));
		} finally {
			data.close();
		}
		try {
			// Configuring a URI with no pooled client ends in a NullPointerException.
			UaClientPool.setOperationTimeout("opc.tcp://127.0.0.1:1/none", 1000);
			fail("no client to configure");
		} catch (NullPointerException expected) {
		}
	}
}
