package alma.ACS.jbaci;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

/**
 * Stand-in for the ACS host: the data access that a BACI property reads, writes and observes.
 */
public interface DataAccess<T> {

	/**
	 * Observer of value changes.
	 */
	interface ValueChangeListener {
		void valueChanged(DataAccess source, Object oldValue, Object newValue);
	}

	/**
	 * Thrown by a data access that cannot notify about changes.
	 */
	class OnChangeNotSupportedException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	T get(CompletionHolder completionHolder) throws AcsJException;

	void set(T value, CompletionHolder completionHolder) throws AcsJException;

	void addValueChangeListener(ValueChangeListener listener) throws OnChangeNotSupportedException;

	void removeValueChangeListener(ValueChangeListener listener);

	boolean initializeValue();
}
