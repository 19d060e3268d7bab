// Page object (own code): the agent view's queues page: the list of queues, the selected queue and queue creation.
package com.atlassian.servicedesk.agent.queues;

import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.servicedesk.agent.AgentPage;
import org.openqa.selenium.By;

public class QueuesPage extends AgentPage {
    public QueuesPage(String projectKey) {
        super(projectKey, "queues");
    }

    public QueuesList getQueuesList() {
        // Each call binds a new QueuesList, which reads the page afresh when it is used.
        return pageBinder.bind(QueuesList.class);
    }

    public SelectedQueue getSelectedQueue() {
        return pageBinder.bind(SelectedQueue.class);
    }

    public EditQueueForm createQueue() {
        container().find(By.cssSelector(".js-create-queue")).click();
        // Binding runs EditQueueForm.waitForForm, so this returns only once the form is visible.
        return pageBinder.bind(EditQueueForm.class);
    }

    public String getError() {
        // Reads the first element matching either error class inside the container.
        return container().find(By.cssSelector(".aui-message-error, .sd-error")).getText().trim();
    }

    public boolean isQueueCountsVisible() {
        return container().find(By.cssSelector(".sd-queue-count")).isVisible();
    }

    public boolean isQueuesTableEmpty() {
        // True when the issue table has no body rows. This also holds when the table is not
        // rendered at all.
        return container().findAll(By.cssSelector(".sd-queue-issue-list tbody tr")).isEmpty();
    }

    public TimedCondition isChaperoneEnabled() {
        // The result is returned as a TimedCondition so the caller can wait on it. The lookup is
        // page-wide, not limited to container().
        return elementFinder.find(By.cssSelector(".sd-chaperone")).timed().isVisible();
    }
}
