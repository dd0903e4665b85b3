/*
 * Closes a stream, a StAX event reader or a StAX stream writer, and keeps any failure from
 * escaping. This makes the methods usable in finally blocks after earlier work has already thrown.
 */
package bxt.msgp.util;

import java.io.Closeable;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Closes streams and StAX readers and writers quietly; null is ignored.
 */
public class CloseableUtils {

	/**
	 * Catches any Exception from close, not only IOException.
	 */
	public static void tryClose(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public static void tryClose(XMLEventReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (XMLStreamException e) {
				// ignore
			}
		}
	}

	public static void tryClose(XMLStreamWriter writer) {
		if (writer != null) {
			try {
				writer.close();
			} catch (XMLStreamException e) {
				// ignore
			}
		}
	}
}
