/*
 * Tests the mapping side through a CachedMappingRuleManager backed by the in-memory handler. Rules
 * put into the manager are written as text and read back. Broken rules are rejected before
 * anything is stored. The converter copies keys in assign order and applies sub rules to maps and
 * to lists of maps.
 */
package bxt.msgp.mapping;

import static bxt.msgp.Maps.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bxt.msgp.MemoryRepositoryHandler;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.manager.impl.CachedMappingRuleManager;
import bxt.msgp.mapping.rule.MappingProperty;
import bxt.msgp.mapping.rule.RuleReader;
import bxt.msgp.mapping.rule.RuleValidator;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class MappingTest {

	/**
	 * The "missing" assign names a key that no test input holds. Both "lines" and "head" go
	 * through the "line" sub rule.
	 */
	private static final String ORDER = "<mapping name=\"order\" source=\"in\" target=\"out\">\n"
			+ "    <assign source=\"custName\" target=\"name\"/>\n"
			+ "    <assign source=\"missing\" target=\"gone\"/>\n"
			+ "    <assign source=\"lines\" target=\"items\" rule=\"line\"/>\n"
			+ "    <assign source=\"head\" target=\"header\" rule=\"line\"/>\n" + "</mapping>\n";

	private static final String LINE = "<mapping name=\"line\" source=\"l\" target=\"i\">\n"
			+ "    <assign source=\"code\" target=\"sku\"/>\n</mapping>\n";

	private static MappingProperty read(String xml) throws MSGPException {
		return new RuleReader().read(new StringReader(xml));
	}

	/**
	 * Each put validates the parsed rule and stores its text through the handler.
	 */
	private static CachedMappingRuleManager manager(MemoryRepositoryHandler handler) throws MSGPException {
		CachedMappingRuleManager manager = new CachedMappingRuleManager(handler);
		manager.put("order", read(ORDER));
		manager.put("line", read(LINE));
		return manager;
	}

	@Test
	public void rulesAreWrittenAndReadThroughTheHandler() throws Exception {
		MemoryRepositoryHandler handler = new MemoryRepositoryHandler();
		CachedMappingRuleManager manager = manager(handler);
		// The stored text is serialized from the parsed object, so this holds only because ORDER
		// matches that format exactly: four-space indent, self-closing assigns and a trailing
		// newline.
		assertEquals(ORDER, handler.files.get("order"));

		MappingProperty rule = manager.get("order");
		assertEquals("in", rule.getSource());
		assertEquals("out", rule.getTarget());
		assertEquals(4, rule.getAssigns().size());
		// Index 2 is the "lines" assign, and an assign without a rule attribute yields null.
		assertEquals("line", rule.getAssigns().get(2).getMappingRuleId());
		assertNull(rule.getAssigns().get(0).getMappingRuleId());
	}

	@Test
	public void validatorRejectsEachBrokenRule() throws Exception {
		// Each case breaks one rule and is matched by a message fragment. Assign positions in
		// messages count from 1, so the duplicate target on the second assign reports index [2].
		String[][] cases = {
				{"<mapping source=\"s\" target=\"t\"><assign source=\"a\" target=\"b\"/></mapping>", "name is empty"},
				{"<mapping name=\"n\" target=\"t\"><assign source=\"a\" target=\"b\"/></mapping>", "Source is empty"},
				{"<mapping name=\"n\" source=\"s\"><assign source=\"a\" target=\"b\"/></mapping>", "target is empty"},
				{"<mapping name=\"n\" source=\"s\" target=\"t\"></mapping>", "Assign fields is empty"},
				{"<mapping name=\"n\" source=\"s\" target=\"t\"><assign target=\"b\"/></mapping>",
						"index [1],  [Cause message]: mapping rule Source is empty"},
				{"<mapping name=\"n\" source=\"s\" target=\"t\"><assign source=\"a\"/></mapping>",
						"index [1],  [Cause message]: mapping rule target is empty"},
				{"<mapping name=\"n\" source=\"s\" target=\"t\"><assign source=\"a\" target=\"b\"/>"
						+ "<assign source=\"c\" target=\"b\"/></mapping>", "index [2],  [Cause message]: target [b]"}};
		MemoryRepositoryHandler handler = new MemoryRepositoryHandler();
		CachedMappingRuleManager manager = new CachedMappingRuleManager(handler);
		for (String[] c : cases) {
			try {
				// Every case is put under the same name "n", so an accepted case would leave a
				// file behind.
				manager.put("n", read(c[0]));
				fail("accepted " + c[0]);
			} catch (MSGPException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
		// An empty map shows that validation runs before the handler write.
		assertTrue("nothing rejected is stored", handler.files.isEmpty());
		try {
			new RuleValidator().validate(null);
			fail();
		} catch (MSGPException e) {
			assertEquals("MessageProperty is null", e.getMessage());
		}
	}

	@Test
	public void convertCopiesInAssignOrderThroughSubRules() throws Exception {
		IMappingConverter converter = new MessageMappingFactory(manager(new MemoryRepositoryHandler())).create();
		// Input keys start with head, custName comes second, and "missing" is absent. The sub maps
		// carry extra keys ("other", "qty") that the "line" rule does not assign.
		Map<String, Object> in = map("head", map("code", "H", "other", "o"), "custName", "Kim", "lines",
				Arrays.asList(map("code", "A", "qty", "1"), map("code", "B")));

		Map<String, Object> out = converter.convert("order", in);
		// "gone" is absent because its source key is missing. The sub rule keeps only code as sku,
		// so each list element and the header map lose their other keys.
		assertEquals(map("name", "Kim", "items", Arrays.asList(map("sku", "A"), map("sku", "B")), "header",
				map("sku", "H")), out);
		// Output keys follow assign order (name, items, header), not the input order, which starts
		// with head.
		assertEquals(Arrays.asList("name", "items", "header"), Arrays.asList(out.keySet().toArray()));
	}

	@Test
	public void subRuleOnAPlainValueFails() throws Exception {
		IMappingConverter converter = new MessageMappingFactory(manager(new MemoryRepositoryHandler())).create();
		try {
			// "head" holds a String, but its assign names the "line" sub rule, which needs a map.
			converter.convert("order", Collections.<String, Object>singletonMap("head", "plain"));
			fail();
		} catch (MSGPException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("source field[head] is not sub layout"));
		}
	}
}
