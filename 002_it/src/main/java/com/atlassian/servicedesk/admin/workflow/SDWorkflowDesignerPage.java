// Page object (own code): the workflow designer of a workflow (its draft when asked), with the service desk's status and transition panels.
package com.atlassian.servicedesk.admin.workflow;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The draft flag picks between the draft and the live copy of the same workflow in the URL; status
 * and transition panels are bound only after the matching canvas element is clicked.
 */
public class SDWorkflowDesignerPage extends AbstractJiraPage {
    private final String workflowName;
    private final boolean draft;

    /**
     * draft must not be null, since it is unboxed into the primitive field.
     */
    public SDWorkflowDesignerPage(String workflowName, Boolean draft) {
        this.workflowName = workflowName;
        this.draft = draft;
    }

    @Override
    public String getUrl() {
        // Example: name "SD Workflow" with draft true gives
        // "...workflowMode=draft&workflowName=SD+Workflow", as URLEncoder turns spaces into '+'.
        return "/secure/admin/workflows/ViewWorkflowSteps.jspa?workflowMode=" + (draft ? "draft" : "live")
                + "&workflowName=" + URLEncoder.encode(workflowName, StandardCharsets.UTF_8);
    }

    @Override
    public TimedCondition isAt() {
        return canvas().timed().isVisible();
    }

    protected PageElement canvas() {
        // Matches either the element with id workflow-designer or any element with that class.
        return elementFinder.find(By.cssSelector("#workflow-designer, .workflow-designer"));
    }

    private void select(String css, String label) {
        canvas().find(By.xpath(".//*[contains(@class,'" + css + "')][normalize-space(.)='" + label + "' or .//*[normalize-space(.)='" + label + "']]")).click();
    }

    public WorkflowStatusPanel configureStatus(String status) {
        select("status", status);
        return pageBinder.bind(WorkflowStatusPanel.class);
    }

    public WorkflowTransitionPanel configureTransition(String fromStatus, String transition) {
        select("status", fromStatus);
        // The transition is still searched across the whole canvas by its label; the preceding
        // status click does not narrow that lookup.
        select("transition", transition);
        return pageBinder.bind(WorkflowTransitionPanel.class);
    }

    public PublishDialog openPublishDialog() {
        elementFinder.find(By.id("publish_draft_workflow")).click();
        // The dialog is constructed directly, not bound, so nothing waits here; disableBackup does
        // the waiting before it clicks.
        return new PublishDialog();
    }

    /** The dialog that publishes the draft. */
    public class PublishDialog {
        private PageElement dialog() {
            return elementFinder.find(By.id("publish-workflow-dialog"));
        }

        public PublishDialog disableBackup() {
            Poller.waitUntilTrue(dialog().timed().isVisible());
            dialog().find(By.cssSelector("input[name='enableBackup'][value='false']")).click();
            return this;
        }

        public void submitAndGotoViewWorkflow() {
            dialog().find(By.cssSelector("input[type='submit'], button[type='submit']")).click();
            // Returns once the dialog is hidden; it does not wait for the workflow view that
            // follows.
            Poller.waitUntilFalse(dialog().timed().isVisible());
        }
    }
}
