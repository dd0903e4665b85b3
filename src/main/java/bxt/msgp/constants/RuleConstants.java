/*
 * Element and attribute names of the mapping rule XML shared by RuleReader and RuleWriter, plus
 * the indentation placed before each assign element.
 */
package bxt.msgp.constants;

public interface RuleConstants {

	public static final String INDENTATION = "    ";

	public static final String ELEMENT_MAPPING = "mapping";

	public static final String ELEMENT_ASSIGN = "assign";

	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_SOURCE = "source";
	public static final String ATTRIBUTE_TARGET = "target";
	public static final String ATTRIBUTE_RULE = "rule";

}
