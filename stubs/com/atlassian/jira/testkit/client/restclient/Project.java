// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

/** A project as rest/api/2/project lists it. */
public class Project {
    public String self;
    public String id;
    public String key;
    public String name;
}
