package bxt.msgp.com;

import bxt.msgp.exception.MSGPException;

import java.io.InputStream;
import java.io.Reader;

/**
 * Registry meta infomation from other data source, file, xml, json and so on.
 * 
 * @param <T>
 */
public interface IFormatReader<T> {

	/**
	 * The concrete reader defines whether a null source yields null or an error; the rule reader
	 * returns null.
	 */
	public T read(Reader reader) throws MSGPException;

	public T read(InputStream in) throws MSGPException;
}
