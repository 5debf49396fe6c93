package lanvalix.cta.acs.opcua.da.UaDataSupport.extensions;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.stack.builtintypes.ByteString;

import cta.acs.opcua.da.UaDataSupport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * CAUTION! The enum value is read from the first entry (index 0) of the byte string.
 * */
public class UaDataSupportByteStringEnum extends UaDataSupport {
    
    public UaDataSupportByteStringEnum(String serverURI, String nodeIdRef) {
        super(serverURI, nodeIdRef);
    }

    @Override
    public Integer get(CompletionHolder completionHolder) throws AcsJException {
        byte[] input = ((ByteString) super.get(completionHolder)).getValue();
        ByteBuffer bb = ByteBuffer.wrap(input);
        bb.order(ByteOrder.LITTLE_ENDIAN);        // enum bytes are in Little-Endian order
        // Reads only the first two bytes, unsigned: {0x02, 0x01} gives 258 and {0x40, 0x9C} gives
        // 40000. Fewer than two bytes throws BufferUnderflowException.
        return Short.toUnsignedInt(bb.getShort());
    }

    @Override
    public void set(Object val, CompletionHolder completionHolder) throws AcsJException {
        // val must be a non-null Integer, or this cast throws.
        int value = (int) val;
        ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
        bb.order(ByteOrder.LITTLE_ENDIAN);        // enum bytes are in Little-Endian order
        // Writes four bytes: 258 becomes {0x02, 0x01, 0x00, 0x00}.
        bb.putInt(value);
        byte[] output = bb.array();
        super.set(output, completionHolder);
    }

}
