// Own model: a field of a request type.
package it.com.tormevex.servicedesk.client.requesttype.field;

/**
 * Jackson 1 (org.codehaus) fills this class through its setters. ignoreUnknown makes response
 * properties with no matching setter be skipped instead of failing deserialization, so only the
 * seven declared fields are read.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class RequestTypeFieldResponse {
    /**
     * An int, so a response without an id leaves 0 here rather than null.
     */
    private int id;
    private String fieldId;
    private String jiraName;
    private String label;
    private String description;
    /**
     * Primitive booleans fall back to false when the property is absent from the JSON.
     */
    private boolean displayed;
    private boolean sdRequired;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getFieldId() { return fieldId; }
    public void setFieldId(String fieldId) { this.fieldId = fieldId; }
    public String getJiraName() { return jiraName; }
    public void setJiraName(String jiraName) { this.jiraName = jiraName; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isDisplayed() { return displayed; }
    public void setDisplayed(boolean displayed) { this.displayed = displayed; }
    public boolean isSdRequired() { return sdRequired; }
    public void setSdRequired(boolean sdRequired) { this.sdRequired = sdRequired; }
}
