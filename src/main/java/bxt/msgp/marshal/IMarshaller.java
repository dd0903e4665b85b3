package bxt.msgp.marshal;

import bxt.msgp.exception.MSGPException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * marshaller interface.
 */
public interface IMarshaller {
    /**
     * 
     * @param layoutName
     * layout name.
     * @param in 
     * source.
     * @param encoding
     * @return
     * unmarshaled message.
     * @throws MSGPException 
     * thrown when exception occured.
     */
    public Map<String, Object> unmarshal(String layoutName, InputStream in, String encoding) throws MSGPException;
    
    /**
     * 
     * @param layoutName
     * layout name.
     * @param out 
     * destination.
     * @param message
     * message to write.
     * @param encoding
     * @throws MSGPException 
     * thrown when exception occured.
     */
    public void marshal(String layoutName, OutputStream out, Map<String, Object> message, String encoding) throws MSGPException;
}
