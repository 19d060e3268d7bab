// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.beans;

/** A custom field as the backdoor lists it; id is customfield_{number}. */
public class CustomFieldResponse {
    public String id;
    public String name;
    public String type;
    public String searcher;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
