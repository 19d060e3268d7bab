package com.atlassian.servicedesk.test.utils;

import com.atlassian.jira.rest.client.api.IssueRestClient;
import com.atlassian.jira.rest.client.api.domain.Comment;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;
import com.atlassian.jira.rest.client.api.domain.input.TransitionInput;
import hallelujah.util.FlakyTestIssueCreatorProperties;
import scala.collection.JavaConverters;

/**
 * Files a flaky test as an issue, or, when an issue with the test's name exists, counts one more flaky run on it,
 * adds the description as a comment and reopens it if it was at the end status. Reuses the connection and the search
 * of hallelujah.test.FlakyTestIssueCreator.
 */
public class FlakyTestIssueCreator extends hallelujah.test.FlakyTestIssueCreator
{
    public FlakyTestIssueCreator(FlakyTestIssueCreatorProperties properties)
    {
        super(properties);
    }

    public FlakyTestIssueCreatorProperties getProperties()
    {
        return properties();
    }

    public void createOrUpdateFlakyTestIssue(String testName, String description)
    {
        FlakyTestIssueCreatorProperties p = properties();
        IssueRestClient issues = restClient().getIssueClient();
        scala.Option<Issue> found = findFirstFlakyTestIssue(testName);
        if (found.isEmpty())
        {
            IssueInputBuilder input = new IssueInputBuilder(p.projectKey(), p.issueTypeId(), testName);
            input.setDescription(description);
            input.setFieldValue("labels", JavaConverters.seqAsJavaList(p.flakyTestLabels()));
            input.setPriorityId(p.flakyIssuePriorityId());
            input.setFieldValue(p.flakyCountFieldId(), 1L);
            issues.createIssue(input.build()).claim();
            return;
        }
        Issue issue = found.get();
        double flakyCount = ((Number) issue.getField(p.flakyCountFieldId()).getValue()).doubleValue() + 1;
        issues.updateIssue(issue.getKey(), new IssueInputBuilder().setFieldValue(p.flakyCountFieldId(), flakyCount).build()).claim();
        issues.addComment(issue.getCommentsUri(), Comment.valueOf(description)).claim();
        if (p.endStatusName().equalsIgnoreCase(issue.getStatus().getName()))
        {
            issues.transition(issue, new TransitionInput(p.backToStartStatusTransitionId())).claim();
        }
    }
}
