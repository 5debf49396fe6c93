package cta.acs.opcua.da;

import standin.device.TelescopeDevice;

/**
 * The stand-in telescope device that the tests run against, started once on a free port.
 */
public final class Device {

	public static final String NS = "nsu=" + TelescopeDevice.NAMESPACE_URI + ";s=";

	private static TelescopeDevice device;

	private Device() {
	}

	public static synchronized TelescopeDevice get() throws Exception {
		if (device == null)
			device = TelescopeDevice.start(0);
		return device;
	}

	public static String uri() throws Exception {
		return get().getServerUri();
	}
}
