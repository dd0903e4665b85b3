package bxt.msgp.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map in access order that drops the least recently used entry past its maximum size.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 4326829162851627306L;

	private final int maxSize;

	public LRUCache(int maxSize) {
		// true selects access order: get moves an entry to the end, so the eldest is the least
		// recently used.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after each put; one entry is dropped when size passes maxSize.
		return size() > this.maxSize;
	}
}
