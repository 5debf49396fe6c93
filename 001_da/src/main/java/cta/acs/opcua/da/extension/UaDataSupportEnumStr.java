/*
 * Translates between an IDL enum and the string held by the node. The constructor builds a
 * text-to-ordinal table from the enum once. get looks the read value up in that table and turns
 * the ordinal back into the enum with fromInt, while set writes the argument's toString text.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.IDLEntity;

/**
 * OPC UA get/set Data implementation for enums that need to be translated into/from strings
 * 
 */
public class UaDataSupportEnumStr extends AbstractDataSupportEnum
{
    /**
     * Keys are each enum constant's toString text and values are its ordinal; initiMap is the only
     * writer.
     */
    private final Map<String, Integer> map = new HashMap<>();

    /**
     * @see AbstractDataSupportEnum.AbstractDataSupportEnum
     */
    public UaDataSupportEnumStr(Class<? extends IDLEntity> clazz, String serverURI, String nodeIdRef)
            throws IllegalArgumentException
    {
        super(clazz, serverURI, nodeIdRef);
        initiMap();
    }

    /**
     * Probes ordinals 0, 1, 2 and on through fromInt until a call fails with a BAD_PARAM cause;
     * for a three-constant enum, 0 to 2 are stored and 3 ends the loop. Null results are skipped,
     * repeated text raises InternalError, and any other failure becomes IllegalArgumentException,
     * so construction fails.
     */
    protected void initiMap()
    {
        Object enumValue = null;
        int i = 0;
        do {
            try {
                enumValue = fromInt(i);
                if (enumValue != null) {
                    if (map.put(enumValue.toString(), i) != null) {
                        throw new InternalError("duplicate value: " + enumValue);
                    }
                }
            } catch (InvocationTargetException e) {
                Throwable cause = e.getTargetException();
                if (cause != null && cause instanceof BAD_PARAM) // quite bad, - strong assumption to identify the end
                    break;
                throw new IllegalArgumentException(e);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            i++;
        } while (true);
    }

    @Override
    public Object get(CompletionHolder completionHolder) throws AcsJException
    {
        Object value = super.get(completionHolder);
        try {
            // Any exception from the lookup or from fromInt is reported as a Get failed
            // AcsJException through the completion holder.
            return fromInt(map.get(value));
        } catch (Exception e) {
            throw generateDefaultAcsException("Get failed: " + e.getMessage(),
                    completionHolder);
        }
    }

    @Override
    public void set(Object value, CompletionHolder completionHolder) throws AcsJException
    {
        try {
            // A null value fails on toString inside the try, so it is reported as a failed set.
            super.set(value.toString(), completionHolder);
        } catch (Exception e) {
            throw generateDefaultAcsException(
                    "Set <" + value + "> failed: " + e.getMessage(),
                    completionHolder);
        }
    }

}
