package alma.acs.logging;

import java.util.logging.Logger;

/**
 * Stand-in for the ACS host: a logger that writes through java.util.logging.
 */
public class AcsLogger extends Logger {

	AcsLogger(String name) {
		super(name, null);
	}
}
