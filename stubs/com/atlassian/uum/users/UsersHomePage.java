// Stand-in for the outside library com.atlassian.uum: only the members this suite calls, working on Selenium.
package com.atlassian.uum.users;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;
import scala.collection.JavaConverters;
import scala.collection.Seq;

import java.util.Collections;
import java.util.List;

/** The user management list, filtered by user status and by application access. */
public class UsersHomePage extends AbstractJiraPage {
    private final List<String> statuses;
    private final List<String> applications;

    public UsersHomePage() {
        this.statuses = Collections.emptyList();
        this.applications = Collections.emptyList();
    }

    public UsersHomePage(Seq<String> statuses, Seq<String> applications) {
        this.statuses = JavaConverters.seqAsJavaList(statuses);
        this.applications = JavaConverters.seqAsJavaList(applications);
    }

    @Override
    public String getUrl() {
        StringBuilder url = new StringBuilder("/admin/users?");
        statuses.forEach(status -> url.append("status=").append(status).append('&'));
        applications.forEach(application -> url.append("application=").append(application).append('&'));
        return url.substring(0, url.length() - 1);
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.cssSelector(".users-list, #users-table")).timed().isPresent();
    }

    private PageElement row(String email) {
        return elementFinder.find(By.xpath("//tr[.//*[normalize-space()='" + email + "']]"));
    }

    /** Whether the user with the e-mail address is listed as a portal-only customer. */
    public boolean isUserRequestor(String email) {
        return row(email).find(By.cssSelector(".requestor, .customer-lozenge")).isPresent();
    }

    /** Opens the details of the customer listed with the e-mail address and display name. */
    public CustomerDetailsPage clickOnRequestor(String email, String displayName) {
        row(email).find(By.xpath(".//a[normalize-space()='" + displayName + "']")).click();
        return pageBinder.bind(CustomerDetailsPage.class);
    }

    /** The details of one customer: what the customer may use. */
    public static class CustomerDetailsPage extends AbstractJiraPage {
        @Override
        public String getUrl() {
            return "/admin/users/view";
        }

        public boolean isRestrictedPortalAccessEnabled() {
            return elementFinder.find(By.cssSelector(".portal-only-access, .restricted-portal-access")).isPresent();
        }

        public boolean isAppTableDisabled() {
            return elementFinder.find(By.cssSelector(".app-access-table")).hasClass("disabled");
        }

        public boolean isGroupButtonEnabled() {
            return elementFinder.find(By.cssSelector("button.add-group, .add-to-group")).isEnabled();
        }
    }
}
