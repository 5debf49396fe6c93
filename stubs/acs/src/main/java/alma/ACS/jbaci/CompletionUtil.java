package alma.ACS.jbaci;

import alma.ACSErr.Completion;
import alma.acs.exceptions.AcsJException;

/**
 * Stand-in for the ACS host: builds completions, an error one from the type and code of an
 * exception.
 */
public class CompletionUtil {

	public static Completion generateNoErrorCompletion() {
		return new Completion(0, 0);
	}

	public static Completion generateCompletion(AcsJException exception) {
		return new Completion(exception.getErrorType(), exception.getErrorCode());
	}
}
