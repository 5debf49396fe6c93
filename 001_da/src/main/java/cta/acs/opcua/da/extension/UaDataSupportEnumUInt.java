/*
 * Maps an IDL enum to and from an OPC UA unsigned number through the enum's ordinal. get reads the
 * node, narrows whichever unsigned type arrived to an int and turns it into the enum with fromInt.
 * set turns the enum into an int with toInt and writes it as a UInt32. Failures on both paths are
 * rethrown as AcsJException carrying the completion holder.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;
import alma.acs.logging.AcsLogLevel;

import com.prosysopc.ua.stack.builtintypes.UnsignedByte;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.UnsignedLong;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;

import org.omg.CORBA.portable.IDLEntity;

/**
 * OPC UA get/set Data implementation for enums that can be mapped to ints (and vice versa)
 * 
 */
public class UaDataSupportEnumUInt extends AbstractDataSupportEnum
{

    /**
     * @see AbstractDataSupportEnum.AbstractDataSupportEnum
     */
    public UaDataSupportEnumUInt(Class<? extends IDLEntity> clazz, String serverURI, String nodeIdRef)
            throws IllegalArgumentException
    {
        super(clazz, serverURI, nodeIdRef);
    }

    @Override
    public Object get(CompletionHolder completionHolder) throws AcsJException
    {
        Object value = super.get(completionHolder);
        if (value == null) {
            return null;
        }
        final int intValue;
        // UInt32 is the expected node type. UInt64, UInt16 and UInt8 results are still converted
        // but logged as a warning, and any other type fails the read.
        if (value instanceof UnsignedInteger) {
            intValue = ((UnsignedInteger) value).intValue();
        } else {
            m_logger.log(AcsLogLevel.WARNING, getNodeIdRefsAsStr() + " unexpected result type: " + value.getClass());
            if (value instanceof UnsignedLong) {
                intValue = ((UnsignedLong) value).intValue();
            } else if (value instanceof UnsignedShort) {
                intValue = ((UnsignedShort) value).intValue();
            } else if (value instanceof UnsignedByte) {
                intValue = ((UnsignedByte) value).intValue();
            } else {
                throw generateDefaultAcsException(
                        "Get failed: unexpected type " + value.getClass(), completionHolder);
            }
        }
        return fromInt(intValue, completionHolder);
    }

    @Override
    public void set(Object value, CompletionHolder completionHolder) throws AcsJException
    {
        try {
            final int intValue = toInt(value);
            // getFromBits builds the UInt32 from the int's bits, so a non-negative ordinal is
            // written with the same value.
            final UnsignedInteger toSet = UnsignedInteger.getFromBits(intValue);
            super.set(toSet, completionHolder);
        } catch (Exception e) {
            throw generateDefaultAcsException("Set failed: " + e.getMessage(),
                    completionHolder);
        }
    }

    /**
     * Wraps the single-argument fromInt so that any exception it throws is reported as a Get
     * failed AcsJException through the completion holder.
     */
    protected Object fromInt(int intValue, CompletionHolder completionHolder) throws AcsJException
    {
        try {
            return fromInt(intValue);
        } catch (Exception e) {
            throw generateDefaultAcsException("Get failed: " + e.getMessage(), completionHolder);
        }
    }

}
