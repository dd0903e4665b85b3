/*
 * Checked exception used for read, write, validation and mapping failures; each constructor
 * delegates to Exception.
 */
package bxt.msgp.exception;

public class MSGPException extends Exception {

	private static final long serialVersionUID = -1115128429289826758L;

	public MSGPException() {
		super();
	}

	public MSGPException(String message, Throwable cause) {
		super(message, cause);
	}

	public MSGPException(String message) {
		super(message);
	}

	public MSGPException(Throwable cause) {
		super(cause);
	}

}
