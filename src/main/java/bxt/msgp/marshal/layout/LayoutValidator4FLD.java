/*
 * Checks a parsed layout before it is used. validate rejects a null or unnamed message and an
 * empty field list, then runs validateField over each field in order, sharing one map of the names
 * seen so far. This shared map lets validateField detect duplicate names and resolve array counts
 * that refer to an earlier field. The first failing field stops validation.
 */
package bxt.msgp.marshal.layout;

import bxt.msgp.com.IFormatValidator;
import bxt.msgp.constants.LayoutConstants;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * FLD layout(MessageProperty) validator.
 */
public class LayoutValidator4FLD implements IFormatValidator<MessageProperty> {
    
    @Override
    public void validate(MessageProperty property) throws MSGPException {
        
        if (property == null) {
            throw new MSGPException("MessageProperty is null.");
        }
        if (StringUtils.isEmpty(property.getName())) {
            throw new MSGPException("property name is empty.");
        }
        if (property.getFields() == null || property.getFields().size() == 0) {
            throw new MSGPException("fields is empty.");
        }
        
        Map<String, FieldProperty> nameSet = new HashMap<String, FieldProperty>();
        
        int index = 0;
        for (FieldProperty field : property.getFields()) {
            // The index is 1-based and is incremented before the check, so a failure in the third
            // field reports index [3].
            index++;
            try {
                validateField(field, nameSet);
                
            } catch (MSGPException e) {
                // The field's own error text is kept inside the new message, and that exception is
                // chained as the cause.
                throw new MSGPException("Field index [" + index + "], name [" + field.getName() + "] Cause message: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * validate field property.
     * 
     * @param field
     * @param nameSet
     * @throws MSGPException 
     * thrown when validate error occured.
     */
    protected void validateField(FieldProperty field, Map<String, FieldProperty> nameSet) throws MSGPException {
        if (StringUtils.isEmpty(field.getName())) {
            throw new MSGPException("field id is empty.");
        }
        if (nameSet.get(field.getName()) != null) {
            throw new MSGPException("duplicated field id [" + field.getName() + "]");
        }
        
        // The name is recorded before the type checks so that later fields can use it as an array
        // count.
        nameSet.put(field.getName(), field);
        
        if (StringUtils.isEmpty(field.getType())) {
            throw new MSGPException("field type is empty.");
        }
        if (! LayoutConstants.TYPE_LIST.contains(field.getType())) {
            throw new MSGPException("unknown Type [" + field.getType() + "]");
        }
        
        // Reference fields take their layout from refId, so length and decimal are not checked for
        // them.
        if ("reference".equals(field.getType())) {
            if (StringUtils.isEmpty(field.getRefId())) {
                throw new MSGPException("reference id is empty (Type is REFERENCE) ");
            }
        } else {
            // A missing length attribute reads as 0 and fails here; a non-numeric length makes
            // getLength throw NumberFormatException, which is not an MSGPException and so escapes
            // validate without the index prefix.
            if (field.getLength() <= 0) {
                throw new MSGPException("length [" + field.getLength() + "] is empty or minus value.");
            }
            if (field.getDecimal() < 0) {
                throw new MSGPException("decimal [" + field.getDecimal() + "] is minus value.");
            }
            // decimal must be strictly smaller than length: length 5 with decimal 2 passes, and
            // length 5 with decimal 5 fails.
            if (field.getLength() <= field.getDecimal()) {
                throw new MSGPException("decimal [" + field.getDecimal() + "] is bigger than length [" + field.getLength() + "]");
            }
        }
        
        if (! StringUtils.isEmpty(field.getArray())) {
            try {
                // Any string that parseInt accepts counts as a fixed count, so "3" passes without
                // looking at any other field.
                Integer.parseInt(field.getArray());
            } catch (NumberFormatException e) {
                // An array name must match an earlier field of number type.
                FieldProperty numberField = nameSet.get(field.getArray());
                if (numberField == null || ! "number".equals(numberField.getType())) {
                    throw new MSGPException("array value [" + field.getArray() + "] is not number nor previous number type field name.");
                }
            }
        }
    }
}
