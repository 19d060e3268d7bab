// Page object (own code): the customer portal's login form, from which a customer logs in or asks for a new password.
package com.atlassian.servicedesk.portal;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

import java.util.List;

public class CustomerLoginPage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/servicedesk/customer/user/login";
    }

    @Override
    public TimedCondition isAt() {
        return form().timed().isPresent();
    }

    protected PageElement form() {
        return elementFinder.find(By.cssSelector("form.cv-login-form, #user-login"));
    }

    /** Logs in, staying wherever the server sends the browser. */
    public void loginWithoutDestination(String username, String password) {
        Poller.waitUntilTrue(form().timed().isVisible());
        form().find(By.name("os_username")).clear().type(username);
        form().find(By.name("os_password")).clear().type(password);
        form().find(By.cssSelector("input[type='submit'], button[type='submit']")).click();
    }

    /** Logs in and binds the page the server goes on to, constructed from the arguments. */
    public <T> T login(String username, String password, Class<T> pageClass, Object... args) {
        loginWithoutDestination(username, password);
        return pageBinder.bind(pageClass, args);
    }

    public <T> T login(String username, String password, Class<T> pageClass, List<?> args) {
        return login(username, password, pageClass, args.toArray());
    }

    public ForgotPasswordPage resetPassword() {
        form().find(By.cssSelector("a.js-forgot-password, a[href*='forgot-password']")).click();
        return pageBinder.bind(ForgotPasswordPage.class);
    }
}
