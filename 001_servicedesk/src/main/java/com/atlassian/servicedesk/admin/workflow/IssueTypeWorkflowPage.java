// Page object (own code): a project's workflow for one issue type as its project admin edits it.
package com.atlassian.servicedesk.admin.workflow;

import org.openqa.selenium.By;

public class IssueTypeWorkflowPage extends SDWorkflowDesignerPage {
    private final String projectKey;
    private final String issueTypeId;

    public IssueTypeWorkflowPage(String projectKey, String issueTypeId, String workflowName, Boolean draft) {
        super(workflowName, draft);
        this.projectKey = projectKey;
        this.issueTypeId = issueTypeId;
    }

    @Override
    public String getUrl() {
        return "/plugins/servlet/project-config/" + projectKey + "/issuetypes/" + issueTypeId + "/workflow";
    }

    public void publish() {
        elementFinder.find(By.cssSelector(".js-publish-workflow")).click();
        openPublishDialog().submitAndGotoViewWorkflow();
    }
}
