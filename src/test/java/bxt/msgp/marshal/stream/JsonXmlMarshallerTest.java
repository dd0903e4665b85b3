/*
 * Round-trips JSON and XML through marshallers from the factory, passing a null layout name that
 * these formats accept. It also checks the output of the Xerces XML marshaller directly.
 */
package bxt.msgp.marshal.stream;

import static bxt.msgp.Maps.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bxt.msgp.MemoryRepositoryHandler;
import bxt.msgp.manager.impl.CachedLayoutManager;
import bxt.msgp.marshal.IMarshaller;
import bxt.msgp.marshal.MessageMarshallerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class JsonXmlMarshallerTest {

	private final MessageMarshallerFactory factory = new MessageMarshallerFactory(
			new CachedLayoutManager(new MemoryRepositoryHandler()));

	private static String marshal(IMarshaller marshaller, Map<String, Object> data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		marshaller.marshal(null, out, data, "UTF-8");
		return out.toString("UTF-8");
	}

	private static Map<String, Object> unmarshal(IMarshaller marshaller, String text) throws Exception {
		return marshaller.unmarshal(null, new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8");
	}

	@Test
	public void jsonRoundTripKeepsDecimals() throws Exception {
		IMarshaller json = this.factory.create("json");
		// 1.10 is read as a BigDecimal with scale 2 and key order is kept, so writing it back
		// gives the identical text.
		String text = "{\"a\":1.10,\"b\":[{\"c\":\"x\"}],\"d\":{\"e\":true}}";
		Map<String, Object> data = unmarshal(json, text);
		assertEquals(map("a", new BigDecimal("1.10"), "b", Arrays.asList(map("c", "x")), "d", map("e", true)),
				data);
		assertEquals(text, marshal(json, data));
	}

	@Test
	public void xmlRoundTripGathersRepeatsAndWholeText() throws Exception {
		IMarshaller xml = this.factory.create("xml");
		// The list under x becomes repeated <x> elements, & is escaped as &amp;, and an empty
		// string is written as <e></e>.
		Map<String, Object> data = map("r", map("x", Arrays.asList("1", "2"), "y", map("z", "a & b"), "e", ""));
		String text = "<r><x>1</x><x>2</x><y><z>a &amp; b</z></y><e></e></r>";
		assertEquals(text, marshal(xml, data));
		assertEquals(data, unmarshal(xml, text));
	}

	@Test
	public void noDelimiterMarshallerIsMade() {
		// The delimiter type yields null from the factory instead of a marshaller.
		assertNull(this.factory.create(MessageMarshallerFactory.MSG_DELIMITER));
	}

	@Test
	public void xercesWritesIndentedStandaloneXmlAndGathersEmptyRepeats() throws Exception {
		XmlXercesMarshaller xerces = new XmlXercesMarshaller(null);
		// Output carries a standalone declaration, two-space indentation and a trailing newline.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<r>\n  <x>1</x>\n  <e></e>\n</r>\n",
				marshal(xerces, map("r", map("x", "1", "e", ""))));
		// Repeated x elements are gathered into one list, and the empty <x/> becomes "".
		assertEquals(map("r", map("x", Arrays.asList("1", ""))), unmarshal(xerces, "<r><x>1</x><x/></r>"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xerces.marshal(null, out, map("r", "\u00e9"), "ISO-8859-1");
		// The bytes decode as UTF-8 to é even though ISO-8859-1 was requested.
		assertTrue(out.toString("UTF-8").contains("<r>\u00e9</r>"));
	}
}
