/*
 * Exposes a byte node as an int: get widens the node's Byte, keeping its sign, and set narrows
 * back only when no value is lost.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

public class UaDataSupportByte2Int extends UaDataSupport {

	public UaDataSupportByte2Int(final String serverURI, final String nodeIdRef) throws IllegalArgumentException {
		super(serverURI, nodeIdRef);
	}

	@Override
	public Integer get(final CompletionHolder completion) throws AcsJException {
		final Object object = super.get(completion);
		if (object == null) return null;
		// The sign is kept: a stored byte -1 reads as -1, not 255.
		if (object instanceof Byte) return ((Byte) object).intValue();
		throw generateDefaultAcsException("Get failed: unexpected type " + object.getClass(), completion);
	}

	@Override
	public void set(final Object object, final CompletionHolder completion) throws AcsJException {
		if (object == null) {
			super.set(null, completion);
		} else if (object instanceof Byte || object instanceof Integer && ((Integer) object).byteValue() == (Integer) object) {
			// A Byte, or an Integer in the byte range as get returns it, is written as the node's
			// byte, e.g. -1 as (byte) -1.
			super.set(((Number) object).byteValue(), completion);
		} else {
			// Other types end here, and so does an Integer outside -128..127, such as 200, whose
			// byteValue is -56.
			throw generateDefaultAcsException("Set <" + object + "> failed: unexpected type " + object.getClass(),
					completion);
		}
	}

}
