/*
 * Exposes an integer node as an IDL enum instance: get turns the node's number into the enum
 * through fromInt, and set turns the enum back through toInt.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import org.omg.CORBA.portable.IDLEntity;

public class UaDataSupportEnum extends AbstractDataSupportEnum {

	public UaDataSupportEnum(final Class<? extends IDLEntity> clazz, final String serverURI, final String nodeIdRef)
			throws IllegalArgumentException {
		super(clazz, serverURI, nodeIdRef);
	}

	@Override
	public Object get(final CompletionHolder completion) throws AcsJException {
		final Object object = super.get(completion);
		try {
			// Any Number is truncated to int first; a non-number value or an unknown code fails
			// and is rethrown as an ACS exception, while null reads as null.
			return object == null ? object : fromInt(((Number) object).intValue());
		} catch (final Exception error) {
			throw generateDefaultAcsException("Get failed: " + error.getMessage(), completion);
		}
	}

	@Override
	public void set(final Object object, final CompletionHolder completion) throws AcsJException {
		try {
			super.set(toInt(object), completion);
		} catch (final Exception error) {
			throw generateDefaultAcsException("Set <" + object + "> failed: " + error.getMessage(), completion);
		}
	}

}
