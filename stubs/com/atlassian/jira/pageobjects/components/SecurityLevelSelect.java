// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.components;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

/** The comment visibility control: a drop-down trigger and its list of roles and groups. */
public class SecurityLevelSelect {
    private final PageElement container;

    public SecurityLevelSelect(PageElement container) {
        this.container = container;
    }

    public DropDown getSelect() {
        return new DropDown();
    }

    public class DropDown {
        private PageElement list() {
            return container.find(By.cssSelector(".aui-list, .aui-dropdown2, ul"));
        }

        public DropDown open() {
            if (!list().isVisible()) {
                container.find(By.cssSelector(".drop, .aui-dropdown2-trigger, button, a")).click();
            }
            Poller.waitUntilTrue("security level list did not open", list().timed().isVisible());
            return this;
        }

        /** Picks the option whose text or value equals the given one, ignoring case. */
        public void pickOption(String option) {
            for (PageElement item : list().findAll(By.cssSelector("li a, li"))) {
                if (option.equalsIgnoreCase(item.getText().trim()) || option.equalsIgnoreCase(item.getAttribute("data-value"))) {
                    item.click();
                    return;
                }
            }
            throw new IllegalArgumentException("No security level option " + option);
        }
    }
}
