/*
 * Exposes an OPC UA node that holds an unsigned byte as a Java Integer on read, and hands both
 * reads and writes to UaDataSupport.
 */
package lanvalix.cta.acs.opcua.da.UaDataSupport.extensions;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.stack.builtintypes.UnsignedByte;

import cta.acs.opcua.da.UaDataSupport;

public class UaDataSupportByte extends UaDataSupport {
    public UaDataSupportByte(String serverURI, String nodeIdRef) {
        super(serverURI, nodeIdRef);
    }

    @Override
    public Integer get(CompletionHolder completionHolder) throws AcsJException {
        // A null from the base throws NullPointerException here, and any other type throws
        // ClassCastException.
        return ((UnsignedByte) super.get(completionHolder)).intValue();
    }

    @Override
    public void set(Object val, CompletionHolder completionHolder) throws AcsJException {
        // The value goes to the base as given, with no conversion to UnsignedByte here.
        super.set(val, completionHolder);
    }
}
