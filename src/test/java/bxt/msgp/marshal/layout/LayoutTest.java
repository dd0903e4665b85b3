/*
 * Tests layout parsing, writing, validation and caching against in-memory text. LayoutReader turns
 * message XML into MessageProperty objects, and LayoutWriter turns them back into text with a
 * fixed attribute order. LayoutValidator4FLD applies the fixed-length rules. CachedLayoutManager
 * validates each layout on put, writes it through to the handler and serves later reads from its
 * cache.
 */
package bxt.msgp.marshal.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bxt.msgp.MemoryRepositoryHandler;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.manager.impl.CachedLayoutManager;
import bxt.msgp.util.LayoutBuilder;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class LayoutTest {

	private static final String LAYOUT = "<message name=\"m\">\n"
			+ "    <field name=\"a\" type=\"string\" length=\"5\"/>\n</message>\n";

	private static MessageProperty read(String xml) throws MSGPException {
		return new LayoutReader().read(new StringReader(xml));
	}

	@Test
	public void readsAndWritesListedAttributesInListOrder() throws Exception {
		// Attributes are given in reverse of the writer's order, plus an unknown "extra"
		// attribute.
		MessageProperty property = read("<message name=\"m\"><field option=\"o\" format=\"f\" align=\"right\""
				+ " refId=\"r\" array=\"2\" decimal=\"1\" length=\"4\" desc=\"d\" type=\"number\" name=\"n\""
				+ " extra=\"x\"/><field name=\"s\" type=\"string\" length=\"1\"/></message>");
		assertEquals("m", property.getName());
		FieldProperty field = property.getFields().get(0);
		assertEquals(4, field.getLength());
		assertEquals(1, field.getDecimal());
		// The reader keeps unknown attributes, and get returns them by name.
		assertEquals("x", field.get("extra"));

		StringWriter out = new StringWriter();
		new LayoutWriter().write(out, property);
		// The writer emits known attributes in one order (name, type, desc, length, decimal,
		// array, refId, align, format, option) and leaves out "extra". Unset attributes, as on
		// field "s", are not written.
		assertEquals("<message name=\"m\">\n"
				+ "    <field name=\"n\" type=\"number\" desc=\"d\" length=\"4\" decimal=\"1\" array=\"2\""
				+ " refId=\"r\" align=\"right\" format=\"f\" option=\"o\"/>\n"
				+ "    <field name=\"s\" type=\"string\" length=\"1\"/>\n</message>\n", out.toString());
	}

	@Test
	public void validatorRejectsEachBrokenRule() throws Exception {
		// A reference field needs a refId but no length. An array naming a field is rejected when
		// that field is a string ("a") or when it comes later in the layout ("n" after "b").
		String[][] cases = {
				{"<message><field name=\"a\" type=\"string\" length=\"1\"/></message>", "property name is empty"},
				{"<message name=\"m\"></message>", "fields is empty"},
				{"<message name=\"m\"><field type=\"string\" length=\"1\"/></message>", "field id is empty"},
				{"<message name=\"m\"><field name=\"a\" type=\"string\" length=\"1\"/>"
						+ "<field name=\"a\" type=\"string\" length=\"1\"/></message>", "duplicated field id [a]"},
				{"<message name=\"m\"><field name=\"a\" length=\"1\"/></message>", "field type is empty"},
				{"<message name=\"m\"><field name=\"a\" type=\"text\" length=\"1\"/></message>", "unknown Type [text]"},
				{"<message name=\"m\"><field name=\"a\" type=\"string\"/></message>", "length [0]"},
				{"<message name=\"m\"><field name=\"a\" type=\"number\" length=\"3\" decimal=\"-1\"/></message>",
						"decimal [-1] is minus"},
				{"<message name=\"m\"><field name=\"a\" type=\"number\" length=\"3\" decimal=\"3\"/></message>",
						"decimal [3] is bigger than length [3]"},
				{"<message name=\"m\"><field name=\"a\" type=\"reference\"/></message>", "reference id is empty"},
				{"<message name=\"m\"><field name=\"a\" type=\"string\" length=\"1\"/>"
						+ "<field name=\"b\" type=\"string\" length=\"1\" array=\"a\"/></message>", "array value [a]"},
				{"<message name=\"m\"><field name=\"b\" type=\"string\" length=\"1\" array=\"n\"/>"
						+ "<field name=\"n\" type=\"number\" length=\"1\"/></message>", "array value [n]"}};
		LayoutValidator4FLD validator = new LayoutValidator4FLD();
		for (String[] c : cases) {
			try {
				validator.validate(read(c[0]));
				fail("accepted " + c[0]);
			} catch (MSGPException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
		// a count field that is a number, a literal count and a reference pass
		validator.validate(read("<message name=\"m\"><field name=\"n\" type=\"number\" length=\"1\"/>"
				+ "<field name=\"b\" type=\"string\" length=\"1\" array=\"n\"/>"
				+ "<field name=\"c\" type=\"reference\" refId=\"x\" array=\"2\"/></message>"));
	}

	@Test
	public void builderTextIsReadByLayoutReader() throws Exception {
		// Builder output is parsed by the reader to prove that the builder writes decimal, align,
		// refId and array as attributes the reader accepts.
		String xml = new LayoutBuilder().start("m").appendField("n").setFieldType("number").setFieldLength(6)
				.setFieldDecimal(2).setFieldAlign("right").endField().appendField("r").setFieldType("reference")
				.setFieldRefId("sub").setFieldArray("n").endField().end().toString();
		MessageProperty property = read(xml);
		assertEquals("m", property.getName());
		assertEquals(2, property.getFields().size());
		assertEquals(2, property.getFields().get(0).getDecimal());
		assertEquals("right", property.getFields().get(0).getAlign());
		assertEquals("sub", property.getFields().get(1).getRefId());
		assertEquals("n", property.getFields().get(1).getArray());
	}

	@Test
	public void managerCachesWritesThroughAndInvalidates() throws Exception {
		MemoryRepositoryHandler handler = new MemoryRepositoryHandler();
		CachedLayoutManager manager = new CachedLayoutManager(handler);
		// put validates the layout and stores text equal to LAYOUT through the handler.
		manager.put("m", read(LAYOUT));
		assertEquals(LAYOUT, handler.files.get("m"));

		assertEquals(5, manager.get("m").getFields().get(0).getLength());
		// Changing the stored text after the first get does not affect later gets, which come from
		// the cache.
		handler.files.put("m", LAYOUT.replace("5", "7"));
		assertEquals("served from the cache", 5, manager.get("m").getFields().get(0).getLength());

		manager.put("m", read(LAYOUT.replace("5", "9")));
		assertEquals("put drops the cached copy", 9, manager.get("m").getFields().get(0).getLength());

		try {
			// The type "text" fails validation, so the stored file keeps the length-9 version.
			manager.put("m", read(LAYOUT.replace("string", "text")));
			fail();
		} catch (MSGPException e) {
			assertEquals("an invalid layout is not stored", LAYOUT.replace("5", "9"), handler.files.get("m"));
		}

		// invalidate removes the stored text as well as the cached copy, so the handler's read
		// returns null for "m".
		manager.invalidate("m");
		assertTrue(handler.files.isEmpty());
		assertNull(manager.get("m"));
	}
}
