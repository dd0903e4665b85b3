/*
 * Converts an input map into an output map by applying a named mapping rule loaded from the
 * resource manager. Each assign copies a source key to a target key, and an assign carrying a rule
 * id converts a nested map, or each map in a list, recursively through the same method.
 */
package bxt.msgp.mapping.conv;

import bxt.msgp.com.IResourceManager;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.mapping.IMappingConverter;
import bxt.msgp.mapping.rule.AssignProperty;
import bxt.msgp.mapping.rule.MappingProperty;
import bxt.msgp.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultMappingConverter implements IMappingConverter {

	private final IResourceManager<MappingProperty> manager;

	public DefaultMappingConverter(IResourceManager<MappingProperty> manager) {
		this.manager = manager;
	}

	@Override
	public Map<String, Object> convert(String name, Map<String, Object> in) throws MSGPException {
		return _convert(name, in);
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> _convert(String name, Map<String, Object> in)
			throws MSGPException {
		// LinkedHashMap keeps output keys in the order of the rule's assigns.
		Map<String, Object> result = new LinkedHashMap<String, Object>();

		MappingProperty mappingProperty = this.manager.get(name);
		if (mappingProperty == null) {
			throw new MSGPException("mapping rule [" + name + "] is not found.");
		}
		for (AssignProperty assign : mappingProperty.getAssigns()) {

			// A missing key and a key mapped to null are both skipped, so the target is absent
			// from the result rather than present with null.
			Object value = in.get(assign.getSource());
			if (value == null) {
				// skip
				continue;
			}

			// Example: an assign with source "items", target "lines" and rule "line", given a list
			// of two maps, yields a new list of two maps, each converted by rule "line".
			if (!StringUtils.isEmpty(assign.getMappingRuleId())) {
				if (value instanceof Map) {
					Map<String, Object> map = (Map<String, Object>) value;
					value = _convert(assign.getMappingRuleId(), map);
				} else if (value instanceof List) {
					List<Object> orginal = (List<Object>) value;
					List<Object> converted = new ArrayList<Object>();
					for (Object map : orginal) {
						converted.add(_convert(assign.getMappingRuleId(), (Map<String, Object>) map));
					}
					value = converted;
				} else {

					// A sub rule on a value that is neither a Map nor a List is rejected instead
					// of copying the value unchanged.
					throw new MSGPException(
							"source field[" + assign.getSource() + "] is not sub layout"
									+ ", don't use assign by sub rule[" + assign.getMappingRuleId());
				}

			}

			// Without a rule id the value is copied as is, so the output shares nested objects
			// with the input.
			result.put(assign.getTarget(), value);
		}
		return result;
	}
}
