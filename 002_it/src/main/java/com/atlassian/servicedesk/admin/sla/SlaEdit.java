// Page object (own code): the form that creates or edits an SLA metric: name, start/pause/stop conditions and goals.
package com.atlassian.servicedesk.admin.sla;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

/**
 * Fluent form editor. Condition and goal methods return an editor for chaining, and save() waits
 * for the form to close before binding the resulting SLA view.
 */
public class SlaEdit {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    private PageElement form() {
        return elementFinder.find(By.cssSelector("form.sd-sla-metric-form"));
    }

    @WaitUntil
    public void waitForForm() {
        Poller.waitUntilTrue(form().timed().isVisible());
    }

    public SlaEdit name(String name) {
        form().find(By.name("name")).clear().type(name);
        return this;
    }

    /**
     * Builds the selector from part and conditionId. For example, togglePauseCondition("7") clicks
     * .sd-sla-pause-conditions input[value='7']. A click flips the box, so calling twice restores
     * the original state.
     */
    private SlaEdit toggle(String part, String conditionId) {
        form().find(By.cssSelector(".sd-sla-" + part + "-conditions input[value='" + conditionId + "']")).click();
        return this;
    }

    public SlaEdit toggleStartCondition(String conditionId) {
        return toggle("start", conditionId);
    }

    public SlaEdit togglePauseCondition(String conditionId) {
        return toggle("pause", conditionId);
    }

    public SlaEdit toggleStopCondition(String conditionId) {
        return toggle("stop", conditionId);
    }

    public SlaEdit deleteGoals() {
        // The delete buttons are collected once before any click, and each of them is then clicked
        // in turn.
        for (PageElement delete : form().findAll(By.cssSelector(".sd-sla-goal .js-delete-goal"))) {
            delete.click();
        }
        return this;
    }

    public GoalEdit addGoal() {
        form().find(By.cssSelector(".js-add-goal")).click();
        // GoalEdit is an inner class, so it works on this editor's form() and returns to it after
        // saving.
        return new GoalEdit();
    }

    public SelectedSla save() {
        // The selector matches either a save button or a submit button.
        form().find(By.cssSelector(".js-save-metric, button[type='submit']")).click();
        Poller.waitUntilFalse(form().timed().isVisible());
        return pageBinder.bind(SelectedSla.class);
    }

    /** The row that adds a goal to the metric. */
    public class GoalEdit {
        /**
         * The new-goal row is found again on every call, never cached.
         */
        private PageElement row() {
            return form().find(By.cssSelector(".sd-sla-goal-new"));
        }

        public GoalEdit jql(String jql) {
            row().find(By.name("jql")).clear().type(jql);
            return this;
        }

        public GoalEdit goal(String goal) {
            row().find(By.name("goal")).clear().type(goal);
            return this;
        }

        public GoalEdit calendar(String calendar) {
            // The calendar option must match its whitespace-normalized text exactly.
            row().find(By.xpath(".//select[@name='calendar']/option[normalize-space(.)='" + calendar + "']")).select();
            return this;
        }

        public SlaEdit save() {
            row().find(By.cssSelector(".js-add-goal-submit")).click();
            // Returns the enclosing editor so the chain can continue with the metric.
            return SlaEdit.this;
        }
    }
}
