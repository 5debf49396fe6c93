package alma.acs.exceptions;

/**
 * Stand-in for the ACS host: an ACS exception with the type and code given by the caller. The short
 * description and the name of the cause are not kept.
 */
public class DefaultAcsJException extends AcsJException {

	private static final long serialVersionUID = 1L;

	private final int errType;
	private final int errCode;

	public DefaultAcsJException(String message, int errType, int errCode, String shortDescription) {
		this(message, errType, errCode, shortDescription, null);
	}

	public DefaultAcsJException(String message, int errType, int errCode, String shortDescription,
			String causeName) {
		super(message);
		this.errType = errType;
		this.errCode = errCode;
	}

	@Override
	public int getErrorType() {
		return errType;
	}

	@Override
	public int getErrorCode() {
		return errCode;
	}
}
