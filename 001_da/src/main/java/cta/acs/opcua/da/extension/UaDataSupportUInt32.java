/*
 * Exposes a UInt32 node as a Java Long, because values up to 4294967295 exceed Integer.MAX_VALUE
 * (2147483647). get converts an UnsignedInteger read to long, and set wraps a Long into an
 * UnsignedInteger. Narrower unsigned results and narrower signed arguments are still converted,
 * but each such case is first logged as a warning. Null passes through to and from the base class.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;
import alma.acs.logging.AcsLogLevel;

import com.prosysopc.ua.stack.builtintypes.UnsignedByte;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;

import cta.acs.opcua.da.UaDataSupport;

/**
 * OPC UA UInt32 get/set Data implementation for UnsignedInteger vs long (or
 * vice versa)
 * 
 */
public class UaDataSupportUInt32 extends UaDataSupport
{
    /**
     * @see UaDataSupport.UaDataSupport
     */
    public UaDataSupportUInt32(String serverURI, String nodeIdRef) throws IllegalArgumentException
    {
        super(serverURI, nodeIdRef);
    }

    @Override
    public Long get(CompletionHolder completionHolder) throws AcsJException
    {
        Object value = super.get(completionHolder);
        if (value == null) {
            return null;
        } else if (value instanceof UnsignedInteger) {
            return ((UnsignedInteger) value).longValue();
        } else {
            // The warning is logged before the type is checked, so it also appears for types that
            // then fail the read.
            m_logger.log(AcsLogLevel.WARNING,
                    getNodeIdRefsAsStr() + " unexpected result type: " + value.getClass());
            if (value instanceof UnsignedShort) {
                return ((UnsignedShort) value).longValue();
            } else if (value instanceof UnsignedByte) {
                return ((UnsignedByte) value).longValue();
            } else {
                throw generateDefaultAcsException(
                        "Get failed: unexpected type " + value.getClass(), completionHolder);
            }
        }
    }

    @Override
    public void set(Object value, CompletionHolder completionHolder) throws AcsJException
    {
        if (value != null) {
            if (value instanceof Long) {
                // Returns early so that the expected Long path logs nothing.
                super.set(UnsignedInteger.valueOf((Long) value), completionHolder);
                return;
            }
            m_logger.log(AcsLogLevel.WARNING,
                    getNodeIdRefsAsStr() + " unexpected argument type: " + value.getClass());
            // Integer, Short and Byte arguments are widened to long and written as UInt32. Any
            // other type fails with an unsupported type message.
            if (value instanceof Integer) {
                super.set(UnsignedInteger.valueOf(((Integer) value).longValue()), completionHolder);
            } else if (value instanceof Short) {
                super.set(UnsignedInteger.valueOf(((Short) value).longValue()), completionHolder);
            } else if (value instanceof Byte) {
                super.set(UnsignedInteger.valueOf(((Byte) value).longValue()), completionHolder);
            } else {
                throw generateDefaultAcsException(
                        "Set <" + value + "> failed: unsupported type " + value.getClass(),
                        completionHolder);
            }
        } else {
            super.set(null, completionHolder);
        }
    }
}
