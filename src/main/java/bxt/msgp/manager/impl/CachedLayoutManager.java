/*
 * Layout manager that wires the layout reader, writer and validator into CachedManager with the
 * default cache size of 30.
 */
package bxt.msgp.manager.impl;

import bxt.msgp.com.IRepositoryHandler;
import bxt.msgp.manager.CachedManager;
import bxt.msgp.marshal.layout.LayoutReader;
import bxt.msgp.marshal.layout.LayoutValidator4FLD;
import bxt.msgp.marshal.layout.LayoutWriter;
import bxt.msgp.marshal.layout.MessageProperty;

/**
 * Message layout manager with caching mechanism. See {@link CachedManager}
 */
public class CachedLayoutManager extends CachedManager<MessageProperty> {

	public CachedLayoutManager(IRepositoryHandler handler) {
		super(new LayoutReader(), new LayoutWriter(), new LayoutValidator4FLD(), handler);
	}
}
