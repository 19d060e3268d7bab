/*
 * Holds one request type as a Jackson-mapped JSON object: because every field carries
 * @JsonProperty, Jackson reads and writes the private fields directly, so the getters and setters
 * serve only Java callers building or inspecting instances.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import com.atlassian.jira.issue.fields.rest.json.beans.IssueTypeJsonBean;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Extra keys in incoming JSON are skipped instead of failing deserialization; keys absent from the
 * JSON leave fields at Java defaults, so strings and issueType stay null and numbers stay 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestTypeResponse {
    @JsonProperty
    private String name;

    @JsonProperty
    private int id;

    @JsonProperty
    private long icon;

    /**
     * The nested issue type object is mapped through Jira's REST issue type bean rather than a
     * local class.
     */
    @JsonProperty
    private IssueTypeJsonBean issueType;

    @JsonProperty
    private String description;

    @JsonProperty
    private String descriptionHtml;

    @JsonProperty
    private int order;

    @JsonProperty
    private long projectId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIssueType(IssueTypeJsonBean issueType) {
        this.issueType = issueType;
    }

    public void setIcon(long icon) {
        this.icon = icon;
    }

    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public IssueTypeJsonBean getIssueType() {
        return issueType;
    }

    public long getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public int getOrder() {
        return order;
    }

    public long getProjectId() {
        return projectId;
    }
}
