package cta.acs.opcua.da;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.prosysopc.ua.client.UaClient;

import org.junit.Test;

/**
 * Alone in its class: the shutdown of the OPC UA stack also stops the in-process device.
 */
public class UaClientPoolShutdownTest {

	@Test
	public void shutdownDisconnectsAllClients() throws Exception {
		String uri = Device.uri();
		UaClientPool.connect(uri);
		UaClient client = UaClientPool.INSTANCE.getClient(uri);
		UaClientPool.shutdown();
		assertFalse(client.isConnected());
		assertNull(UaClientPool.INSTANCE.getClient(uri));
	}
}
