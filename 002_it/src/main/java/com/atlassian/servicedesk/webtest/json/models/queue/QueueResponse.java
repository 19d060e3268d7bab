// Product test framework (own code): a queue of a project, with its JQL (as given and as limited to the project) and columns.
package com.atlassian.servicedesk.webtest.json.models.queue;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QueueResponse {
    private Long id;
    private String name;
    private String jql;
    private String completeJql;
    private String projectKey;
    private List<String> columns;

    public Long getId() { return id; }
    public String getName() { return name; }
    public String getJql() { return jql; }
    public String getCompleteJql() { return completeJql; }
    public String getProjectKey() { return projectKey; }
    public List<String> getColumns() { return columns; }

    public void setId(Long id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setJql(String jql) { this.jql = jql; }
    public void setCompleteJql(String completeJql) { this.completeJql = completeJql; }
    public void setProjectKey(String projectKey) { this.projectKey = projectKey; }
    public void setColumns(List<String> columns) { this.columns = columns; }
}
