// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

/** Who may see a comment, e.g. {"type": "role", "value": "Users"}. */
public class Visibility {
    public String type;
    public String value;

    public Visibility() {
    }

    public Visibility(String type, String value) {
        this.type = type;
        this.value = value;
    }
}
