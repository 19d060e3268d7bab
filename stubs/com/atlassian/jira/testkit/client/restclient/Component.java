// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

/** A project component as rest/api/2/component/{id} shows it. */
public class Component {
    public String self;
    public Long id;
    public String name;
    public String description;
}
