/*
 * Exposes a boolean node as an integer: get maps true to 1 and false to 0, and set writes any
 * nonzero number as true.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

public class UaDataSupportBool2Int extends UaDataSupport {

	public UaDataSupportBool2Int(final String serverURI, final String nodeIdRef) throws IllegalArgumentException {
		super(serverURI, nodeIdRef);
	}

	@Override
	public Integer get(final CompletionHolder completion) throws AcsJException {
		final Object object = super.get(completion);
		if (object == null) return null;
		if (object instanceof Boolean) return ((Boolean) object).booleanValue() ? 1 : 0;
		throw generateDefaultAcsException("Get failed: unexpected type " + object.getClass(), completion);
	}

	@Override
	public void set(final Object object, final CompletionHolder completion) throws AcsJException {
		if (object == null) {
			super.set(null, completion);
		} else if (object instanceof Number) {
			// Only the integer part counts, so 0.7 becomes 0 and writes false while 2.5 writes
			// true; a null value is passed through unchanged.
			super.set(((Number) object).intValue() != 0, completion);
		} else {
			throw generateDefaultAcsException("Set <" + object + "> failed: unexpected type " + object.getClass(),
					completion);
		}
	}

}
