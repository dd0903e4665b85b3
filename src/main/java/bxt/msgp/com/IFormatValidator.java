/*
 * Contract for rejecting an invalid resource by throwing MSGPException before it is stored.
 */
package bxt.msgp.com;

import bxt.msgp.exception.MSGPException;

public interface IFormatValidator<T> {

	public void validate(T property) throws MSGPException;
}
