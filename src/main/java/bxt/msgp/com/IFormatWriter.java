/*
 * Serializes a resource of type T to a character stream or a byte stream.
 */
package bxt.msgp.com;

import bxt.msgp.exception.MSGPException;

import java.io.OutputStream;
import java.io.Writer;

public interface IFormatWriter<T> {

	public void write(Writer writer, T property) throws MSGPException;

	public void write(OutputStream out, T property) throws MSGPException;
}
