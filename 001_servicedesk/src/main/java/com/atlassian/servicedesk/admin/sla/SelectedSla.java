// Page object (own code): the SLA metric the SLA administration shows: name and goals, edit and delete.
package com.atlassian.servicedesk.admin.sla;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads and acts on the SLA metric currently marked selected in the SLA administration. Every call
 * locates the metric again by the .sd-sla-metric.selected selector, so after a delete or a change
 * of selection it refers to whichever metric carries that class at that moment. Goals are read row
 * by row into GoalData with trimmed text. edit binds the SlaEdit form after clicking the metric's
 * edit link.
 */
public class SelectedSla {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    private PageElement metric() {
        return elementFinder.find(By.cssSelector(".sd-sla-metric.selected"));
    }

    public String getName() {
        return metric().find(By.cssSelector(".sd-sla-metric-name")).getText().trim();
    }

    public List<GoalData> getGoals() {
        return metric().findAll(By.cssSelector(".sd-sla-goal")).stream()
                .map(goal -> new GoalData(goal.find(By.cssSelector(".sd-goal-jql")).getText().trim(),
                        goal.find(By.cssSelector(".sd-goal-target")).getText().trim(),
                        goal.find(By.cssSelector(".sd-goal-calendar")).getText().trim()))
                .collect(Collectors.toList());
    }

    public SlaEdit edit() {
        metric().find(By.cssSelector(".js-edit-metric")).click();
        return pageBinder.bind(SlaEdit.class);
    }

    /** Deletes the metric; the page then selects another one. */
    public SelectedSla delete() {
        // The name must be read before the click, because afterwards the selected metric may
        // already be another one. It is what the wait below compares against.
        String name = getName();
        metric().find(By.cssSelector(".js-delete-metric")).click();
        elementFinder.find(By.cssSelector("#sd-delete-metric-dialog .js-confirm")).click();
        // Waits until the selected metric no longer contains the old name, which signals that the
        // deletion went through and the selection moved. The same object is returned, now reading
        // the newly selected metric.
        Poller.waitUntilFalse(metric().timed().hasText(name));
        return this;
    }
}
