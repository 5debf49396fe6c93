package standin.device;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;

/**
 * Stand-in for the telescope device: a plain OPC UA server on Eclipse Milo's sdk-server, listening
 * on loopback only, with security None and anonymous users. Its namespace {@value #NAMESPACE_URI}
 * is described by {@link DeviceNamespace}. It is no model of a real telescope.
 * <p>
 * Started on its own by {@link #main(String[])}, with the port taken from the system property
 * {@code device.port} (default 4840), or in-process by {@link #start(int)}.
 */
public final class TelescopeDevice implements AutoCloseable {

	public static final String NAMESPACE_URI = "urn:cta:telescope:device";

	private static final Logger LOGGER = Logger.getLogger(TelescopeDevice.class.getName());

	private final OpcUaServer server;
	private final DeviceNamespace namespace;
	private final int port;

	private TelescopeDevice(int port) {
		this.port = port;
		EndpointConfiguration endpoint = EndpointConfiguration.newBuilder()
				.setBindAddress("127.0.0.1")
				.setHostname("127.0.0.1")
				.setBindPort(port)
				.setPath("/device")
				.setSecurityPolicy(SecurityPolicy.None)
				.setSecurityMode(MessageSecurityMode.None)
				.addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS)
				.build();
		OpcUaServerConfig config = OpcUaServerConfig.builder()
				.setApplicationUri("urn:cta:telescope:device:standin")
				.setApplicationName(LocalizedText.english("Telescope device stand-in"))
				.setProductUri("urn:cta:telescope:device:standin")
				.setEndpoints(Collections.singleton(endpoint))
				.setCertificateManager(new DefaultCertificateManager())
				.build();
		server = new OpcUaServer(config);
		namespace = new DeviceNamespace(server);
		namespace.startup();
	}

	/**
	 * Starts a device on the port; port 0 takes a free one.
	 */
	public static TelescopeDevice start(int port) throws Exception {
		if (port == 0) {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		}
		TelescopeDevice device = new TelescopeDevice(port);
		device.server.startup().get();
		LOGGER.log(Level.INFO, "Telescope device stand-in listening on " + device.getServerUri());
		return device;
	}

	/**
	 * @return the URI that clients connect to, opc.tcp://127.0.0.1:&lt;port&gt;/device.
	 */
	public String getServerUri() {
		return "opc.tcp://127.0.0.1:" + port + "/device";
	}

	/**
	 * Raises (true) or clears (false) the telescope alarm, an AlarmConditionType event of the
	 * object Alarms.
	 */
	public void setAlarm(boolean active) throws IOException {
		namespace.postAlarm(active);
	}

	/**
	 * Sets the status of the variable's value, e.g. Bad_SensorFailure, as when the device loses a
	 * sensor; the next write of the variable sets it Good again.
	 */
	public void setStatus(String name, long statusCode) {
		namespace.setStatus(name, statusCode);
	}

	@Override
	public void close() throws Exception {
		namespace.shutdown();
		server.shutdown().get();
	}

	public static void main(String[] args) throws Exception {
		TelescopeDevice device = start(Integer.getInteger("device.port", 4840));
		System.out.println("Telescope device stand-in: " + device.getServerUri() + " (Ctrl-C stops it)");
		new CountDownLatch(1).await();
	}
}
