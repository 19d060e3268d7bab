// Page object (own code): a project's automation settings: its rules and the blueprint dialog that starts a new one.
package com.atlassian.servicedesk.agent.settings.automation;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

/**
 * Page object for one project's automation settings; every element lookup goes through page(),
 * which searches again on each call rather than holding on to an element.
 */
public class AutomationSettingsPage extends AbstractJiraPage {
    /**
     * Put into the URL path as given, so "SD" gives "/servicedesk/admin/SD/automation".
     */
    private final String projectKey;

    public AutomationSettingsPage(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getUrl() {
        return "/servicedesk/admin/" + projectKey + "/automation";
    }

    @Override
    public TimedCondition isAt() {
        // The page counts as loaded once the .automation-settings-page container exists, whether
        // or not it is visible yet.
        return page().timed().isPresent();
    }

    private PageElement page() {
        return elementFinder.find(By.cssSelector(".automation-settings-page"));
    }

    /**
     * Only visible close icons are clicked, so hidden flags are left alone and each click acts as
     * a user could; with no flags the loop does nothing.
     */
    public void closeAUIFlags() {
        for (PageElement close : elementFinder.findAll(By.cssSelector("#aui-flag-container .aui-flag .icon-close"))) {
            if (close.isVisible()) {
                close.click();
            }
        }
    }

    /**
     * The click must come first, because the bound dialog is the one this click opens.
     */
    public AutomationBlueprintDialog clickAddBlueprint() {
        page().find(By.cssSelector(".js-add-rule")).click();
        return pageBinder.bind(AutomationBlueprintDialog.class);
    }

    public boolean hasRule(String name) {
        // normalize-space trims the rule name's text and collapses runs of blanks, so "  My   rule
        // " on the page matches "My rule". Presence is checked at once, without waiting.
        return page().find(By.xpath(".//*[contains(@class,'automation-rule-name')][normalize-space(.)='" + name + "']")).isPresent();
    }
}
