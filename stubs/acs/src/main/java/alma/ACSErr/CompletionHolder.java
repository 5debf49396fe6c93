package alma.ACSErr;

/**
 * Stand-in for the ACS host: an out parameter holding a {@link Completion}.
 */
public final class CompletionHolder {

	public Completion value;
}
