/*
 * Exposes a UInt16 node as a Java Integer, because 0 to 65535 does not fit in a signed short. get
 * converts the UnsignedShort read to int, and set wraps an Integer into an UnsignedShort before
 * the base class writes it. Narrower types are tolerated on both paths but logged as warnings, and
 * null passes through.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;
import alma.acs.logging.AcsLogLevel;

import com.prosysopc.ua.stack.builtintypes.UnsignedByte;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;

import cta.acs.opcua.da.UaDataSupport;

/**
 * OPC UA UInt16 get/set Data implementation for UnsignedShort vs int (or vice
 * versa)
 * 
 */
public class UaDataSupportUInt16 extends UaDataSupport
{
    /**
     * @see UaDataSupport.UaDataSupport
     */
    public UaDataSupportUInt16(String serverURI, String nodeIdRef)
            throws IllegalArgumentException
    {
        super(serverURI, nodeIdRef);
    }

    @Override
    public Integer get(CompletionHolder completionHolder) throws AcsJException
    {
        Object value = super.get(completionHolder);
        if (value == null) {
            return null;
        }
        if (value instanceof UnsignedShort) {
            return ((UnsignedShort) value).intValue();
        }
        // Reached only for a result that is not an UnsignedShort. An UnsignedByte is still
        // converted after the warning, and anything else fails.
        m_logger.log(AcsLogLevel.WARNING, getNodeIdRefsAsStr() + " unexpected result type: " + value.getClass());
        if (value instanceof UnsignedByte) {
            return ((UnsignedByte) value).intValue();
        } else {
            throw generateDefaultAcsException(
                    "Get failed: unexpected type " + value.getClass(), completionHolder);
        }
    }

    @Override
    public void set(Object value, CompletionHolder completionHolder) throws AcsJException
    {
        if (value != null) {
            if (value instanceof Integer) {
                // Integer is the expected argument type and returns early, so the warning below is
                // skipped.
                super.set(UnsignedShort.valueOf((Integer) value), completionHolder);
                return;
            }
            m_logger.log(AcsLogLevel.WARNING, getNodeIdRefsAsStr() + " unexpected argument type: " + value.getClass());
            // After the warning, Short and Byte are widened to int before wrapping, and any other
            // type fails.
            if (value instanceof Short) {
                super.set(UnsignedShort.valueOf(((Short) value).intValue()), completionHolder);
            } else if (value instanceof Byte) {
                super.set(UnsignedShort.valueOf(((Byte) value).intValue()), completionHolder);
            } else {
                throw generateDefaultAcsException(
                        "Set <" + value + "> failed: unexpected type " + value.getClass(),
                        completionHolder);
            }
        } else {
            super.set(null, completionHolder);
        }
    }
}
