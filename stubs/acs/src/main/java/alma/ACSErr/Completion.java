package alma.ACSErr;

/**
 * Stand-in for the ACS host: the outcome of an operation, an error type and code (0 and 0 for no
 * error).
 */
public class Completion {

	public int type;
	public int code;

	public Completion(int type, int code) {
		this.type = type;
		this.code = code;
	}
}
