/*
 * Drives the fixed-length marshaller from MessageMarshallerFactory over layouts seeded into the
 * in-memory handler before each test. The "rec" layout covers every field type, a reference array
 * counted by another field and a string array with a literal count. RECORD is the exact text "rec"
 * must produce and read back. Failure tests check the message of the cause wrapped in
 * MSGPException.
 */
package bxt.msgp.marshal.stream;

import static bxt.msgp.Maps.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bxt.msgp.MemoryRepositoryHandler;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.manager.impl.CachedLayoutManager;
import bxt.msgp.marshal.IMarshaller;
import bxt.msgp.marshal.MessageMarshallerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class FixedLengthMarshallerTest {

	/**
	 * The record is 48 characters: 5+4+6+4+1+1+8+2+1, then two 6-character items, then two
	 * 2-character tags. Amounts are zero-filled to the field length with the point counted
	 * ("012.50"), and the sign comes first ("-012"). The id "7" is right-aligned, and the missing
	 * second tag becomes spaces ("x   ").
	 */
	private static final String RECORD = "ab   " + "   7" + "012.50" + "-012" + "Y" + "N" + "20261212" + "AB" + "2"
			+ "A  005" + "B  007" + "x   ";

	private MemoryRepositoryHandler handler;

	private IMarshaller marshaller;

	@Before
	public void setUp() {
		this.handler = new MemoryRepositoryHandler();
		// Each item is 6 characters: a 3-character code and a 3-character qty.
		this.handler.files.put("item", "<message name=\"item\"><field name=\"code\" type=\"string\" length=\"3\"/>"
				+ "<field name=\"qty\" type=\"number\" length=\"3\"/></message>");
		this.handler.files.put("rec", "<message name=\"rec\">"
				+ "<field name=\"name\" type=\"string\" length=\"5\"/>"
				+ "<field name=\"id\" type=\"string\" length=\"4\" align=\"right\"/>"
				+ "<field name=\"amt\" type=\"number\" length=\"6\" decimal=\"2\"/>"
				+ "<field name=\"neg\" type=\"number\" length=\"4\"/>"
				+ "<field name=\"flag\" type=\"boolean\" length=\"1\" format=\"Y/N\"/>"
				+ "<field name=\"off\" type=\"boolean\" length=\"1\" format=\"Y/N\"/>"
				+ "<field name=\"day\" type=\"date\" length=\"8\" format=\"yyyyMMdd\"/>"
				+ "<field name=\"raw\" type=\"binary\" length=\"2\"/>"
				+ "<field name=\"cnt\" type=\"number\" length=\"1\"/>"
				+ "<field name=\"items\" type=\"reference\" refId=\"item\" array=\"cnt\"/>"
				+ "<field name=\"tags\" type=\"string\" length=\"2\" array=\"2\"/></message>");
		// "inner" counts its v array with n, and "outer" embeds one inner without an array
		// attribute.
		this.handler.files.put("inner", "<message name=\"inner\"><field name=\"n\" type=\"number\" length=\"1\"/>"
				+ "<field name=\"v\" type=\"string\" length=\"2\" array=\"n\"/></message>");
		this.handler.files.put("outer", "<message name=\"outer\"><field name=\"id\" type=\"string\" length=\"3\"/>"
				+ "<field name=\"in\" type=\"reference\" refId=\"inner\"/></message>");
		this.marshaller = new MessageMarshallerFactory(new CachedLayoutManager(this.handler)).create("fixed");
	}

	private String marshal(String layout, Map<String, Object> data) throws MSGPException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.marshaller.marshal(layout, out, data, "UTF-8");
		return new String(out.toByteArray());
	}

	private Map<String, Object> unmarshal(String record) throws MSGPException {
		return this.marshaller.unmarshal("rec", new ByteArrayInputStream(record.getBytes()), "UTF-8");
	}

	private void assertFails(String layout, Map<String, Object> data, String message) {
		try {
			marshal(layout, data);
			fail();
		} catch (MSGPException e) {
			// The test's fragment is on the cause's message, since the thrown MSGPException wraps
			// the failure.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(message));
		}
	}

	@Test
	public void marshalsEveryTypeWithReferenceAndLiteralArrays() throws Exception {
		// The qty values arrive as a Long and as a String, and both fill number fields. The tags
		// list has one element against a count of 2.
		Map<String, Object> data = map("name", "ab", "id", "7", "amt", new BigDecimal("12.5"), "neg", -12, "flag",
				true, "off", false, "day", new SimpleDateFormat("yyyyMMdd").parse("20261212"), "raw",
				"AB".getBytes(), "cnt", 2, "items", Arrays.asList(map("code", "A", "qty", 5L), map("code", "B",
						"qty", "7")), "tags", Collections.singletonList("x"));
		assertEquals(RECORD, marshal("rec", data));
	}

	@Test
	public void unmarshalsTheRecordBack() throws Exception {
		Map<String, Object> result = unmarshal(RECORD);
		// The raw bytes are compared apart from the map because map equality compares byte arrays
		// by identity.
		assertArrayEquals("AB".getBytes(), (byte[]) result.remove("raw"));
		// The id keeps its leading spaces ("   7") because only trailing spaces are trimmed.
		// Numbers come back as BigDecimal with the field's scale (12.50), and the empty second tag
		// comes back as "".
		assertEquals(map("name", "ab", "id", "   7", "amt", new BigDecimal("12.50"), "neg", new BigDecimal("-12"),
				"flag", true, "off", false, "day", new SimpleDateFormat("yyyyMMdd").parse("20261212"), "cnt",
				new BigDecimal("2"), "items", Arrays.asList(map("code", "A", "qty", new BigDecimal("5")),
						map("code", "B", "qty", new BigDecimal("7"))), "tags", Arrays.asList("x", "")), result);
		assertEquals(map("code", "A", "qty", new BigDecimal("5")),
				this.marshaller.unmarshal("item", new ByteArrayInputStream("A    5".getBytes()), "UTF-8"));
	}

	@Test
	public void shortRecordFails() throws Exception {
		try {
			// The first nine fields take 32 characters and the first item ends at 38, so the
			// second item, needing up to 44, runs short inside a nested read. The loop walks to
			// the root cause.
			unmarshal(RECORD.substring(0, 40));
			fail();
		} catch (MSGPException e) {
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertTrue(cause.getMessage(), cause.getMessage().startsWith("Insufficient data size"));
		}
	}

	@Test
	public void tooLongOrWrongTypedValuesFail() {
		// "ABCD" has 4 characters against 3, and -123 also becomes 4 characters.
		assertFails("item", map("code", "ABCD"), "buffer overflow : field length [3] < data length [4]");
		assertFails("item", map("qty", -123), "buffer overflow : field length [3] < data length [4]");
		assertFails("item", map("qty", true), "Requried [number types] != Real [java.lang.Boolean]");
		assertFails("rec", map("flag", "Y"), "Requried(Boolean) != Real(java.lang.String)");
		assertFails("outer", map("in", "A"), "Requried(Map) != Real(java.lang.String)");
	}

	@Test
	public void missingReferenceWritesThePaddedLayoutWithEmptyCountedArrays() throws Exception {
		// Without an "in" map, inner is still written: n goes out as 0 and the array it counts
		// gets no entries, giving 3+1 characters.
		assertEquals("abc0", marshal("outer", map("id", "abc")));
	}
}
