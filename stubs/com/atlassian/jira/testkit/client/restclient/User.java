// Stand-in for the outside test-kit library: only the members this suite calls.
package com.atlassian.jira.testkit.client.restclient;

/** A user as the REST API shows it. */
public class User {
    public String name;
    public String key;
    public String displayName;
    public String emailAddress;
}
