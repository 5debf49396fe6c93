/*
 * Reads an OPC UA node's value through the UaDataSupport base and casts it to an Integer array,
 * while writes go to the base unchanged.
 */
package lanvalix.cta.acs.opcua.da.UaDataSupport.extensions;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

public class UaDataSupportArrayInt32 extends UaDataSupport {
    public UaDataSupportArrayInt32(String serverURI, String nodeIdRef) {
        super(serverURI, nodeIdRef);
    }

    @Override
    public Integer[] get(CompletionHolder completionHolder) throws AcsJException {
        // The cast throws ClassCastException if the base returns anything other than an Integer[],
        // such as an int[].
        return (Integer[]) super.get(completionHolder);
    }

    @Override
    public void set(Object val, CompletionHolder completionHolder) throws AcsJException {
        super.set(val, completionHolder);
    }
}
