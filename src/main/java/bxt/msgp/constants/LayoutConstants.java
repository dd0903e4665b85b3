/*
 * Names the elements, attributes, type values and alignment values of the message layout format,
 * plus the indentation used when writing it. Two lists group the attribute names and a subset of
 * the type values, so callers can test membership with contains.
 */
package bxt.msgp.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Pre-defined element and attribute names and constants
 */
public interface LayoutConstants {

	public static final String ELEMENT_MESSAGE = "message";

	public static final String ELEMENT_FIELD = "field";

	public static final String ATTRIBUTE_NAME = "name";

	public static final String ATTRIBUTE_TYPE = "type";

	public static final String ATTRIBUTE_DESC = "desc";

	public static final String ATTRIBUTE_LENGTH = "length";

	public static final String ATTRIBUTE_DECIMAL = "decimal";

	public static final String ATTRIBUTE_ARRAY = "array";
	public static final String ATTRIBUTE_ALIGN = "align";
	public static final String ATTRIBUTE_FORMAT = "format";
	public static final String ATTRIBUTE_REF_ID = "refId";
	public static final String ATTRIBUTE_OPTION = "option";
	/**
	 * Double-brace initialization: an anonymous ArrayList subclass fills itself in an instance
	 * initializer, which is why it carries its own serialVersionUID. It holds all ten attribute
	 * names declared above, in the order added here.
	 */
	public static final List<String> ATTRIBUTE_LIST = new ArrayList<String>() {
		private static final long serialVersionUID = 3149278051100625212L;

		{
			add(ATTRIBUTE_NAME);
			add(ATTRIBUTE_TYPE);
			add(ATTRIBUTE_DESC);
			add(ATTRIBUTE_LENGTH);
			add(ATTRIBUTE_DECIMAL);
			add(ATTRIBUTE_ARRAY);
			add(ATTRIBUTE_REF_ID);
			add(ATTRIBUTE_ALIGN);
			add(ATTRIBUTE_FORMAT);
			add(ATTRIBUTE_OPTION);
		}
	};

	public static final String INDENTATION = "    ";

	public static final String VAL_TYPE_STRING = "string";
	public static final String VAL_TYPE_NUMBER = "number";
	public static final String VAL_TYPE_REFERENCE = "reference";

	public static final String VAL_TYPE_BINARY = "binary";
	public static final String VAL_TYPE_BOOLEAN = "boolean";
	public static final String VAL_TYPE_DATE = "date";

	/**
	 * Holds only string, number and reference; the binary, boolean and date values declared above
	 * are not in this list.
	 */
	public static final List<String> TYPE_LIST = new ArrayList<String>() {
		private static final long serialVersionUID = -7714718294717822406L;

		{
			add(VAL_TYPE_STRING);
			add(VAL_TYPE_NUMBER);
			add(VAL_TYPE_REFERENCE);
		}
	};

	public static final String VAL_ALIGN_LEFT = "left";
	public static final String VAL_ALIGN_RIGHT = "right";
}
