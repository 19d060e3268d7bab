// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.pages.admin;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

/** The default field configuration, listing each field with its required/optional links. */
public class EditDefaultFieldConfigPage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/secure/admin/ViewIssueFields.jspa";
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.id("field_table")).timed().isPresent();
    }
}
