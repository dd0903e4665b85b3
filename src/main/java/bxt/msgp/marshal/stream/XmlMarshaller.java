package bxt.msgp.marshal.stream;

import bxt.msgp.com.IResourceManager;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.marshal.IMarshaller;
import bxt.msgp.marshal.layout.MessageProperty;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between XML and a map keyed by element local name, built on StAX. Values are a String,
 * a nested Map, or a List when an element name repeats among siblings.
 */
public class XmlMarshaller implements IMarshaller {

  final Logger logger = LoggerFactory.getLogger(this.getClass());

  private final XMLInputFactory xmlInputFactory;
  private final XMLOutputFactory xmlOutputFactory;

  /**
   * The layout manager is accepted but not kept: this class needs no layout.
   */
  public XmlMarshaller(IResourceManager<MessageProperty> layoutManager) {
    xmlInputFactory = XMLInputFactory.newInstance();
    // DTD support and external entities are turned off, so the input cannot pull in outside
    // content or expand declared entities.
    xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    xmlOutputFactory = XMLOutputFactory.newInstance();
  }

  /**
   * Unmarshal XML into a map of element names to values
   *
   * @param in XML source
   * @return element names mapped to text values, nested maps or lists
   * @throws MSGPException
   */
  public Map<String, Object> unmarshal(Reader in) throws MSGPException {
    try {
      XMLEventReader eventReader = xmlInputFactory.createXMLEventReader(in);
      return readValue(eventReader);
    } catch (MSGPException e1) {
      throw e1;
    } catch (Exception e2) {
      throw new MSGPException(e2);
    }
  }

  /**
   * Unmarshal XML into a map of element names to values
   *
   * @param in XML bytes
   * @param charset XML charset
   * @return element names mapped to text values, nested maps or lists
   * @throws MSGPException
   */
  public Map<String, Object> unmarshal(InputStream in, String charset) throws MSGPException {
    try {
      XMLEventReader eventReader = xmlInputFactory.createXMLEventReader(in, charset);
      return readValue(eventReader);
    } catch (MSGPException e1) {
      throw e1;
    } catch (Exception e2) {
      throw new MSGPException(e2);
    }
  }

  /**
   * Unmarshal XML into a map of element names to values
   *
   * @param in XML bytes
   * @return element names mapped to text values, nested maps or lists
   * @throws MSGPException
   */
  public Map<String, Object> unmarshal(InputStream in) throws MSGPException {
    try {
      XMLEventReader eventReader = xmlInputFactory.createXMLEventReader(in);
      return readValue(eventReader);
    } catch (MSGPException e1) {
      throw e1;
    } catch (Exception e2) {
      throw new MSGPException(e2);
    }
  }

  protected Map<String, Object> readRoot(XMLEventReader eventReader) throws Exception {
    return readValue(eventReader);
  }

  @SuppressWarnings("unchecked")
  protected Map<String, Object> readValue(XMLEventReader eventReader) throws Exception {
    Map<String, Object> result = new LinkedHashMap<>();

    while (eventReader.hasNext()) {
      XMLEvent e = eventReader.nextEvent();

      switch (e.getEventType()) {
      case XMLStreamConstants.START_ELEMENT:
        String key = e.asStartElement().getName().getLocalPart();
        // This call consumes the child's whole subtree, including its end tag, so the loop resumes
        // at the next sibling.
        Object value = getFieldValueWhenRead(eventReader);
        // repeated elements are collected into a list
        if (result.containsKey(key)) {
          // Example: <r><x>1</x><x>2</x><x>3</x></r> first stores x=1, then x=[1,2], then
          // x=[1,2,3]. The order of the document is kept.
          Object oldValue = result.get(key);
          if (oldValue instanceof List) {
            List<Object> list = (List<Object>) oldValue;
            list.add(value);
          } else {
            List<Object> list = new ArrayList<Object>();
            list.add(oldValue);
            list.add(value);
            result.put(key, list);
          }
        } else {
          result.put(key, value);
        }
        break;

      case XMLStreamConstants.END_ELEMENT:
        // This end tag belongs to the enclosing element, because each child's own end tag was
        // already consumed.
        return result;
      }
    }

    return result;
  }

  /**
   * Returns the element's text, a Map if a child element comes first, or null if the input ends
   * before the end tag. An empty element gives "".
   */
  protected Object getFieldValueWhenRead(XMLEventReader eventReader) throws Exception {
    String result = "";

    while (eventReader.hasNext()) {
      // Uses peek so that a child START_ELEMENT stays unread for readValue, which must see it to
      // record the child's key.
      XMLEvent e = eventReader.peek();

      if (e.isStartElement()) {
        // From here on the element is read as a map, so any text before the first child is
        // dropped.
        return readValue(eventReader);
      } else {
        eventReader.nextEvent();
      }

      switch (e.getEventType()) {
      case XMLStreamConstants.CHARACTERS:
        // The parser may split the text into several chunks; they are joined into the whole text.
        result += e.asCharacters().getData();
        break;

      case XMLStreamConstants.END_ELEMENT:
        return result;
      }
    }

    return null;
  }

  /**
   * Marshal a map of element names to values as XML
   *
   * @param out XML destination
   * @param in element names mapped to text values, nested maps or lists
   * @throws MSGPException
   */
  public void marshal(OutputStream out, Map<String, Object> in) throws MSGPException {
    try {
      XMLStreamWriter writer = xmlOutputFactory.createXMLStreamWriter(out);
      writeRoot(writer, in);
    } catch (MSGPException e1) {
      throw e1;
    } catch (Exception e2) {
      throw new MSGPException(e2);
    }
  }

  /**
   * Marshal a map of element names to values as XML
   *
   * @param out XML destination
   * @param encoding XML charset
   * @param in element names mapped to text values, nested maps or lists
   * @throws MSGPException
   */
  public void marshal(OutputStream out, String encoding, Map<String, Object> in) throws MSGPException {
    try {
      XMLStreamWriter writer = xmlOutputFactory.createXMLStreamWriter(out, encoding);
      writeRoot(writer, in);
    } catch (MSGPException e1) {
      throw e1;
    } catch (Exception e2) {
      throw new MSGPException(e2);
    }
  }

  /**
   * Marshal a map of element names to values as XML
   *
   * @param out XML destination
   * @param in element names mapped to text values, nested maps or lists
   * @throws MSGPException
   */
  public void marshal(Writer out, Map<String, Object> in) throws MSGPException {
    try {
      XMLStreamWriter writer = xmlOutputFactory.createXMLStreamWriter(out);
      writeRoot(writer, in);
    } catch (MSGPException e1) {
      throw e1;
    } catch (Exception e2) {
      throw new MSGPException(e2);
    }
  }

  /**
   * Flushes and closes the StAX writer once the whole tree is written. No XML declaration is
   * written here.
   */
  protected void writeRoot(XMLStreamWriter writer, Map<String, Object> data) throws Exception {
    writeValue(writer, data);

    writer.flush();
    writer.close();
  }

  @SuppressWarnings("unchecked")
  protected void writeValue(XMLStreamWriter writer, Map<String, Object> data) throws Exception {
    String key;
    Object value;

    for (Iterator<String> it = data.keySet().iterator(); it.hasNext();) {
      key = it.next();
      value = data.get(key);

      if (value instanceof List) {
        for (Object obj : (List<Object>) value) {
          writeField(writer, key, obj);
        }
      } else {
        writeField(writer, key, value);
      }
    }

  }

  @SuppressWarnings("unchecked")
  protected void writeField(XMLStreamWriter writer, String key, Object value) throws Exception {
    writer.writeStartElement(key);
    if (value instanceof Map) {
      writeValue(writer, (Map<String, Object>) value);
    } else {
      writer.writeCharacters(getFieldValueWhenWrite(value));
    }
    writer.writeEndElement();
  }

  /**
   * Leaf values must be Strings. Any other type fails this cast with a ClassCastException, which
   * the callers wrap in MSGPException.
   */
  protected String getFieldValueWhenWrite(Object value) {
    return (String) value;
  }

  /**
   * Unmarshal message contained in resource
   *
   * @param layoutName layout name (not used)
   * @param in XML bytes
   * @param encoding message charset (if null, default charset will be used)
   * @return element names mapped to text values, nested maps or lists
   * @throws MSGPException
   */
  @Override
  public Map<String, Object> unmarshal(String layoutName, InputStream in, String encoding) throws MSGPException {
    // A null encoding lets the StAX factory detect the charset from the XML itself.
    if (encoding != null) {
      return unmarshal(in, encoding);
    } else {
      return unmarshal(in);
    }
  }

  /**
   * Marshal a map of element names to values as XML
   *
   * @param layoutName layout name (not used)
   * @param out XML destination
   * @param in element names mapped to text values, nested maps or lists
   * @param encoding message charset (if null, default charset will be used)
   * @throws MSGPException
   */
  @Override
  public void marshal(String layoutName, OutputStream out, Map<String, Object> in, String encoding) throws MSGPException {
    if (encoding != null) {
      marshal(out, encoding, in);
    } else {
      marshal(out, in);
    }
  }

}
