// Page object (own code): the navigation of a project's agent view: alert banner and dialog, help, customer portal, invite team, reports.
package com.atlassian.servicedesk.agent;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog;
import org.openqa.selenium.By;

import javax.inject.Inject;

/**
 * Bound through the page binder, which runs waitForNavigation first; each method that opens a
 * dialog clicks its trigger and then binds and returns that dialog's page object.
 */
public class AgentNavigation {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    private PageElement navigation() {
        // Either of the two containers satisfies the lookup.
        return elementFinder.find(By.cssSelector(".sd-agent-navigation, #sd-sidebar"));
    }

    @WaitUntil
    public void waitForNavigation() {
        Poller.waitUntilTrue(navigation().timed().isPresent());
    }

    public PageElement alertBanner() {
        // Searched across the whole document, not inside the navigation.
        return elementFinder.find(By.cssSelector(".sd-alert-banner"));
    }

    public AlertDialog openAlertDialog() {
        // Clicks the first link within the banner.
        alertBanner().find(By.tagName("a")).click();
        return pageBinder.bind(AlertDialog.class);
    }

    public PageElement toggleHelpButton() {
        return navigation().find(By.cssSelector(".sd-help-toggle"));
    }

    public CustomerPortalDialog openCustomerPortal() {
        navigation().find(By.cssSelector(".js-customer-portal-link")).click();
        return pageBinder.bind(CustomerPortalDialog.class);
    }

    public InviteTeamDialog getInviteTeamDialog() {
        // Only binds the dialog object; it clicks nothing, so the caller opens it with
        // InviteTeamDialog.open().
        return pageBinder.bind(InviteTeamDialog.class);
    }

    /**
     * The caller supplies the class to bind after the click; the link matches either an href
     * ending in /reports or the js class.
     */
    public <T> T goToReports(Class<T> pageClass) {
        navigation().find(By.cssSelector("a[href$='/reports'], .js-reports-link")).click();
        return pageBinder.bind(pageClass);
    }

    /** The dialog listing the project's configuration problems. */
    public static class AlertDialog extends FormDialog {
        public AlertDialog() {
            super("sd-alert-dialog");
        }

        public void clickDismissWarnings(String projectKey) {
            // The selector list matches the button for this project key or any dismiss button, so
            // the plain form still matches when no button carries the project attribute.
            submit(By.cssSelector(".js-dismiss-warnings[data-project-key='" + projectKey + "'], .js-dismiss-warnings"));
        }

        public void fixPermissions(String projectKey) {
            submit(By.cssSelector(".js-fix-permissions[data-project-key='" + projectKey + "'], .js-fix-permissions"));
        }
    }

    /** The dialog showing the project's customer portal in an iframe. */
    public static class CustomerPortalDialog extends FormDialog {
        public CustomerPortalDialog() {
            super("sd-customer-portal-dialog");
        }

        public String getIframeUrl() {
            // Returns the iframe's src attribute as written, unresolved.
            return find(By.tagName("iframe")).getAttribute("src");
        }
    }
}
