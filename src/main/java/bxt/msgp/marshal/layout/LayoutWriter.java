/*
 * Writes a MessageProperty back out as layout XML with a StAX stream writer. The output is one
 * message element carrying the name and, inside it, one empty field element per field, each on its
 * own line indented four spaces. Both write overloads create the writer and delegate to _write,
 * wrapping failures that are not MSGPException in MSGPException.
 */
package bxt.msgp.marshal.layout;

import bxt.msgp.com.IFormatWriter;
import bxt.msgp.constants.LayoutConstants;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.util.CloseableUtils;

import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layout writer.
 */
public class LayoutWriter implements IFormatWriter<MessageProperty> {
    
    /**
     * StAX factory
     */
    private final XMLOutputFactory factory;
    
    /**
     * logger.
     */
    final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * constructor.
     */
    public LayoutWriter() {
        this.factory = XMLOutputFactory.newInstance();
    }
    
    @Override
    public void write(Writer out, MessageProperty property) throws MSGPException {
        XMLStreamWriter writer = null;
        try {
            writer = this.factory.createXMLStreamWriter(out);
            
            _write(writer, property);
            
        } catch (MSGPException e1) {
            throw e1;
            
        } catch (Exception e2) {
            throw new MSGPException(e2);
            
        } finally {
            // This runs even when _write fails; closing an XMLStreamWriter does not close the
            // Writer or stream beneath it, so the caller still owns out and must close it.
            CloseableUtils.tryClose(writer);
        }
    }

    @Override
    public void write(OutputStream out, MessageProperty property) throws MSGPException {
        XMLStreamWriter writer = null;
        try {
            // Output bytes are UTF-8, which a reader assumes when no declaration is written.
            writer = this.factory.createXMLStreamWriter(out, StandardCharsets.UTF_8.name());
            
            _write(writer, property);
            
        } catch (MSGPException e1) {
            throw e1;
            
        } catch (Exception e2) {
            throw new MSGPException(e2);
            
        } finally {
            CloseableUtils.tryClose(writer);
        }
    }
    
    protected void _write(XMLStreamWriter writer, MessageProperty property) throws Exception {
        
        try {
            
            // There is no writeStartDocument call, so no XML declaration is written and the output
            // starts directly with the message element.
            writer.writeStartElement("message");
            writer.writeAttribute("name", property.getName());
            writer.writeCharacters("\n");
            
            for (FieldProperty fieldProperty : property.getFields()) {
                writer.writeCharacters("    ");
                writer.writeEmptyElement("field");
                // Attributes are written in the order of LayoutConstants.ATTRIBUTE_LIST, and null
                // values are left out; keys that are not in that list, such as extra attributes
                // kept by LayoutReader, are not written at all.
                for (String key : LayoutConstants.ATTRIBUTE_LIST) {
                    if (fieldProperty.get(key) == null) {
                        continue;
                    }
                    writer.writeAttribute(key, fieldProperty.get(key));
                }
                writer.writeCharacters("\n");
            }
            
            writer.writeEndElement(); // message
            writer.writeCharacters("\n");
            
            // The flush pushes buffered output to out before the writer is closed in the finally
            // block.
            writer.flush();
            
        } finally {
            writer.close();
        }
    }
}
