// Page object (own code): the queue the agent view shows: its name, issues and edit form.
package com.atlassian.servicedesk.agent.queues;

import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;

import javax.inject.Inject;

public class SelectedQueue {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    @Inject
    private TraceContext traceContext;

    /**
     * Every lookup in this class, including the issue list, is scoped to this content element.
     */
    private PageElement queue() {
        return elementFinder.find(By.cssSelector(".sd-queue-content"));
    }

    public String getName() {
        return queue().find(By.cssSelector(".sd-queue-title")).getText().trim();
    }

    public TextList getIssueKeys() {
        // Keys are listed in the table's row order.
        return TextList.of(queue().findAll(By.cssSelector(".sd-queue-issue-list tbody tr .issuekey")));
    }

    public String getSummaryForKey(String issueKey) {
        // The row is found by its data-issue-key attribute, so the key must match that attribute
        // exactly, for example "SD-3".
        return queue().find(By.cssSelector(".sd-queue-issue-list tr[data-issue-key='" + issueKey + "'] .summary")).getText().trim();
    }

    public void waitForTableUpdate(Tracer checkpoint) {
        // Take the checkpoint before the change that refreshes the table. Only trace entries
        // logged after it end the wait.
        traceContext.waitFor(checkpoint, "sd.queue.table.updated");
    }

    public EditQueueForm edit() {
        queue().find(By.cssSelector(".js-edit-queue")).click();
        // Binding waits through EditQueueForm's @WaitUntil until the form is visible.
        return pageBinder.bind(EditQueueForm.class);
    }

    /** Opens the issue in the queue's issue view. */
    public QueueIssueView openIssue(String issueKey) {
        queue().find(By.cssSelector(".sd-queue-issue-list tr[data-issue-key='" + issueKey + "'] .issuekey a")).click();
        // Waits until the issue view's key field shows this key. The returned view then acts on
        // the newly opened issue, not one shown before.
        Poller.waitUntilTrue(elementFinder.find(By.id("key-val")).timed().hasText(issueKey));
        return new QueueIssueView();
    }

    /** An issue opened from the queue. */
    public class QueueIssueView {
        public void setSummary(String summary) {
            // Clicking the displayed summary switches it into its editable field.
            elementFinder.find(By.id("summary-val")).click();
            // The trailing newline submits the inline edit.
            elementFinder.find(By.id("summary")).clear().type(summary + "\n");
            // Returns once the displayed summary shows the new text.
            Poller.waitUntilTrue(elementFinder.find(By.id("summary-val")).timed().hasText(summary));
        }
    }
}
