// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import java.util.List;

/** A page of comments: GET rest/api/2/issue/{key}/comment. */
public class CommentsWithPaginationBean {
    private Integer startAt;
    private Integer maxResults;
    private Integer total;
    private List<Comment> comments;

    public Integer getStartAt() {
        return startAt;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public Integer getTotal() {
        return total;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setStartAt(Integer startAt) {
        this.startAt = startAt;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }
}
