// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.BasicIssue;
import com.atlassian.jira.rest.client.api.domain.Comment;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import com.atlassian.jira.rest.client.api.domain.input.TransitionInput;

import java.net.URI;

/** Issues: rest/api/2/issue. */
public interface IssueRestClient {
    Promise<BasicIssue> createIssue(IssueInput issue);

    Promise<Void> updateIssue(String issueKey, IssueInput issue);

    Promise<Void> addComment(URI commentsUri, Comment comment);

    Promise<Void> transition(Issue issue, TransitionInput transition);
}
