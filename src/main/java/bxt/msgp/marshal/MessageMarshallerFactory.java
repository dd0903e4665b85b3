package bxt.msgp.marshal;

import bxt.msgp.com.IResourceManager;
import bxt.msgp.marshal.layout.MessageProperty;
import bxt.msgp.marshal.stream.FixedLengthMarshaller;
import bxt.msgp.marshal.stream.JsonMarshaller;
import bxt.msgp.marshal.stream.XmlMarshaller;

/**
 * marshaller factory.
 */
public class MessageMarshallerFactory {
    /**
     * Format keys compared by create(); they are public and non-final, so reassigning one changes
     * which input create() accepts.
     */
    public static String MSG_JSON = "json";
    public static String MSG_XML = "xml";
    public static String MSG_FIXED = "fixed";
    public static String MSG_DELIMITER = "delimiter";
    
    private IResourceManager<MessageProperty> layoutManager;
    
    public MessageMarshallerFactory(IResourceManager<MessageProperty> layoutManager) {
        this.layoutManager = layoutManager;
    }
    
    /**
     * Only "fixed", "json" and "xml" yield a marshaller; delimiter, null or any other value returns
     * null, so callers must check the result.
     */
    public IMarshaller create(String messageFormat) {
        if (MSG_FIXED.equals(messageFormat)) {
            return new FixedLengthMarshaller(layoutManager);
        }
        if (MSG_JSON.equals(messageFormat)) {
            return new JsonMarshaller(layoutManager);
        }
        if (MSG_XML.equals(messageFormat)) {
            return new XmlMarshaller(layoutManager);
        }
        return null;
    }
}
