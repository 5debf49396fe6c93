package example;

import alma.ACS.jbaci.DataAccess;
import alma.ACSErr.CompletionHolder;
import alma.acs.logging.AcsLogLevel;
import alma.acs.logging.AcsLogger;
import alma.acs.logging.ClientLogManager;

import cta.acs.opcua.da.UaDataSupport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an ACS component does with the library: a data access for a node of the device, read,
 * written and observed, then closed. The argument is the device URI, by default the stand-in
 * device's opc.tcp://127.0.0.1:4840/device.
 */
public class DataAccessExample {

	private static final AcsLogger m_logger = ClientLogManager.getAcsLogManager()
			.getLoggerForApplication("DataAccessExample", false);

	public static void main(String[] args) throws Exception {
		String serverUri = args.length > 0 ? args[0] : "opc.tcp://127.0.0.1:4840/device";
		CompletionHolder completion = new CompletionHolder();

		UaDataSupport data = new UaDataSupport(serverUri, "nsu=urn:cta:telescope:device;s=Double");
		Object value = data.get(completion);
		m_logger.log(AcsLogLevel.INFO, "read " + value + " (completion type " + completion.value.type + ")");

		data.set(((Double) value) + 1, completion);
		m_logger.log(AcsLogLevel.INFO, "wrote " + (((Double) value) + 1) + ", read back " + data.get(completion));

		CountDownLatch changed = new CountDownLatch(1);
		DataAccess.ValueChangeListener listener = (source, oldValue, newValue) -> {
			m_logger.log(AcsLogLevel.INFO, "changed from " + oldValue + " to " + newValue);
			changed.countDown();
		};
		data.addValueChangeListener(listener);
		data.set(((Double) value) + 2, completion);
		if (!changed.await(10, TimeUnit.SECONDS))
			m_logger.log(AcsLogLevel.WARNING, "no change seen");

		data.removeValueChangeListener(listener);
		data.close();
	}
}
