// Own model: the configuration of the edit-issue automation action, the fields it can edit.
package it.com.tormevex.servicedesk.client.automation;

import java.util.List;

/**
 * Read through the setter. Properties beyond editableFields are skipped, and the list stays null
 * when the answer has none.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class EditIssueConfigResponse {
    private List<EditableField> editableFields;

    public List<EditableField> getEditableFields() { return editableFields; }
    public void setEditableFields(List<EditableField> editableFields) { this.editableFields = editableFields; }

    /**
     * Only the field id is kept from each entry; every other property of it is ignored.
     */
    @org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
    public static class EditableField {
        private String id;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
    }
}
