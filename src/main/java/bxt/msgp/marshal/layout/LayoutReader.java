/*
 * Parses an XML layout with a StAX event reader into one MessageProperty that holds a list of
 * FieldProperty entries. Both read overloads open an event reader over the source, hand it to
 * _read, and pass it to CloseableUtils.tryClose afterwards. _read walks the events, building the
 * message from a message element and appending one field per field element, with
 * createMessageProperty and createFieldProperty copying the attributes. A message element must
 * come before its field elements, because each field is added to the message built so far.
 */
package bxt.msgp.marshal.layout;

import bxt.msgp.com.IFormatReader;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.util.CloseableUtils;
import bxt.msgp.util.StringUtils;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layout reader.
 */
public class LayoutReader implements IFormatReader<MessageProperty> {
    /**
     * StAX factory
     */
    private final XMLInputFactory factory;
    
    /**
     * logger.
     */
    final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * constructor.
     */
    public LayoutReader() {
        this.factory = XMLInputFactory.newInstance();
        // do not resolve external entities
        this.factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }
    
    @Override
    public MessageProperty read(Reader in) throws MSGPException {
        // A null source yields null rather than an exception, so callers get null here and also
        // when the document has no message element.
        if (in == null) {
            return null;
        }
        XMLEventReader eventReader = null;
        MessageProperty messageProperty = null;
        try {
            eventReader = this.factory.createXMLEventReader(in);
            messageProperty = _read(eventReader);
            
        } catch (MSGPException e1) {
            throw e1;
            
        } catch (Exception e2) {
            // Anything other than MSGPException is wrapped, including XMLStreamException from
            // parsing and a NullPointerException from a field that has no preceding message, so
            // callers only ever catch MSGPException.
            throw new MSGPException(e2);
            
        } finally {
            CloseableUtils.tryClose(eventReader);
        }
        return messageProperty;
    }

    @Override
    public MessageProperty read(InputStream in) throws MSGPException {
        // Same flow as the Reader overload, except the StAX parser works out the character
        // encoding from the bytes or the XML declaration.
        if (in == null) {
            return null;
        }
        XMLEventReader eventReader = null;
        MessageProperty messageProperty = null;
        try {
            eventReader = this.factory.createXMLEventReader(in);
            messageProperty = _read(eventReader);
            
        } catch (MSGPException e1) {
            throw e1;
            
        } catch (Exception e2) {
            throw new MSGPException(e2);
            
        } finally {
            CloseableUtils.tryClose(eventReader);
        }
        return messageProperty;
    }
    
    protected MessageProperty _read(XMLEventReader eventReader) throws Exception {
        // Stays null until a message element is seen; if there are several, each one replaces the
        // previous result, and the last one is returned with only the fields that followed it.
        MessageProperty messageProperty = null;
        while (eventReader.hasNext()) {
            XMLEvent e = eventReader.nextEvent();
            switch (e.getEventType()) {
            case XMLEvent.START_ELEMENT:
                {
                    StartElement element = e.asStartElement();
                    // Elements are matched on local name only, so a namespace prefix is ignored,
                    // and elements with any other name are skipped.
                    if ("message".equals(element.getName().getLocalPart())) {
                        // start message
                        messageProperty = createMessageProperty(element);
                        
                    } else
                    if ("field".equals(element.getName().getLocalPart())) {
                        // start field
                        FieldProperty fieldProperty = createFieldProperty(element);
                        // If a field element comes before any message element, messageProperty is
                        // still null here; the resulting NullPointerException reaches read and
                        // comes out as MSGPException.
                        messageProperty.getFields().add(fieldProperty);
                    }
                }
                break;

            case XMLEvent.CHARACTERS:
            case XMLEvent.ATTRIBUTE:
            case XMLEvent.END_ELEMENT:
            default:
                break;
            }
        }
        return messageProperty;
    }
    
    protected MessageProperty createMessageProperty(StartElement element) {
        MessageProperty messageProperty = new MessageProperty();
        // Starting with an empty list means a message with no field elements returns an empty
        // field list rather than null, and the validator then rejects it as empty.
        messageProperty.setFields(new ArrayList<FieldProperty>());
        Iterator<Attribute> iterator = element.getAttributes();
        while (iterator.hasNext()) {
            Attribute attribute = iterator.next();
            String key = attribute.getName().getLocalPart();
            String value = attribute.getValue();
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            // Only the name attribute is kept; any other attribute of the message element is
            // dropped.
            if ("name".equals(key)) {
                messageProperty.setName(value);
            }
        }
        return messageProperty;
    }
    
    protected FieldProperty createFieldProperty(StartElement element) {
        FieldProperty fieldProperty = new FieldProperty();
        Iterator<Attribute> iterator = element.getAttributes();
        while (iterator.hasNext()) {
            Attribute attribute = iterator.next();
            String key = attribute.getName().getLocalPart();
            String value = attribute.getValue();
            // Empty values are skipped so that the key stays absent: with length="" getLength
            // returns 0 instead of Integer.parseInt failing on an empty string.
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            // Every attribute is stored under its local name, including ones no getter reads;
            // length="10" is kept as the string "10" and is parsed only when getLength is called.
            fieldProperty.set(key, value);
        }
        return fieldProperty;
    }
}
