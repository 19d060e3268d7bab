// Page object (own code): one WHEN, IF or THEN part of an automation rule: its statements and its detail panel.
package com.atlassian.servicedesk.agent.settings.automation.component;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;

import javax.inject.Inject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the element of one WHEN, IF or THEN part; the binder is kept only to bind the detail panel
 * that a click on this part opens.
 */
public class AutomationComponentSummary {
    private final PageBinder pageBinder;
    private final PageElement component;

    public AutomationComponentSummary(PageBinder pageBinder, PageElement component) {
        this.pageBinder = pageBinder;
        this.component = component;
    }

    public int getStatementCount() {
        // Counts every .automation-statement under this part at the moment of the call; it is 0
        // when the part has none.
        return component.findAll(By.cssSelector(".automation-statement")).size();
    }

    public List<String> getStatementNameList() {
        // Names come back in page order, one per statement that has a name element.
        return TextList.of(component.findAll(By.cssSelector(".automation-statement .automation-statement-name")));
    }

    /** Each statement's name with the value it is set to. */
    public Map<String, String> getStatementToValueMap() {
        // LinkedHashMap keeps page order. If two statements share a name, the later value replaces
        // the earlier one, but the key keeps its first position. Both name and value are trimmed.
        Map<String, String> values = new LinkedHashMap<>();
        for (PageElement statement : component.findAll(By.cssSelector(".automation-statement"))) {
            values.put(statement.find(By.cssSelector(".automation-statement-name")).getText().trim(),
                    statement.find(By.cssSelector(".automation-statement-value")).getText().trim());
        }
        return values;
    }

    public DetailPanel getDetailPanel() {
        // Clicking the part selects it and opens its panel. The panel is then looked up in the
        // whole page, not inside this part.
        component.click();
        return pageBinder.bind(DetailPanel.class);
    }

    /** The panel that adds and edits the statements of the selected part. */
    public static class DetailPanel {
        /**
         * Filled in by the page binder, so a DetailPanel must come from pageBinder.bind. Built
         * with new, this field stays null and the first panel() call throws NullPointerException.
         */
        @Inject
        private PageElementFinder elementFinder;

        private PageElement panel() {
            return elementFinder.find(By.cssSelector(".automation-detail-panel"));
        }

        /**
         * Waits for the panel, opens its add menu, then clicks the entry whose data-component-key
         * equals the key: add("comment") clicks [data-component-key='comment']. It returns this so
         * calls can chain.
         */
        private DetailPanel add(String component) {
            Poller.waitUntilTrue(panel().timed().isVisible());
            panel().find(By.cssSelector(".js-add-component")).click();
            panel().find(By.cssSelector("[data-component-key='" + component + "']")).click();
            return this;
        }

        public DetailPanel addIssueCommentedWhenHandler() {
            return add("issue-commented");
        }

        public DetailPanel addUserTypeIfCondition(String userType) {
            add("user-type");
            // The XPath union accepts two markups: an input placed before a label whose trimmed
            // text is the user type, or an input whose value is the user type. find takes the
            // first match in document order.
            panel().find(By.xpath(".//label[normalize-space(.)='" + userType + "']/preceding-sibling::input | .//input[@value='" + userType + "']")).click();
            return this;
        }

        public DetailPanel addCommentThenAction(String comment) {
            add("comment");
            // Works on the first textarea in the panel. clear() before type() replaces any earlier
            // text instead of appending to it.
            panel().find(By.tagName("textarea")).clear().type(comment);
            return this;
        }

        public DetailPanel editCommentThenAction(int index, String comment) {
            Poller.waitUntilTrue(panel().timed().isVisible());
            // The index is zero-based over the .automation-component elements in the panel, and
            // List.get throws IndexOutOfBoundsException outside that range. The text typed goes
            // into the first textarea of the panel after the click.
            panel().findAll(By.cssSelector(".automation-component")).get(index).click();
            panel().find(By.tagName("textarea")).clear().type(comment);
            return this;
        }

        public void closeDetailPanel() {
            panel().find(By.cssSelector(".js-close-detail-panel")).click();
            // Waits until the panel is hidden, so the next step does not act on a panel that is
            // still closing.
            Poller.waitUntilFalse(panel().timed().isVisible());
        }
    }
}
