/*
 * Rejects a mapping rule unless its name, source and target are non-empty and it has at least one
 * assign, then checks each assign in order. The first failure stops validation and is thrown as
 * MSGPException.
 */
package bxt.msgp.mapping.rule;

import bxt.msgp.com.IFormatValidator;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Vaildator for mapping rule
 *
 */
public class RuleValidator implements IFormatValidator<MappingProperty> {

	@Override
	public void validate(MappingProperty property) throws MSGPException {
		if (property == null) {
			throw new MSGPException("MessageProperty is null");
		}
		if (StringUtils.isEmpty(property.getName())) {
			throw new MSGPException("mapping rule name is empty");
		}
		if (StringUtils.isEmpty(property.getSource())) {
			throw new MSGPException("mapping rule Source is empty");
		}
		if (StringUtils.isEmpty(property.getTarget())) {
			throw new MSGPException("mapping rule target is empty");
		}

		if (property.getAssigns() == null || property.getAssigns().size() == 0) {
			throw new MSGPException("Assign fields is empty");
		}

		// 1-based position of the assign being checked, used in the error message; a failure on
		// the third assign reports index [3].
		int index = 0;
		// Targets seen so far, shared across all assigns so a duplicate is found anywhere in the
		// rule.
		Set<String> nameSet = new HashSet<String>();
		for (AssignProperty assign : property.getAssigns()) {
			index++;

			try {
				validateAssignProperty(assign, nameSet);
			} catch (MSGPException e) {
				// Prefixes the assign-level message with its index and keeps the original
				// exception as the cause.
				throw new MSGPException(
						"assign field index [" + index + "],  [Cause message]: " + e.getMessage(),
						e);
			}
		}

	}

	private void validateAssignProperty(AssignProperty assign, Set<String> nameSet)
			throws MSGPException {

		if (StringUtils.isEmpty(assign.getSource())) {
			throw new MSGPException("mapping rule Source is empty");
		}
		if (StringUtils.isEmpty(assign.getTarget())) {
			throw new MSGPException("mapping rule target is empty");
		}
		// Example: assigns a to x, then b to x, fail on the second with target [x] duplicated; two
		// assigns with the same source are allowed.
		if (nameSet.contains(assign.getTarget())) {
			throw new MSGPException("target [" + assign.getTarget() + "] is duplicated assigned.");
		}
		nameSet.add(assign.getTarget());
	}
}
