// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

/** A kind of issue link, e.g. Blocks. */
public class IssueLinkType {
    public Long id;
    public String name;
    public String inward;
    public String outward;
    public String self;
}
