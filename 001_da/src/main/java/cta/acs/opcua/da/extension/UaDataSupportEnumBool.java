/*
 * Exposes a boolean node as a two-valued IDL enum: false reads as the enum with code 0 and true as
 * the enum with code 1.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import org.omg.CORBA.portable.IDLEntity;

public class UaDataSupportEnumBool extends AbstractDataSupportEnum {

	public UaDataSupportEnumBool(final Class<? extends IDLEntity> clazz, final String serverURI, final String nodeIdRef)
			throws IllegalArgumentException {
		super(clazz, serverURI, nodeIdRef);
	}

	@Override
	public Object get(final CompletionHolder completion) throws AcsJException {
		final Object object = super.get(completion);
		try {
			return fromInt(((Boolean) object).booleanValue() ? 1 : 0);
		} catch (final Exception error) {
			throw generateDefaultAcsException("Get failed: " + error.getMessage(), completion);
		}
	}

	@Override
	public void set(final Object object, final CompletionHolder completion) throws AcsJException {
		try {
			// Only code 1 writes true; every other code, e.g. 2, writes false, and a non-enum
			// argument fails inside toInt.
			super.set(toInt(object) == 1, completion);
		} catch (final Exception error) {
			throw generateDefaultAcsException("Set failed: " + error.getMessage(), completion);
		}
	}

}
