package alma.acs.logging;

import java.util.logging.Level;

/**
 * Stand-in for the ACS host: the ACS log levels as java.util.logging levels.
 */
public class AcsLogLevel extends Level {

	private static final long serialVersionUID = 1L;

	/**
	 * Only five levels are defined, each with a java.util.logging value; the ACS class also has
	 * levels such as NOTICE, CRITICAL, ALERT and EMERGENCY.
	 */
	public static final AcsLogLevel TRACE = new AcsLogLevel("TRACE", Level.FINEST.intValue());
	public static final AcsLogLevel DEBUG = new AcsLogLevel("DEBUG", Level.FINE.intValue());
	public static final AcsLogLevel INFO = new AcsLogLevel("INFO", Level.INFO.intValue());
	public static final AcsLogLevel WARNING = new AcsLogLevel("WARNING", Level.WARNING.intValue());
	public static final AcsLogLevel ERROR = new AcsLogLevel("ERROR", Level.SEVERE.intValue());

	private AcsLogLevel(String name, int value) {
		super(name, value);
	}
}
