/*
 * Reads and writes an unsigned node of any width and chooses the Java type by width. get maps each
 * unsigned class to the smallest signed wrapper that holds its range: UInt8 to Short, UInt16 to
 * Integer, UInt32 to Long, UInt64 to BigInteger. set reverses that mapping by the argument's Java
 * type, so a value read and written back keeps its OPC UA width.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.stack.builtintypes.UnsignedByte;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.UnsignedLong;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;

import cta.acs.opcua.da.UaDataSupport;

import java.math.BigInteger;

/**
 * OPC UA get/set Data implementation for unsigned numbers: UnsignedInteger,
 * UnsignedLong, UnsignedShort and UnsignedByte
 * 
 */
public class UaDataSupportUNumber extends UaDataSupport
{
    /**
     * @see UaDataSupport.UaDataSupport
     */
    public UaDataSupportUNumber(String serverURI, String nodeIdRef) throws IllegalArgumentException
    {
        super(serverURI, nodeIdRef);
    }

    @Override
    public Number get(CompletionHolder completionHolder) throws AcsJException
    {
        Object value = super.get(completionHolder);
        if( value == null) {
            return null;
        } else if (value instanceof UnsignedInteger) {
            return ((UnsignedInteger) value).longValue();
        } else  if (value instanceof UnsignedLong) {
            return ((UnsignedLong) value).bigIntegerValue();
        } else if (value instanceof UnsignedShort) {
            return ((UnsignedShort) value).intValue();
        } else if (value instanceof UnsignedByte) {
            return ((UnsignedByte) value).shortValue();
        } 
        // Reached only when the read value is non-null and belongs to none of the four unsigned
        // classes.
        throw generateDefaultAcsException(
                "Get failed: unexpected type " + value.getClass(), completionHolder);
    }

    @Override
    public void set(Object value, CompletionHolder completionHolder) throws AcsJException
    {
        // Stays null for a null argument, so null is forwarded to the base class.
        Object val = null;
        if (value != null) {
            // The Java type alone picks the width written: Integer 300 becomes UnsignedShort 300,
            // whatever width the node has. A Byte or any other type fails.
            if (value instanceof Long) {
                val = UnsignedInteger.valueOf((Long) value);
            } else  if (value instanceof Integer) {
                val = UnsignedShort.valueOf((Integer) value);
            } else if (value instanceof Short) {
                val = UnsignedByte.valueOf(((Short) value).intValue());
            } else if (value instanceof BigInteger) {
                val = UnsignedLong.valueOf((BigInteger) value);
            } else {
                throw generateDefaultAcsException(
                        "Set <" + value + "> failed: unexpected type " + value.getClass(),
                        completionHolder);
            }
        }
        super.set(val, completionHolder);
    }
}
