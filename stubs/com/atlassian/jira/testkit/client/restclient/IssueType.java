// Stand-in for the outside test-kit library: only the members this suite calls.
package com.atlassian.jira.testkit.client.restclient;

/** An issue type as the REST API shows it. */
public class IssueType {
    public String id;
    public String name;
}
