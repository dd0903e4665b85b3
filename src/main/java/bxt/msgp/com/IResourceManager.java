/*
 * Keyed access to resources: load by id, store under an id, and drop an id.
 */
package bxt.msgp.com;

import bxt.msgp.exception.MSGPException;

public interface IResourceManager<T> {

	public T get(String id) throws MSGPException;

	public void put(String id, T t) throws MSGPException;

	public void invalidate(String id) throws MSGPException;
}
