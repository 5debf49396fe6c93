/*
 * Exposes an OPC UA unsigned 16-bit node as a Java Integer in the range 0 to 65535, passing reads
 * and writes through UaDataSupport.
 */
package lanvalix.cta.acs.opcua.da.UaDataSupport.extensions;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.stack.builtintypes.UnsignedShort;

import cta.acs.opcua.da.UaDataSupport;

/*
 * CAUTION! This support wraps a non-negative value in the range [0, 65535]
 * */
public class UaDataSupportUnsignedInt16 extends UaDataSupport {
    public UaDataSupportUnsignedInt16(String serverURI, String nodeIdRef) {
        super(serverURI, nodeIdRef);
    }

    @Override
    public Integer get(CompletionHolder completionHolder) throws AcsJException {
        // getValue gives the number as an int, so 65535 reads as 65535 and not -1; any type other
        // than UnsignedShort throws ClassCastException.
        return ((UnsignedShort) super.get(completionHolder)).getValue();
    }

    @Override
    public void set(Object val, CompletionHolder completionHolder) throws AcsJException {
        // No range check or conversion is made here, and the value reaches the base exactly as
        // passed.
        super.set(val, completionHolder);
    }
}
