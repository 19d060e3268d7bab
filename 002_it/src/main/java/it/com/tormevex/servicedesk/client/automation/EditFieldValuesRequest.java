/*
 * Request body that names one field and maps string keys to lists of strings. @JsonAutoDetect lets
 * Jackson serialize it through its two getters as fieldId and fieldValue.
 */
package it.com.tormevex.servicedesk.client.automation;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
class EditFieldValuesRequest {
    private String fieldId;
    private Map<String, List<String>> fieldValue;

    public EditFieldValuesRequest(final String fieldId, final Map<String, List<String>> fieldValue) {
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
