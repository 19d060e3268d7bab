// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.plugin.issuenav.pageobjects.splitview;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import org.openqa.selenium.By;

import javax.inject.Inject;

/** The "Order by" control of a search: the sort field link, the direction toggle and the field picker. */
public class OrderByPanel {
    @Inject
    private PageElementFinder elementFinder;

    private PageElement panel() {
        return elementFinder.find(By.cssSelector(".order-by-options, .jql-order-by"));
    }

    private PageElement picker() {
        return elementFinder.find(By.id("order-by-options-multi-select"));
    }

    /** The sort field link's text, e.g. "Order by Summary". */
    public TimedQuery<String> getOrderByText() {
        return panel().find(By.cssSelector(".order-options")).timed().getText();
    }

    /** The sort direction, ASC or DESC. */
    public TimedQuery<String> getOrderByDirection() {
        return panel().find(By.cssSelector(".order-by")).timed().getAttribute("data-order");
    }

    /** Clicks the direction toggle, reversing the order. */
    public OrderByPanel clickOrderByText() {
        panel().find(By.cssSelector(".order-by")).click();
        return this;
    }

    public OrderByPanel openDropDown() {
        panel().find(By.cssSelector(".order-options")).click();
        Poller.waitUntilTrue(picker().timed().isVisible());
        return this;
    }

    public OrderByPanel typeSearchText(String text) {
        picker().find(By.tagName("input")).clear().type(text);
        return this;
    }

    public OrderByPanel selectOption(String option) {
        picker().find(By.xpath(".//li[normalize-space()='" + option + "']")).click();
        return this;
    }
}
