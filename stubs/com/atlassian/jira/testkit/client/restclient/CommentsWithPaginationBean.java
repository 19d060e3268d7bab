// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import org.codehaus.jackson.annotate.JsonAutoDetect;

import java.util.List;

/** A page of comments: GET rest/api/2/issue/{key}/comment. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CommentsWithPaginationBean {
    private Integer total;
    private List<Comment> comments;

    public Integer getTotal() {
        return total;
    }

    public List<Comment> getComments() {
        return comments;
    }
}
