// Page object (own code): the list of a project's queues in the agent view's navigation.
package com.atlassian.servicedesk.agent.queues;

import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.interactions.Actions;

import javax.inject.Inject;
import java.util.List;

public class QueuesList {
    @Inject
    private PageElementFinder elementFinder;

    @Inject
    private TraceContext traceContext;

    @Inject
    private WebDriver driver;

    private PageElement list() {
        return elementFinder.find(By.cssSelector(".sd-queues-nav"));
    }

    /**
     * Holds the queue names in the order the navigation lists them. The zero-based indexes of
     * getItems(int) refer to this order.
     */
    public TextList getItems() {
        return TextList.of(list().findAll(By.cssSelector("li .sd-queue-name")));
    }

    /** The text of the queue at the index. */
    public String getItems(int index) {
        return getItems().get(index);
    }

    public String getSelectedItem() {
        // Only the list item carrying the selected class is read.
        return list().find(By.cssSelector("li.selected .sd-queue-name")).getText().trim();
    }

    public QueuesList selectItem(String name) {
        select(name, null);
        return this;
    }

    /** Drags the queue below the last one. */
    public QueuesList moveToEnd(String name) {
        List<PageElement> items = list().findAll(By.cssSelector("li"));
        // The XPath matches the li that contains any descendant whose whitespace-normalised text
        // equals the name exactly. Partial names do not match.
        PageElement item = list().find(By.xpath(".//li[.//*[normalize-space(.)='" + name + "']]"));
        // The target is whatever li is last at call time. items.get(items.size() - 1) needs at
        // least one item in the list; on an empty list the index is -1.
        new Actions(driver).dragAndDrop(item.asWebElement(), items.get(items.size() - 1).asWebElement()).perform();
        return this;
    }

    /** Selects the queue; after the tracer's checkpoint, waits until the queue has loaded. */
    public void selectItem(String name, io.atlassian.fugue.Option<Tracer> checkpoint) {
        // getOrNull maps an empty fugue Option to null, which makes select skip the wait.
        select(name, checkpoint.getOrNull());
    }

    public void selectItem(String name, scala.Option<Tracer> checkpoint) {
        // Same as the fugue overload: an empty scala Option becomes null, so no wait happens.
        select(name, checkpoint.isDefined() ? checkpoint.get() : null);
    }

    /**
     * Shared by all three selectItem overloads. A null checkpoint means the method returns right
     * after the click without waiting for the queue to load.
     */
    private void select(String name, Tracer checkpoint) {
        list().find(By.xpath(".//li[.//*[normalize-space(.)='" + name + "']]//a")).click();
        if (checkpoint != null) {
            traceContext.waitFor(checkpoint, "sd.queue.loaded");
        }
    }
}
