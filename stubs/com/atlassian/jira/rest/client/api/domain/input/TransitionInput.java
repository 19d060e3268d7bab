// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.api.domain.input;

/** The transition to take. */
public class TransitionInput {
    private final int id;

    public TransitionInput(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
