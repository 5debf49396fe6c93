/*
 * Presents a float node, scalar or array, to callers as a primitive float[] and accepts several
 * array forms for writing. get normalizes whatever the base class read: a single Float becomes a
 * one-element array, and boxed arrays are unboxed. set converts its argument to a Float[] before
 * handing it to the base class. Null passes through in both directions, and any other type raises
 * an AcsJException through the completion holder.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

import org.apache.commons.lang.ArrayUtils;

/**
 * OPC UA get/set Data implementation for float sequences.
 * 
 */
public class UaDataSupportFloats extends UaDataSupport
{

    /**
     * @see UaDataSupport.UaDataSupport
     */
    public UaDataSupportFloats(String serverURI, String... nodeIdRefs) throws IllegalArgumentException
    {
        super(serverURI, nodeIdRefs);
    }

    @Override
    public float[] get(CompletionHolder completionHolder) throws AcsJException
    {
        Object value = super.get(completionHolder);
        if (value == null) {
            return null;
        } else if (value instanceof Float) {
            final float[] res = new float[1];
            res[0] = (Float) value;
            return res;
        } else if (value instanceof Float[]) {
            return ArrayUtils.toPrimitive((Float[]) value);
        } else if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            final float[] resValues = new float[values.length];
            for (int i = 0; i < values.length; i++) {
                final Object ov = values[i];
                if (ov != null) {
                    if (!(ov instanceof Float)) {
                        throw generateDefaultAcsException(
                                "Get failed: unexpected type " + ov.getClass(),
                                completionHolder);
                    }
                    resValues[i] = (Float) ov;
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
            if (value instanceof Float[]) {
                super.set(value, completionHolder);
            } else if (value instanceof float[]) {
                super.set(ArrayUtils.toObject((float[]) value), completionHolder);
            } else if (value instanceof Object[]) {
                Object[] values = (Object[]) value;
                final Float[] resValues = new Float[values.length];
                for (int i = 0; i < resValues.length; i++) {
                    final Object ov = values[i];
                    if (ov != null) {
                        if (!(ov instanceof Float)) {
                            throw generateDefaultAcsException(
                                    "Set <" + ov + "> failed: unexpected type " + ov.getClass(),
                                    completionHolder);
                        }
                        resValues[i] = (Float) ov;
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
