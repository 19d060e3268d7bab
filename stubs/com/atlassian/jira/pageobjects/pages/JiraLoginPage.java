// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.pages;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

/** The login form: fills in the credentials, submits, then binds the page the caller expects. */
public class JiraLoginPage extends AbstractJiraPage {
    public static final String SYSADMIN = "admin";

    @Override
    public String getUrl() {
        return "/login.jsp";
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.id("login-form-username")).timed().isPresent();
    }

    public <P extends Page> P login(String username, String password, Class<P> nextPage, Object... args) {
        elementFinder.find(By.id("login-form-username")).clear().type(username);
        elementFinder.find(By.id("login-form-password")).clear().type(password);
        elementFinder.find(By.id("login-form-submit")).click();
        return pageBinder.bind(nextPage, args);
    }

    public DashboardPage loginAndGoToHome(String username, String password) {
        return login(username, password, DashboardPage.class);
    }

    public DashboardPage loginAsSysadminAndGoToHome() {
        return loginAndGoToHome(SYSADMIN, SYSADMIN);
    }
}
