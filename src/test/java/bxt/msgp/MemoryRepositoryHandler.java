/*
 * Keeps layout and rule texts in a public map, so tests can seed resources directly and inspect
 * what a manager wrote or deleted.
 */
package bxt.msgp;

import bxt.msgp.com.IRepositoryHandler;

import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The caller's storage for the tests: resource name to text, in memory.
 */
public class MemoryRepositoryHandler implements IRepositoryHandler {

	public final Map<String, String> files = new HashMap<String, String>();

	@Override
	public Reader read(String name) {
		String text = this.files.get(name);
		return text == null ? null : new StringReader(text);
	}

	@Override
	public void write(String name, byte[] part) {
		// Bytes are decoded with the platform default charset.
		this.files.put(name, new String(part, Charset.defaultCharset()));
	}

	@Override
	public void delete(String name) {
		this.files.remove(name);
	}
}
