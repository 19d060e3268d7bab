// Product test framework (own code): the service desk made for a project (created or enabled).
package com.atlassian.servicedesk.webtest.json.models.projectcreation;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectCreationResponse {
    private Long id;
    private String key;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
}
