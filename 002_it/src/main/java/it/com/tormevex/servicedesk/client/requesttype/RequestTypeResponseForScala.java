/*
 * Jackson model of a request type read from the server: name, id, icon, issue type, plain and HTML
 * descriptions, order, project id and groups. The no-argument constructor lets Jackson create it
 * before filling the annotated fields. The four-argument constructor sets only name, description,
 * issue type and icon, leaving id, order and project id at zero and descriptionHtml and groups
 * null. Unknown JSON properties are ignored, so extra fields in a response cause no error.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import it.com.tormevex.servicedesk.client.group.GroupResponse;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class RequestTypeResponseForScala {
    @JsonProperty
    private String name;
    @JsonProperty
    private int id;
    @JsonProperty
    private long icon;
    /**
     * Held as an int, unlike icon and projectId, which are long.
     */
    @JsonProperty
    private int issueType;
    @JsonProperty
    private String description;
    @JsonProperty
    private String descriptionHtml;
    @JsonProperty
    private int order;
    @JsonProperty
    private long projectId;
    /**
     * Reuses the GroupResponse model that RequestTypeClient.getGroupsForRequestType also returns.
     */
    @JsonProperty
    private List<GroupResponse> groups;

    public RequestTypeResponseForScala() {
    }

    public RequestTypeResponseForScala(String name, String description, int issueType, long icon) {
        this.name = name;
        this.description = description;
        this.issueType = issueType;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIssueType(int issueType) {
        this.issueType = issueType;
    }

    public void setIcon(long icon) {
        this.icon = icon;
    }

    /**
     * The parameter name differs from the field, but this sets descriptionHtml.
     */
    public void setDescriptionHtml(String descrHtml) {
        this.descriptionHtml = descrHtml;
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

    public int getIssueType() {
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

    public List<GroupResponse> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupResponse> groups) {
        this.groups = groups;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }
}
