// Own model: a workflow status and the name customers see for it.
package it.com.tormevex.servicedesk.client.requesttype;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown properties are ignored. Jackson fills the fields through the setters after calling the
 * no-argument constructor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestStatusMapping {
    private String id;
    /**
     * The status name as the workflow defines it.
     */
    private String original;
    /**
     * The name customers see instead of the original.
     */
    private String custom;

    public RequestStatusMapping() {
    }

    /**
     * Builds an expected mapping directly, or a mapping to send, from all three values.
     */
    public RequestStatusMapping(String id, String original, String custom) {
        this.id = id;
        this.original = original;
        this.custom = custom;
    }

    public String getId() { return id; }
    public String getOriginal() { return original; }
    public String getCustom() { return custom; }

    public void setId(String id) { this.id = id; }
    public void setOriginal(String original) { this.original = original; }
    public void setCustom(String custom) { this.custom = custom; }
}
