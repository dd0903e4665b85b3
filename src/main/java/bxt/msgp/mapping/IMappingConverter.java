package bxt.msgp.mapping;

import bxt.msgp.exception.MSGPException;

import java.util.Map;

/**
 * Turns an input map into an output map keyed by the targets of a named rule.
 */
public interface IMappingConverter {

	/**
	 * @param name
	 *            Mapping rule name
	 * @param input
	 *            request map
	 * @throws MSGPException
	 */
	public Map<String, Object> convert(String name, Map<String, Object> input) throws MSGPException;

}
