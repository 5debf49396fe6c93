/*
 * Adapts a node holding an OPC UA ByteString to plain Java byte arrays: get unwraps the
 * ByteString's content, and set wraps a byte[] or boxed Byte[] into a ByteString before writing;
 * null passes through both ways.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;
import alma.acs.logging.AcsLogLevel;

import com.prosysopc.ua.stack.builtintypes.ByteString;

import cta.acs.opcua.da.UaDataSupport;

import org.apache.commons.lang.ArrayUtils;

public class UaDataSupportByteString extends UaDataSupport {

	public UaDataSupportByteString(final String serverURI, final String nodeIdRef) throws IllegalArgumentException {
		super(serverURI, nodeIdRef);
	}

	@Override
	public byte[] get(final CompletionHolder completion) throws AcsJException {
		final Object object = super.get(completion);
		if (object == null) return null;
		if (object instanceof ByteString) return ((ByteString) object).getValue();
		//
		// unexpected service behavior
		//
		if (object instanceof byte[]) {
			m_logger.log(AcsLogLevel.WARNING,
					getNodeIdRefsAsStr() + " unexpected result type: " + object.getClass());
			return (byte[]) object;
		}
		//
		// any another case - bad services result
		//
		throw generateDefaultAcsException("Get failed: unexpected type " + object.getClass(), completion);
	}

	@Override
	public void set(final Object object, final CompletionHolder completion) throws AcsJException {
		if (object == null) {
			super.set(null, completion);
		} else if (object instanceof byte[]) {
			super.set(ByteString.valueOf((byte[]) object), completion);
		} else if (object instanceof Byte[]) {
			// Boxed bytes are unboxed with ArrayUtils.toPrimitive first, because
			// ByteString.valueOf takes a primitive array.
			super.set(ByteString.valueOf(ArrayUtils.toPrimitive((Byte[]) object)), completion);
		} else {
			throw generateDefaultAcsException("Set <" + object + "> failed: unsupported type " + object.getClass(),
					completion);
		}
	}

}
