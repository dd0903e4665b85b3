/*
 * Reads and writes XML through a Xerces DOM instead of the parent's event stream. Unmarshalling
 * parses the whole document, then createMap walks the tree recursively into maps of element names
 * to text, nested maps or lists of repeats. Marshalling first writes the map with the inherited
 * writeRoot into a memory buffer. It then parses that buffer back into a DOM and serializes it
 * with a Transformer to set indentation and the standalone flag. Finally it expands self-closing
 * tags and writes the text to the stream as UTF-8; the Reader and Writer overloads are inherited
 * and skip this path.
 */
package bxt.msgp.marshal.stream;

import bxt.msgp.com.IResourceManager;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.marshal.layout.MessageProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.parsers.DOMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlXercesMarshaller extends XmlMarshaller {

	final Logger logger = LoggerFactory.getLogger(this.getClass());

	public XmlXercesMarshaller(IResourceManager<MessageProperty> layoutManager) {
		super(layoutManager);
	}

	@Override
	public Map<String, Object> unmarshal(InputStream in, String charset) throws MSGPException {
		try {
			DOMParser parser = new DOMParser();
			// With this feature on, any input that declares a DOCTYPE makes the parse throw, and
			// the catch below wraps that in MSGPException.
			parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			InputSource is = new InputSource(in);
			is.setEncoding(charset);
			parser.parse(is);

			Document document = parser.getDocument();
			document.setXmlStandalone(true);

			Map<String, Object> result = new LinkedHashMap<String, Object>();
			// Parsing starts at the document element, so the result holds one key, the root's
			// name, whose value is the rest of the tree.
			createMap(result, document.getDocumentElement(), 1);
			return result;

		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	@Override
	public Map<String, Object> unmarshal(InputStream in) throws MSGPException {
		try {
			// Input with no charset given is read as UTF-8.
			return unmarshal(in, StandardCharsets.UTF_8.name());
		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	/**
	 * Repeated names collapse into a list. For <a><b>1</b><b>2</b></a>, the first b stores "1".
	 * The second finds the key, swaps "1" for the list ["1"] and appends "2", giving {a={b=[1,
	 * 2]}}.
	 */
	@SuppressWarnings("unchecked")
	public static void createMap(Map<String, Object> parentMap, Node node, int depth) {

		String key = node.getNodeName();
		List<Object> currentList = null;

		// repeated elements are collected into a list
		if (parentMap.containsKey(key)) {
			Object oldValue = parentMap.get(key);
			if (oldValue instanceof List) {
				currentList = (List<Object>) oldValue;
			} else {
				currentList = new ArrayList<Object>();
				currentList.add(oldValue);
				parentMap.put(key, currentList);
			}
		}

		if (node.hasChildNodes()) {

			// Only a lone text child counts as a text value. Any other content becomes a nested
			// map, and text placed beside child elements is not kept.
			if (node.getChildNodes().getLength() == 1 && node.getFirstChild().getNodeType() == Node.TEXT_NODE) {
				String value = node.getFirstChild().getNodeValue();
				if (currentList != null) {
					currentList.add(value);
				} else {
					parentMap.put(key, value);
				}

			} else {
				NodeList nodeList = node.getChildNodes();
				Map<String, Object> currentMap = new LinkedHashMap<String, Object>();
				for (int i = 0; i < nodeList.getLength(); i++) {

					Node childNode = nodeList.item(i);
					// Text nodes, such as the indentation between elements, are skipped. Other
					// non-element nodes still recurse under their DOM names; a comment, for
					// example, is stored as "#comment" with an empty value.
					if (childNode.getNodeType() != Node.TEXT_NODE) {
						createMap(currentMap, childNode, depth + 1);
					}
				}
				if (currentList != null) {
					currentList.add(currentMap);
				} else {
					parentMap.put(key, currentMap);
				}

			}

		} else if (currentList != null) {
			currentList.add("");
		} else {
			parentMap.put(key, "");
		}
	}

	/**
	 * Marshal message as indented, standalone XML
	 * 
	 * @param out XML destination
	 * @param in element names mapped to text values, nested maps or lists
	 * @throws MSGPException
	 */
	@Override
	public void marshal(OutputStream out, Map<String, Object> in) throws MSGPException {

		try {
			marshal(out, StandardCharsets.UTF_8.name(), in, true, true);
		} catch (MSGPException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	@Override
	public void marshal(OutputStream out, String encoding, Map<String, Object> in) throws MSGPException {
		try {
			marshal(out, encoding, in, true, true);
		} catch (MSGPException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	/**
	 * Expands self-closing tags into explicit start and end tag pairs.
	 */
	public static String fixClosedTag(ByteArrayOutputStream out) throws IOException {
		String rawXml = new String(out.toByteArray(), StandardCharsets.UTF_8);

		LinkedList<String[]> listTags = new LinkedList<String[]>();

		// Splitting on "<" leaves each tag body in its own piece. For "<a><b/></a>" the pieces are
		// "", "a>", "b/>" and "/a>".
		String[] splittato = rawXml.split("<");
		String prettyXML = "";

		for (int x = 0; x < splittato.length; x++) {
			String tmpStr = splittato[x];
			int indexEnd = tmpStr.indexOf("/>");
			if (indexEnd > -1) {
				// Everything before "/>" is taken as the tag text. For "b/>" that is "b", so
				// "<b/>" is later replaced by "<b></b>" everywhere it appears.
				String nameTag = tmpStr.substring(0, indexEnd);
				String oldTag = "<" + nameTag + "/>";
				String newTag = "<" + nameTag + "></" + nameTag + ">";

				String[] tag = new String[2];
				tag[0] = oldTag;
				tag[1] = newTag;
				listTags.add(tag);
			}
		}

		prettyXML = rawXml;
		for (int y = 0; y < listTags.size(); y++) {
			String[] el = listTags.get(y);
			prettyXML = prettyXML.replace(el[0], el[1]);
		}

		return prettyXML;
	}

	public void marshal(OutputStream out, String encoding, Map<String, Object> in, boolean setStandalone,
			boolean setPrettyPrint) throws MSGPException {

		try {
			ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();

			XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = xmlOutputFactory.createXMLStreamWriter(tempBuffer, encoding);
			// writeRoot flushes and closes the writer, so the buffer holds the complete document
			// before it is read back.
			writeRoot(writer, in);

			DOMParser parser = new DOMParser();

			InputSource is = new InputSource(new ByteArrayInputStream(tempBuffer.toByteArray()));
			// The buffer was written in the given encoding, so the parser reads it the same way.
			is.setEncoding(encoding);

			parser.ignorableWhitespace(null, null);
			parser.parse(is);

			Document document = parser.getDocument();
			document.setXmlStandalone(true);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();

			if (setPrettyPrint) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				// This is the Apache serializer's output property for the indent width, set to two
				// spaces per level.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			} else {
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
			}

			transformer.setOutputProperty(OutputKeys.STANDALONE, setStandalone ? "yes" : "no");

			DOMSource source = new DOMSource(document);

			ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(tempOut);

			transformer.transform(source, result);

			// The transformed bytes are decoded as UTF-8 to expand the tags, and they are written
			// back out as UTF-8.
			String fixClosedXml = fixClosedTag(tempOut);
			Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8.name());
			w.write(fixClosedXml);
			w.close();

		} catch (MSGPException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	@Override
	public Map<String, Object> unmarshal(String layoutName, InputStream in, String encoding) throws MSGPException {
		// A null encoding selects the UTF-8 overload.
		if (encoding != null) {
			return unmarshal(in, encoding);
		} else {
			return unmarshal(in);
		}
	}

	@Override
	public void marshal(String layoutName, OutputStream out, Map<String, Object> in, String encoding)
			throws MSGPException {
		// A null encoding selects the UTF-8 overload, which also turns on standalone and pretty
		// printing.
		if (encoding != null) {
			marshal(out, encoding, in);
		} else {
			marshal(out, in);
		}
	}

}
