package bxt.msgp.util;

/**
 * String helpers for attribute values and fixed-length field text.
 */
public class StringUtils {

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Drops trailing spaces only; leading spaces stay.
	 */
	public static String rtrim(String value) {
		// Null throws NullPointerException. Only ' ' counts, so tabs stay; all spaces gives "".
		int end = value.length();
		while (end > 0 && value.charAt(end - 1) == ' ') {
			end--;
		}
		return value.substring(0, end);
	}
}
