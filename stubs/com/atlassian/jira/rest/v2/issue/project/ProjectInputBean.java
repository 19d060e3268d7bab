// Stand-in for the outside REST API beans library: only the members this suite calls, serialised by Jackson 1.
package com.atlassian.jira.rest.v2.issue.project;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/** The body of POST rest/api/2/project. */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ProjectInputBean {
    @JsonProperty private String key;
    @JsonProperty private String name;
    @JsonProperty private String description;
    @JsonProperty private String projectTemplateKey;
    @JsonProperty("lead") private String leadName;

    public static Builder builder() {
        return new Builder();
    }

    public String getKey() {
        return key;
    }

    /** Builds a project input. */
    public static class Builder {
        private final ProjectInputBean bean = new ProjectInputBean();

        public Builder setKey(String key) {
            bean.key = key;
            return this;
        }

        public Builder setName(String name) {
            bean.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            bean.description = description;
            return this;
        }

        public Builder setProjectTemplateKey(String projectTemplateKey) {
            bean.projectTemplateKey = projectTemplateKey;
            return this;
        }

        public Builder setLeadName(String leadName) {
            bean.leadName = leadName;
            return this;
        }

        public ProjectInputBean build() {
            // This gives back the one bean the builder fills, so setters called after build still
            // change it. The library's builder makes a new bean on each build.
            return bean;
        }
    }
}
