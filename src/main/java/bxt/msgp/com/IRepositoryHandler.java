package bxt.msgp.com;

import bxt.msgp.exception.MSGPException;

import java.io.Reader;

/**
 * Interface for message layout, service mapping, contract validation
 * readerHandle and write Handle.
 */
public interface IRepositoryHandler {

	/**
	 * Returns a reader over the stored resource for the name; the caller closes it.
	 */
	public Reader read(String name) throws MSGPException;

	/**
	 * Stores the already serialized bytes under the name.
	 */
	public void write(String name, byte[] part) throws MSGPException;

	public void delete(String name) throws MSGPException;
}
