/*
 * Hands out mapping converters; every converter created shares this factory's rule manager and
 * therefore its cache.
 */
package bxt.msgp.mapping;

import bxt.msgp.com.IResourceManager;
import bxt.msgp.mapping.conv.DefaultMappingConverter;
import bxt.msgp.mapping.rule.MappingProperty;

/**
 * Request/Response service propery mapping factory
 *
 */
public class MessageMappingFactory {

	private IResourceManager<MappingProperty> manager;

	public MessageMappingFactory(IResourceManager<MappingProperty> manager) {
		this.manager = manager;
	}

	public IMappingConverter create() {
		return new DefaultMappingConverter(this.manager);
	}
}
