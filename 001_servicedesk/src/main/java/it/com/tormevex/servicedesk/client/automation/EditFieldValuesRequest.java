/*
 * Request body naming a field and its values, each value key mapping to a list of strings.
 */
package it.com.tormevex.servicedesk.client.automation;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
class EditFieldValuesRequest {
    private String fieldId;
    private Map<String, List<String>> fieldValue;

    /**
     * Callers may pass an empty map to ask only for the field's edit form.
     */
    public EditFieldValuesRequest(String fieldId, Map<String, List<String>> fieldValue) {
        this.fieldId = fieldId;
        this.fieldValue = fieldValue;
    }

    public String getFieldId() {
        return fieldId;
    }

    public Map<String, List<String>> getFieldValue() {
        return fieldValue;
    }
}
