// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

/** Issue comments: rest/api/2/issue/{key}/comment[/{id}]. */
public class CommentClient extends RestApiClient<CommentClient> {
    public CommentClient(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource comments(String issueKey) {
        return createResource().path("issue").path(issueKey).path("comment");
    }

    public Response<Comment> get(String issueKey, String commentId, String... expand) {
        WebResource resource = comments(issueKey).path(commentId);
        if (expand.length > 0) {
            resource = resource.queryParam("expand", String.join(",", expand));
        }
        return toResponse(json(resource).get(ClientResponse.class), Comment.class);
    }

    public Response<CommentsWithPaginationBean> getComments(String issueKey) {
        return toResponse(json(comments(issueKey)).get(ClientResponse.class), CommentsWithPaginationBean.class);
    }

    public Response<Comment> post(String issueKey, Comment comment) {
        return toResponse(json(comments(issueKey)).post(ClientResponse.class, comment), Comment.class);
    }

    public Response<Comment> put(String issueKey, Comment comment) {
        return toResponse(json(comments(issueKey).path(comment.id)).put(ClientResponse.class, comment), Comment.class);
    }
}
