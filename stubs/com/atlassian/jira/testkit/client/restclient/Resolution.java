// Stand-in for the outside test-kit library: only the members this suite calls.
package com.atlassian.jira.testkit.client.restclient;

/** An issue resolution as the REST API shows it. */
public class Resolution {
    public String id;
    public String name;
}
