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
     * @param stgid
     * stgid
     * @param in 
     * source.
     * @param start
     * @return
     * unmarshaled message.
     * @throws MSGPException 
     * thrown when exception occured.
     */
    public Map<String, Object> unmarshal(String stgid, InputStream in, String start) throws MSGPException;
    
    /**
     * 
     * @param stgid
     * stgid
     * @param out 
     * destination.
     * @param message
     * message to write.
     * @param start
     * @throws MSGPException 
     * thrown when exception occured.
     */
    public void marshal(String stgid, OutputStream out, Map<String, Object> message, String start) throws MSGPException;
}
