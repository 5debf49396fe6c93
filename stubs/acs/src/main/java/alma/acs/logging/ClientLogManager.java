package alma.acs.logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.LogManager;

/**
 * Stand-in for the ACS host: hands out one java.util.logging based logger per application name.
 */
public class ClientLogManager {

	private static final ClientLogManager INSTANCE = new ClientLogManager();

	private final ConcurrentHashMap<String, AcsLogger> loggers = new ConcurrentHashMap<String, AcsLogger>();

	public static ClientLogManager getAcsLogManager() {
		return INSTANCE;
	}

	/**
	 * The remote logging flag has no meaning without an ACS logging service and is ignored.
	 */
	public AcsLogger getLoggerForApplication(String applicationName, boolean enableRemoteLogging) {
		return loggers.computeIfAbsent(applicationName, name -> {
			AcsLogger logger = new AcsLogger(name);
			LogManager.getLogManager().addLogger(logger);
			return logger;
		});
	}
}
