// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects.jira.password;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

/** The administration page choosing how strong user passwords must be. */
public class JiraPasswordPolicySettingsPage extends AbstractJiraPage {
    public enum PasswordPolicySetting {
        DISABLED, BASIC, SECURE
    }

    @Override
    public String getUrl() {
        return "/secure/admin/PasswordPolicy!default.jspa";
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.id("password-policy-form")).timed().isPresent();
    }

    /** Chooses the policy and saves it. */
    public JiraPasswordPolicySettingsPage setPasswordPolicy(PasswordPolicySetting setting) {
        elementFinder.find(By.cssSelector("#password-policy-form input[type=radio][value='" + setting.name() + "']")).select();
        elementFinder.find(By.cssSelector("#password-policy-form input[type=submit], #password-policy-form button[type=submit]")).click();
        return pageBinder.bind(JiraPasswordPolicySettingsPage.class);
    }
}
