/*
 * Parses mapping rule XML into a MappingProperty with StAX events. Both read overloads create an
 * event reader, delegate to _read and close the event reader; _read builds the mapping from a
 * mapping start element and appends one AssignProperty per assign start element. Only start
 * elements matter, so whitespace, text and end elements are ignored and nesting is not checked.
 */
package bxt.msgp.mapping.rule;

import bxt.msgp.com.IFormatReader;
import bxt.msgp.constants.RuleConstants;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.util.CloseableUtils;
import bxt.msgp.util.StringUtils;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads service mapping rules from XML
 */
public class RuleReader implements IFormatReader<MappingProperty> {

	/**
	 * Created once per reader and reused for every read call.
	 */
	private final XMLInputFactory factory;

	final Logger logger = LoggerFactory.getLogger(this.getClass());

	public RuleReader() {
		this.factory = XMLInputFactory.newInstance();
		// no DTDs or external entities in rule files
		this.factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		this.factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

	@Override
	public MappingProperty read(Reader in) throws MSGPException {
		// A null source yields null, which CachedManager.get stores as a null entry.
		if (in == null) {
			return null;
		}

		XMLEventReader eventReader = null;
		MappingProperty mappingProperty = null;
		try {
			eventReader = this.factory.createXMLEventReader(in);
			mappingProperty = _read(eventReader);
		} catch (MSGPException e) {
			throw e;
		} catch (Exception e) {
			throw new MSGPException(e);
		} finally {
			CloseableUtils.tryClose(eventReader);
		}
		return mappingProperty;
	}

	@Override
	public MappingProperty read(InputStream in) throws MSGPException {

		// Same null handling and exception wrapping as the Reader overload; for a byte stream the
		// parser works out the character encoding itself.
		if (in == null) {
			return null;
		}

		XMLEventReader eventReader = null;
		MappingProperty mappingProperty = null;
		try {
			eventReader = this.factory.createXMLEventReader(in);
			mappingProperty = _read(eventReader);
		} catch (MSGPException e) {
			throw e;
		} catch (Exception e) {
			throw new MSGPException(e);
		} finally {
			CloseableUtils.tryClose(eventReader);
		}
		return mappingProperty;
	}

	private MappingProperty _read(XMLEventReader eventReader) throws Exception {

		// Stays null if the document has no mapping element, and then null is returned.
		MappingProperty mappingProperty = null;

		while (eventReader.hasNext()) {

			XMLEvent e = eventReader.nextEvent();

			switch (e.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:

					StartElement element = e.asStartElement();
					// Elements are matched by local name only, so a namespace prefix does not
					// matter. A second mapping element replaces the first along with its assigns.
					if (RuleConstants.ELEMENT_MAPPING.equals(element.getName().getLocalPart())) {
						mappingProperty = createMappingProperty(element);
					} else if (RuleConstants.ELEMENT_ASSIGN
							.equals(element.getName().getLocalPart())) {

						AssignProperty property = createAssignProperty(element);
						// Requires a mapping element earlier in the document; otherwise
						// mappingProperty is null here, and the resulting NullPointerException
						// reaches the caller wrapped in MSGPException.
						mappingProperty.getAssigns().add(property);
					}

					break;
				default:
					break;
			}
		}
		return mappingProperty;
	}

	private MappingProperty createMappingProperty(StartElement element) {
		MappingProperty property = new MappingProperty();
		// Starts with an empty list so _read can append assigns without a null check.
		property.setAssigns(new ArrayList<AssignProperty>());
		Iterator<Attribute> iterator = element.getAttributes();
		while (iterator.hasNext()) {
			Attribute attribute = iterator.next();
			String key = attribute.getName().getLocalPart();
			String value = attribute.getValue();
			// Attributes other than name, source and target are ignored.
			if (RuleConstants.ATTRIBUTE_NAME.equals(key)) {
				property.setName(value);
			} else if (RuleConstants.ATTRIBUTE_SOURCE.equals(key)) {
				property.setSource(value);
			} else if (RuleConstants.ATTRIBUTE_TARGET.equals(key)) {
				property.setTarget(value);
			}
		}
		this.logger.debug("{}", property);

		return property;
	}

	private AssignProperty createAssignProperty(StartElement element) {
		AssignProperty property = new AssignProperty();

		Iterator<Attribute> iterator = element.getAttributes();
		while (iterator.hasNext()) {
			Attribute attribute = iterator.next();
			String key = attribute.getName().getLocalPart();
			String value = attribute.getValue();
			// Empty attribute values are skipped, leaving that field unset as if the attribute
			// were absent.
			if (StringUtils.isEmpty(value)) {
				continue;
			}

			if (RuleConstants.ATTRIBUTE_SOURCE.equals(key)) {
				property.setSource(value);
			} else if (RuleConstants.ATTRIBUTE_TARGET.equals(key)) {
				property.setTarget(value);
			} else if (RuleConstants.ATTRIBUTE_RULE.equals(key)) {
				property.setMappingRuleId(value);
			}
		}
		this.logger.debug("{}", property);
		return property;
	}
}
