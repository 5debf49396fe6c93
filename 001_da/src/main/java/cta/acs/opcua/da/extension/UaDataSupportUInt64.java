/*
 * Exposes a UInt64 node as a BigInteger, because its maximum of 18446744073709551615 is beyond
 * Long.MAX_VALUE (9223372036854775807). get turns an UnsignedLong read into a BigInteger, and set
 * wraps a BigInteger into an UnsignedLong for the base class. Narrower unsigned results, and the
 * signed primitive wrappers as arguments, are still converted, each after a logged warning. Null
 * passes through both ways.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;
import alma.acs.logging.AcsLogLevel;

import com.prosysopc.ua.stack.builtintypes.UnsignedByte;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.UnsignedLong;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;

import cta.acs.opcua.da.UaDataSupport;

import java.math.BigInteger;

/**
 * OPC UA UInt64 get/set Data implementation for UnsignedLong vs BigInteger (or
 * vice versa)
 * 
 */
public class UaDataSupportUInt64 extends UaDataSupport
{
    /**
     * @see UaDataSupport.UaDataSupport
     */
    public UaDataSupportUInt64(String serverURI, String nodeIdRef) throws IllegalArgumentException
    {
        super(serverURI, nodeIdRef);
    }

    @Override
    public BigInteger get(CompletionHolder completionHolder) throws AcsJException
    {
        Object value = super.get(completionHolder);
        if (value == null) {
            return null;
        } else if (value instanceof UnsignedLong) {
            // Expected type; bigIntegerValue keeps the full 64-bit unsigned range.
            return ((UnsignedLong) value).bigIntegerValue();
        } else {
            m_logger.log(AcsLogLevel.WARNING,
                    getNodeIdRefsAsStr() + " unexpected result type: " + value.getClass());
            // UnsignedInteger, UnsignedShort and UnsignedByte all fit in a long, so they go
            // through longValue and BigInteger.valueOf. The warning above is logged even when the
            // type then turns out unusable.
            if (value instanceof UnsignedInteger) {
                return BigInteger.valueOf(((UnsignedInteger) value).longValue());
            } else if (value instanceof UnsignedShort) {
                return BigInteger.valueOf(((UnsignedShort) value).longValue());
            } else if (value instanceof UnsignedByte) {
                return BigInteger.valueOf(((UnsignedByte) value).longValue());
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
            if (value instanceof BigInteger) {
                // Expected argument type; returning here limits the warning below to other types.
                super.set(UnsignedLong.valueOf((BigInteger) value), completionHolder);
                return;
            }
            m_logger.log(AcsLogLevel.WARNING,
                    getNodeIdRefsAsStr() + " unexpected argument type: " + value.getClass());

            // Long, Integer, Short and Byte are all passed to UnsignedLong.valueOf as a long. Any
            // other type fails with an unsupported type message.
            if (value instanceof Long) {
                super.set(UnsignedLong.valueOf(((Long) value).longValue()), completionHolder);
            } else if (value instanceof Integer) {
                super.set(UnsignedLong.valueOf(((Integer) value).longValue()), completionHolder);
            } else if (value instanceof Short) {
                super.set(UnsignedLong.valueOf(((Short) value).longValue()), completionHolder);
            } else if (value instanceof Byte) {
                super.set(UnsignedLong.valueOf(((Byte) value).longValue()), completionHolder);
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
