// Page object (own code): the list of a project's queues in the agent view's navigation.
package com.atlassian.servicedesk.agent.queues;

import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;

import javax.inject.Inject;

public class QueuesList {
    @Inject
    private PageElementFinder elementFinder;

    @Inject
    private TraceContext traceContext;

    private PageElement list() {
        return elementFinder.find(By.cssSelector(".sd-queues-nav"));
    }

    public TextList getItems() {
        return TextList.of(list().findAll(By.cssSelector("li .sd-queue-name")));
    }

    public String getSelectedItem() {
        return list().find(By.cssSelector("li.selected .sd-queue-name")).getText().trim();
    }

    /** Selects the queue; after the tracer's checkpoint, waits until the queue has loaded. */
    public void selectItem(String name, io.atlassian.fugue.Option<Tracer> checkpoint) {
        select(name, checkpoint.getOrNull());
    }

    public void selectItem(String name, scala.Option<Tracer> checkpoint) {
        select(name, checkpoint.isDefined() ? checkpoint.get() : null);
    }

    private void select(String name, Tracer checkpoint) {
        list().find(By.xpath(".//li[.//*[normalize-space(.)='" + name + "']]//a")).click();
        if (checkpoint != null) {
            traceContext.waitFor(checkpoint, "sd.queue.loaded");
        }
    }
}
