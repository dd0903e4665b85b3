package bxt.msgp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the ordered message maps that the tests compare.
 */
public class Maps {

	public static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException, a
		// non-String key ClassCastException.
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}
}
