/*
 * Length limits, ASCII byte values and boolean text used by the marshalling code.
 */
package bxt.msgp.constants;

/**
 * Pre-defined constants<br/>
 * It's for marshaller, number range values
 */
public interface MarshallerConstants {

	/**
	 * Long.MAX_VALUE has 19 digits, so this is 18: any 18-digit decimal number fits in a long
	 * without overflow.
	 */
	public static final int MAX_VALUE_LENGTH_FOR_LONG = Long.toString(Long.MAX_VALUE)
			.length() - 1;
	/**
	 * Integer.MAX_VALUE has 10 digits, so this is 9, the longest digit count that always fits in
	 * an int.
	 */
	public static final int MAX_VALUE_LENGTH_FOR_INT = Integer.toString(Integer.MAX_VALUE)
			.length() - 1;

	/**
	 * ASCII codes for space, '0', '.', '-', '+' and ';'.
	 */
	public static final byte WHITESPACE = 0x20;
	public static final byte ZERO = 0x30;
	public static final byte DOT = 0x2e;
	public static final byte MINUS = 0x2d;
	public static final byte PLUS = 0x2b;
	public static final byte SEMICOLON = 0x3b;

	public static final String DEFAULT_BOOLEAN_TRUE = "true";
	public static final String DEFAULT_BOOLEAN_FALSE = "false";
	/**
	 * Evaluates to "true/false".
	 */
	public static final String DEFAULT_BOOLEAN_FORMAT = DEFAULT_BOOLEAN_TRUE + "/"
			+ DEFAULT_BOOLEAN_FALSE;

}
