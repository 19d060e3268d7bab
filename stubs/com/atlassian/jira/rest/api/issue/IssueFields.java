// Stand-in for the outside REST API beans library: only the members this suite calls, serialised by Jackson 1.
package com.atlassian.jira.rest.api.issue;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The fields sent to create or edit an issue; custom fields go out as customfield_{id}. */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class IssueFields {
    @JsonProperty private ResourceRef project;
    @JsonProperty("issuetype") private ResourceRef issueType;
    @JsonProperty private String summary;
    @JsonProperty private String description;
    @JsonProperty private ResourceRef reporter;
    @JsonProperty private ResourceRef assignee;
    @JsonProperty private ResourceRef priority;
    @JsonProperty private ResourceRef resolution;
    @JsonProperty private List<String> labels;
    @JsonProperty private List<ResourceRef> components;
    private final Map<String, Object> customFields = new LinkedHashMap<>();

    public IssueFields project(ResourceRef project) {
        this.project = project;
        return this;
    }

    public IssueFields issueType(ResourceRef issueType) {
        this.issueType = issueType;
        return this;
    }

    public IssueFields summary(String summary) {
        this.summary = summary;
        return this;
    }

    public IssueFields description(String description) {
        this.description = description;
        return this;
    }

    public IssueFields reporter(ResourceRef reporter) {
        this.reporter = reporter;
        return this;
    }

    public IssueFields assignee(ResourceRef assignee) {
        this.assignee = assignee;
        return this;
    }

    public IssueFields priority(ResourceRef priority) {
        this.priority = priority;
        return this;
    }

    public IssueFields resolution(ResourceRef resolution) {
        this.resolution = resolution;
        return this;
    }

    public IssueFields labels(List<String> labels) {
        this.labels = labels;
        return this;
    }

    public IssueFields components(ResourceRef... components) {
        this.components = Arrays.asList(components);
        return this;
    }

    public IssueFields customField(Long customFieldId, Object value) {
        customFields.put("customfield_" + customFieldId, value);
        return this;
    }

    /** A multi-value field: the references go out as an array. */
    public IssueFields customField(Long customFieldId, ResourceRef... values) {
        return customField(customFieldId, Arrays.asList(values));
    }

    @JsonAnyGetter
    public Map<String, Object> customFields() {
        return customFields;
    }
}
