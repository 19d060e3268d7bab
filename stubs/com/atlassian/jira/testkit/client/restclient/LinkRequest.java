// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.rest.api.issue.ResourceRef;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/** The body of POST rest/api/2/issueLink. */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class LinkRequest {
    public ResourceRef type;
    public ResourceRef inwardIssue;
    public ResourceRef outwardIssue;
    public Comment comment;

    public LinkRequest(ResourceRef type, ResourceRef inwardIssue, ResourceRef outwardIssue, Comment comment) {
        this.type = type;
        this.inwardIssue = inwardIssue;
        this.outwardIssue = outwardIssue;
        this.comment = comment;
    }
}
