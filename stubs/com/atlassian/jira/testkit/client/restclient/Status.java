// Stand-in for the outside test-kit library: only the members this suite calls.
package com.atlassian.jira.testkit.client.restclient;

import org.codehaus.jackson.annotate.JsonProperty;

/** An issue status as the REST API shows it. */
public class Status {
    @JsonProperty private String id;
    @JsonProperty private String name;

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Status{id=" + id + ", name=" + name + "}";
    }
}
