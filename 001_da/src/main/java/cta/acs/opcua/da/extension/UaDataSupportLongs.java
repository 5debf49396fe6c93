/*
 * Reads and writes a long node, single value or array, as a primitive long[] for callers. get
 * turns a single Long into a one-element array and unboxes Long[] or mixed Object[] results. set
 * normalizes long[], Long[] and Object[] arguments to a Long[] for the base class. Null passes
 * through unchanged, and values of any other type raise an AcsJException through the completion
 * holder.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

import org.apache.commons.lang.ArrayUtils;

/**
 * OPC UA get/set Data implementation for LongSequence .
 * 
 */
public class UaDataSupportLongs extends UaDataSupport
{

    /**
     * @see UaDataSupport.UaDataSupport
     */
    public UaDataSupportLongs(String serverURI, String... nodeIdRefs) throws IllegalArgumentException
    {
        super(serverURI, nodeIdRefs);
    }

    @Override
    public long[] get(CompletionHolder completionHolder) throws AcsJException
    {
        Object value = super.get(completionHolder);
        if (value == null) {
            return null;
        } else if (value instanceof Long) {
            final long[] res = new long[1];
            res[0] = (Long) value;
            return res;
        } else if (value instanceof Long[]) {
            return ArrayUtils.toPrimitive((Long[])value);
        } else if (value instanceof Object[]) {
            Object[] values = (Object[])value;
            final long[] resValues = new long[values.length];
            for(int i=0;i<values.length;i++) {
            	final Object ov = values[i];
            	if(ov!=null) {
            		if (!(ov instanceof Long)) {
                        throw generateDefaultAcsException(
                                "Get failed: unexpected type " + ov.getClass(),
                                completionHolder);
            		}
            		resValues[i] = (Long) ov;
            	}
            }
            return resValues;
        } else {
            throw generateDefaultAcsException(
                    "Get failed: unexpected type " + value.getClass(), completionHolder);
        }
    }

    @Override
    public void set(Object value, CompletionHolder completionHolder) throws AcsJException
    {
        if (value != null) {
            if (value instanceof Long[]) {
                super.set(value, completionHolder);
            } else if (value instanceof long[]) {
                super.set(ArrayUtils.toObject((long[])value), completionHolder);
            } else if (value instanceof Object[]) {
            	Object[] values = (Object[])value;
            	final Long[] resValues = new Long[values.length];
            	for(int i=0;i<resValues.length;i++) {
            		final Object ov = values[i];
                	if(ov!=null) {
                		if (!(ov instanceof Long)) {
                            throw generateDefaultAcsException(
                                    "Set <" + ov + "> failed: unexpected type " + ov.getClass(),
                                    completionHolder);
                		}
                		resValues[i] = (Long) ov;
                	}
            	}
            	super.set(resValues, completionHolder);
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
