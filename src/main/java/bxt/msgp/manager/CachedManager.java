/*
 * Combines a repository handler and a format reader, writer and validator with an in-memory map
 * keyed by resource name. get parses a resource from the repository on a cache miss and stores it;
 * put validates, evicts the cached copy and writes the serialized bytes back; invalidate evicts
 * and deletes. Only get fills the map, so after put the next get re-reads what was just written.
 */
package bxt.msgp.manager;

import bxt.msgp.com.IFormatReader;
import bxt.msgp.com.IFormatValidator;
import bxt.msgp.com.IFormatWriter;
import bxt.msgp.com.IRepositoryHandler;
import bxt.msgp.com.IResourceManager;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.util.CloseableUtils;
import bxt.msgp.util.LRUCache;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.util.Map;

/**
 * Base class for cached resources(Message layout, mapping rules, service
 * contract). For fast resource search, it uses LRU caching.
 *
 * @param <T>
 */
public class CachedManager<T> implements IResourceManager<T> {

	/**
	 * Maps a name to its parsed resource; changes to the map are made under the instance lock,
	 * reads are not.
	 */
	protected final Map<String, T> cached;

	protected final IFormatReader<T> formatReader;

	protected final IFormatWriter<T> formatWriter;

	protected final IFormatValidator<T> formatValidator;

	protected final IRepositoryHandler handler;

	public CachedManager(IFormatReader<T> formatReader, IFormatWriter<T> formatWriter,
			IFormatValidator<T> formatValidator, IRepositoryHandler handler) {
		// Default size argument of 30 for the LRUCache.
		this.cached = new LRUCache<String, T>(30);
		this.formatReader = formatReader;
		this.formatWriter = formatWriter;
		this.formatValidator = formatValidator;
		this.handler = handler;
	}

	public CachedManager(IFormatReader<T> formatReader, IFormatWriter<T> formatWriter,
			IFormatValidator<T> formatValidator, IRepositoryHandler handler, int cacheSize) {
		this.cached = new LRUCache<String, T>(cacheSize);
		this.formatReader = formatReader;
		this.formatWriter = formatWriter;
		this.formatValidator = formatValidator;
		this.handler = handler;
	}

	@Override
	public T get(String name) throws MSGPException {
		// A null entry counts as a miss, so a name whose reader produced null is loaded again on
		// every call.
		if (this.cached.get(name) == null) {
			Reader reader = null;
			T property = null;
			try {
				reader = this.handler.read(name);
				property = formatReader.read(reader);
			} finally {
				// The repository reader is closed even if parsing throws; the exception then
				// propagates and nothing is cached.
				CloseableUtils.tryClose(reader);
			}

			synchronized (this) {
				this.cached.put(name, property);
			}
		}

		// Reads the map again rather than returning property, so the caller gets whatever the
		// cache holds after the put.
		return this.cached.get(name);
	}

	@Override
	public void put(String name, T property) throws MSGPException {
		// Validation runs first, so a rejected property leaves both the cache and the repository
		// untouched.
		this.formatValidator.validate(property);

		// The stale copy is dropped instead of replaced; the new one is cached only when get next
		// loads it.
		if (this.cached.get(name) != null) {
			synchronized (this) {
				this.cached.remove(name);
			}
		}

		ByteArrayOutputStream outputStream = null;
		try {
			// 4096 is only the initial buffer size; the stream grows as the writer needs.
			outputStream = new ByteArrayOutputStream(4096);
			this.formatWriter.write(outputStream, property);
			this.handler.write(name, outputStream.toByteArray());
		} finally {
			CloseableUtils.tryClose(outputStream);
		}
	}

	@Override
	public void invalidate(String name) throws MSGPException {
		if (this.cached.get(name) != null) {
			synchronized (this) {
				this.cached.remove(name);
			}
		}

		// The cache entry is removed before the repository delete, so it is gone even if delete
		// throws.
		this.handler.delete(name);

	}
}
