/*
 * Builds an XML-style message layout as text in a single buffer. start opens a message element,
 * and each field is written as appendField, then any setField attributes, then endField. end
 * closes the message, and toString returns the text so far. Every method only appends, so callers
 * must keep this order to get well-formed output.
 */
package bxt.msgp.util;

public class LayoutBuilder
{
	StringBuilder builder = new StringBuilder();
	
	public void clear() 
	{
		// Swaps in a new buffer, so later calls start from empty text.
		builder = new StringBuilder();
	}
	
	@Override
	public String toString() 
	{
		return builder.toString();
	}
	
	public LayoutBuilder start(String layoutId)
	{
		builder.append("<message name=\"").append(layoutId).append("\">").append('\n');
		return this;
	}
	
	public LayoutBuilder end() 
	{
		builder.append("</message>");
		return this;
	}
	
	public LayoutBuilder appendField(String fieldName)
	{
		// Leaves the tag open for attributes, each ending in a space;
		// appendField("id").setFieldLength(4).endField() yields `    <field name="id" length="4"
		// />`.
		builder.append("    <field name=\"").append(fieldName).append("\" ");
		return this;
	}

	public LayoutBuilder setFieldType(String type)
	{
		builder.append("type=\"").append(type).append("\" ");
		return this;
	}
	
	public LayoutBuilder setFieldFormat(String format)
	{
		builder.append("format=\"").append(format).append("\" ");
		return this;
	}
	
	public LayoutBuilder setFieldDesc(String desc)
	{
		builder.append("desc=\"").append(desc).append("\" ");
		return this;
	}
	
	public LayoutBuilder setFieldLength(int length)
	{
		builder.append("length=\"").append(length).append("\" ");
		return this;
	}
	
	public LayoutBuilder setFieldDecimal(int decimal)
	{
		builder.append("decimal=\"").append(decimal).append("\" ");
		return this;
	}
	
	public LayoutBuilder setFieldArray(int array)
	{
		builder.append("array=\"").append(array).append("\" ");
		return this;
	}

	/**
	 * Writes the same array attribute as the int overload, taking the value as text.
	 */
	public LayoutBuilder setFieldArray(String array)
	{
		builder.append("array=\"").append(array).append("\" ");
		return this;
	}
	
	public LayoutBuilder setFieldAlign(String align)
	{
		builder.append("align=\"").append(align).append("\" ");
		return this;
	}
	
	public LayoutBuilder setFieldOption(String option)
	{
		builder.append("option=\"").append(option).append("\" ");
		return this;
	}
	
	public LayoutBuilder setFieldRefId(String refId)
	{
		builder.append("refId=\"").append(refId).append("\" ");
		return this;
	}

	public LayoutBuilder endField()
	{
		// Self-closes the open field tag; the newline puts each field on its own line.
		builder.append("/>").append('\n');
		return this;
	}
}
