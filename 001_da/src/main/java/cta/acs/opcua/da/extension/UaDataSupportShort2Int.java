package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

/**
 * OPC UA get/set Data implementation that reads short values
 * (java.lang.Short) as java.lang.Integer
 * 
 */
public class UaDataSupportShort2Int extends UaDataSupport 
{

    /**
     * @see UaDataSupport.UaDataSupport
     */
    public UaDataSupportShort2Int(String serverURI, String nodeIdRef)
            throws IllegalArgumentException
    {
        super(serverURI, nodeIdRef);
    }

    /**
     * Get Data from OPC UA. Special (!) reading for Short to Integer
     */
    @Override
    public  Integer get(CompletionHolder completionHolder) throws AcsJException
    { 
    	// Only a Short from the server is accepted. It is widened to Integer, so the range stays
    	// -32768..32767.
    	Object value = super.get(completionHolder);
        if(value == null) {
        	return null;
        } 
        if (value instanceof Short) {
            return ((Short) value).intValue();
        } else {
            throw generateDefaultAcsException(
                    "Get failed: unexpected type " + value.getClass(), completionHolder);
        }
    }

    /**
     * Set Data to OPC UA.
     */
    @Override
    public void set(Object value, CompletionHolder completionHolder) throws AcsJException
    {
        // The argument must be a Short, or an Integer in the short range as get returns it, and is
        // written as the node's short. Null is passed through.
        if (value != null) {
            if (!(value instanceof Short || value instanceof Integer && ((Integer) value).shortValue() == (Integer) value)) {
                throw generateDefaultAcsException(
                        "Set <" + value + "> failed: unexpected type " + value.getClass(),
                        completionHolder);
            }
            super.set(((Number) value).shortValue(), completionHolder);
        } else {
            super.set(null, completionHolder);
        }
    }
}
