/*
 * Exposes a UInt8 node as a Java Short, because 0 to 255 does not fit in a signed byte, whose
 * maximum is 127. get converts an UnsignedByte read to short, and set wraps a Short into an
 * UnsignedByte. Null passes through both ways.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.stack.builtintypes.UnsignedByte;

import cta.acs.opcua.da.UaDataSupport;

/**
 * OPC UA get/set Data implementation for UnsignedByte vs short (or vice versa)
 * 
 */
public class UaDataSupportUInt8 extends UaDataSupport
{

    /**
     * @see UaDataSupport.UaDataSupport
     */
    public UaDataSupportUInt8(String serverURI, String nodeIdRef) throws IllegalArgumentException
    {
        super(serverURI, nodeIdRef);
    }

    @Override
    public Short get(CompletionHolder completionHolder) throws AcsJException
    {
        Object value = super.get(completionHolder);
        if (value == null) {
            return null;
        }
        // Only UnsignedByte is accepted. Unlike the wider unsigned classes, there is no tolerated
        // fallback type, so anything else fails the read.
        if (value instanceof UnsignedByte) {
            return ((UnsignedByte) value).shortValue();
        } else {
            throw generateDefaultAcsException(
                    "Get failed: unexpected type " + value.getClass(), completionHolder);
        }
    }

    @Override
    public void set(Object value, CompletionHolder completionHolder) throws AcsJException
    {
        if (value != null) {
            // Short is the only accepted argument type, and its value goes to UnsignedByte.valueOf
            // as an int.
            if (value instanceof Short) {
                super.set(UnsignedByte.valueOf(((Short) value).intValue()), completionHolder);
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
