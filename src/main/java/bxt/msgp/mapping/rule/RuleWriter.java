/*
 * Serializes a MappingProperty to the XML that RuleReader parses. Both write overloads create a
 * StAX stream writer and hand it to _write, rethrowing MSGPException and wrapping other failures.
 * The output is a mapping element with name, source and target attributes holding one indented
 * empty assign element per line; no XML declaration is written.
 */
package bxt.msgp.mapping.rule;

import bxt.msgp.com.IFormatWriter;
import bxt.msgp.constants.RuleConstants;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.util.CloseableUtils;
import bxt.msgp.util.StringUtils;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleWriter implements IFormatWriter<MappingProperty> {

	/**
	 * One output factory per writer, reused across calls.
	 */
	private final XMLOutputFactory factory;

	final Logger logger = LoggerFactory.getLogger(this.getClass());

	public RuleWriter() {
		this.factory = XMLOutputFactory.newInstance();
	}

	@Override
	public void write(Writer out, MappingProperty property) throws MSGPException {
		XMLStreamWriter writer = null;
		try {
			writer = this.factory.createXMLStreamWriter(out);
			_write(writer, property);
		} catch (MSGPException e) {
			throw e;
		} catch (Exception e) {
			throw new MSGPException(e);
		} finally {
			CloseableUtils.tryClose(writer);
		}
	}

	@Override
	public void write(OutputStream out, MappingProperty property) throws MSGPException {
		XMLStreamWriter writer = null;
		try {
			writer = this.factory.createXMLStreamWriter(out);
			_write(writer, property);
		} catch (MSGPException e) {
			throw e;
		} catch (Exception e) {
			throw new MSGPException(e);
		} finally {
			CloseableUtils.tryClose(writer);
		}
	}

	protected void _write(XMLStreamWriter writer, MappingProperty property) throws Exception {
		try {
			// Example output: a mapping start tag with name, source and target, a newline, then
			// for each assign four spaces, an empty assign element with source and target and a
			// newline, and finally the end tag and a newline.
			writer.writeStartElement(RuleConstants.ELEMENT_MAPPING);
			writer.writeAttribute(RuleConstants.ATTRIBUTE_NAME, property.getName());
			writer.writeAttribute(RuleConstants.ATTRIBUTE_SOURCE, property.getSource());
			writer.writeAttribute(RuleConstants.ATTRIBUTE_TARGET, property.getTarget());
			// Newlines and indentation are written as character data only for readability;
			// RuleReader ignores them because it reacts only to start elements.
			writer.writeCharacters("\n");

			for (AssignProperty item : property.getAssigns()) {
				writer.writeCharacters(RuleConstants.INDENTATION);
				// Attributes written right after writeEmptyElement belong to that empty element,
				// which is closed when the next content is written.
				writer.writeEmptyElement(RuleConstants.ELEMENT_ASSIGN);
				writer.writeAttribute(RuleConstants.ATTRIBUTE_SOURCE, item.getSource());
				writer.writeAttribute(RuleConstants.ATTRIBUTE_TARGET, item.getTarget());
				// The rule attribute is omitted when there is no sub rule, matching RuleReader,
				// which skips empty attribute values anyway.
				if (!StringUtils.isEmpty(item.getMappingRuleId())) {
					writer.writeAttribute(RuleConstants.ATTRIBUTE_RULE, item.getMappingRuleId());
				}
				writer.writeCharacters("\n");
			}

			writer.writeEndElement();

			writer.writeCharacters("\n");
			// Pushes any buffered output into the target stream before closing.
			writer.flush();
		} finally {
			// The stream writer is closed here even if writing fails.
			writer.close();
		}

	}
}
