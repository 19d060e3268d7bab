// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.api.domain;

/** A comment to add to an issue. */
public class Comment {
    private final String body;

    private Comment(String body) {
        this.body = body;
    }

    public static Comment valueOf(String body) {
        return new Comment(body);
    }

    public String getBody() {
        return body;
    }
}
