/*
 * Mapping rule manager that plugs RuleReader, RuleWriter and RuleValidator into CachedManager with
 * the default cache size of 30, so rules are parsed from and written to XML.
 */
package bxt.msgp.manager.impl;

import bxt.msgp.com.IRepositoryHandler;
import bxt.msgp.manager.CachedManager;
import bxt.msgp.mapping.rule.MappingProperty;
import bxt.msgp.mapping.rule.RuleReader;
import bxt.msgp.mapping.rule.RuleValidator;
import bxt.msgp.mapping.rule.RuleWriter;

/**
 * Service mapping rule manager with caching mechanism. See
 * {@link CachedManager}
 */
public class CachedMappingRuleManager extends CachedManager<MappingProperty> {

	public CachedMappingRuleManager(IRepositoryHandler handler) {
		super(new RuleReader(), new RuleWriter(), new RuleValidator(), handler);
	}
}
