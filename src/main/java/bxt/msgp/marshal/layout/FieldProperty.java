package bxt.msgp.marshal.layout;

import java.util.HashMap;
import java.util.Map;

/**
 * Layout-field property.
 */
public class FieldProperty {
    /**
     * properties.
     */
    private final Map<String, String> map;
    
    /**
     * default constructor.
     */
    public FieldProperty() {
        // Every attribute, typed or not, lives as a string in this one map, so typed getters parse
        // on each call.
        this.map = new HashMap<String, String>();
    }
    
    /**
     * 
     * @return
     * field name of the layout.
     */
    public String getName() {
        return getMap().get("name");
    }
    
    /**
     * 
     * @param name 
     * layout field-name(attribute).
     */
    public void setName(String name) {
        getMap().put("name", name);
    }
    
    /**
     * 
     * @return 
     * field type of the layout.
     */
    public String getType() {
        return getMap().get("type");
    }
    
    /**
     * 
     * @param type 
     * layout field type(attribute).
     */
    public void setType(String type) {
        getMap().put("type", type);
    }
    
    /**
     * 
     * @return 
     * field description of the layout.
     */
    public String getDesc() {
        return getMap().get("desc");
    }
    
    /**
     * 
     * @param desc 
     * layout field description(attribute).
     */
    public void setDesc(String desc) {
        getMap().put("desc", desc);
    }
    
    /**
     * 
     * @return 
     * field length of the layout.
     */
    public int getLength() {
        // A missing length reads as 0, which the validator rejects for non-reference fields; a
        // non-numeric string throws NumberFormatException here.
        String buf = getMap().get("length");
        if (buf == null) {
            return 0;
        }
        return Integer.parseInt(buf);
    }
    
    /**
     * 
     * @param length 
     * layout field length(attribute).
     */
    public void setLength(int length) {
        // Stored as decimal text, so setLength(12) keeps "12" and getLength() parses it back to
        // 12.
        getMap().put("length", Integer.toString(length));
    }
    
    /**
     * 
     * @return 
     * decimal-place of the layout.
     */
    public int getDecimal() {
        // A missing decimal reads as 0, meaning no decimal places, not an error.
        String buf = getMap().get("decimal");
        if (buf == null) {
            return 0;
        }
        return Integer.parseInt(buf);
    }
    
    /**
     * 
     * @param decimal 
     * layout decimal-place(attribute).
     */
    public void setDecimal(int decimal) {
        getMap().put("decimal", Integer.toString(decimal));
    }
    
    /**
     * 
     * @return 
     * array flag of the layout.
     * fixed number(int format) or field name.
     */
    public String getArray() {
        // Either an integer count such as "3" or the name of an earlier field holding the count;
        // callers must try parsing first.
        return getMap().get("array");
    }
    
    /**
     * 
     * @param array 
     * layout array flag(attribute).
     * fixed number(int format) or field name.
     */
    public void setArray(String array) {
        getMap().put("array", array);
    }
    
    /**
     * 
     * @return 
     * field align of the layout.
     */
    public String getAlign() {
        return getMap().get("align");
    }
    
    /**
     * 
     * @param align 
     * layout field align(attribute).
     */
    public void setAlign(String align) {
        getMap().put("align", align);
    }
    
    /**
     * 
     * @return 
     * field format of the layout.
     */
    public String getFormat() {
        return getMap().get("format");
    }
    
    /**
     * 
     * @param format 
     * layout field format(attribute).
     */
    public void setFormat(String format) {
        getMap().put("format", format);
    }
    
    /**
     * 
     * @return 
     * field reference id of the layout.
     */
    public String getRefId() {
        return getMap().get("refId");
    }
    
    /**
     * 
     * @param refId 
     * layout field reference id(attribute).
     */
    public void setRefId(String refId) {
        getMap().put("refId", refId);
    }
    
    /**
     * 
     * @return 
     * field option of the layout.
     */
    public String getOption() {
        return getMap().get("option");
    }
    
    /**
     * 
     * @param option 
     * layout field option(attribute).
     */
    public void setOption(String option) {
        getMap().put("option", option);
    }
    
    /**
     * set property.
     * 
     * @param key
     * @param value 
     */
    public void set(String key, String value) {
        // Accepts any key, including ones with no typed getter; the reader stores every non-empty
        // XML attribute this way.
        getMap().put(key, value);
    }
    
    /**
     * get property.
     * 
     * @param key 
     * @return 
     */
    public String get(String key) {
        return getMap().get(key);
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("FieldProperty [");
        // Includes the identity string from Object so two fields with equal maps can still be told
        // apart in logs.
        buf.append(super.toString());
        buf.append("] ");
        buf.append(getMap());
        return buf.toString();
    }
    
    /**
     * 
     * @return 
     * property-map.
     */
    private Map<String, String> getMap() {
        return this.map;
    }
}
