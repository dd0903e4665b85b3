/*
 * Holds one parsed message layout: its name and the field definitions in the order they sit in the
 * record. The setters do no checking, so the field list may be null or empty until a validator
 * runs.
 */
package bxt.msgp.marshal.layout;

import java.util.List;

/**
 * Message layout: its name and its fields in record order.
 */
public class MessageProperty {
    /**
     * layout name.
     */
    private String name;
    
    /**
     * fields of the layout.
     */
    private List<FieldProperty> fields;
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public List<FieldProperty> getFields() {
        return this.fields;
    }
    
    public void setFields(List<FieldProperty> fields) {
        this.fields = fields;
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("MessageProperty [");
        // Object's toString adds the class name and identity hash, so two layouts with equal
        // contents print differently.
        buf.append(super.toString());
        buf.append("] name=");
        buf.append(this.name);
        buf.append(", fields=");
        buf.append(this.fields);
        return buf.toString();
    }
}
