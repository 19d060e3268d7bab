// Page object (own code): the customer's profile page in the portal, its details and their edit form.
package com.atlassian.servicedesk.portal;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.servicedesk.pageobjects.Portals;
import com.atlassian.servicedesk.pageobjects.TextList;
import com.atlassian.servicedesk.portal.features.ChangePasswordDialog;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.Select;

import java.util.List;

public class ProfilePage extends AbstractJiraPage {
    /**
     * A null key means the profile URL that is not tied to any portal. Otherwise the profile path
     * is built under that portal's path.
     */
    private final String portalKey;

    public ProfilePage() {
        this(null);
    }

    public ProfilePage(String portalKey) {
        this.portalKey = portalKey;
    }

    @Override
    public String getUrl() {
        // For example, "hr" gives "/servicedesk/customer/hr/user/profile" and "3" gives
        // "/servicedesk/customer/portal/3/user/profile". An empty key is not null, so it goes
        // through Portals.path and gives "/servicedesk/customer/portals/user/profile".
        return portalKey == null ? "/servicedesk/customer/user/profile" : Portals.path(portalKey) + "/user/profile";
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.cssSelector(".cv-user-profile")).timed().isPresent();
    }

    private PageElement field(String name) {
        // The name completes the class; for example, "email" gives ".cv-user-profile
        // .js-profile-email". These elements show the saved details, not the inputs of the edit
        // form.
        return elementFinder.find(By.cssSelector(".cv-user-profile .js-profile-" + name));
    }

    public TextList getBreadcrumbItems() {
        return TextList.of(elementFinder.findAll(By.cssSelector(".cv-breadcrumbs li")));
    }

    public String getTitle() {
        return elementFinder.find(By.cssSelector(".cv-user-profile h1, .cv-page-title")).getText();
    }

    public String getName() {
        return field("name").getText();
    }

    public String getEmail() {
        return field("email").getText();
    }

    public String getTimezone() {
        return field("timezone").getText();
    }

    public String getLanguage() {
        return field("language").getText();
    }

    public String getLoginWith() {
        return logInWithLabel().getText();
    }

    public PageElement logInWithLabel() {
        // The login method is read from the same kind of profile field, "login", and is returned
        // as the element so a caller can check its state as well as its text.
        return field("login");
    }

    public String getAvatarId() {
        // The id is read from the avatar image's data-avatar-id attribute, not from its source
        // URL.
        return elementFinder.find(By.cssSelector(".cv-user-profile .aui-avatar img")).getAttribute("data-avatar-id");
    }

    public List<PageElement> getProfileActions() {
        return elementFinder.findAll(By.cssSelector(".cv-profile-actions a"));
    }

    public ProfilePage editProfile() {
        elementFinder.find(By.cssSelector(".js-edit-profile")).click();
        // Waiting for the form to show lets the set methods find their inputs straight away.
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector("form.cv-profile-form")).timed().isVisible());
        return this;
    }

    public ProfilePage editAccountDetails() {
        // An alias: it opens the same form as editProfile.
        return editProfile();
    }

    private ProfilePage input(String name, String value) {
        PageElement input = elementFinder.find(By.cssSelector("form.cv-profile-form [name='" + name + "']"));
        // A select element is set by its option value attribute, not by its visible text. Any
        // other input is cleared and then typed into. Either way it returns this so calls can be
        // chained.
        if ("select".equals(input.getTagName())) {
            new Select(input.asWebElement()).selectByValue(value);
        } else {
            input.clear().type(value);
        }
        return this;
    }

    public ProfilePage setName(String name) {
        return input("displayName", name);
    }

    public ProfilePage setEmail(String email) {
        return input("email", email);
    }

    public ProfilePage setRegion(String region) {
        return input("timezoneRegion", region);
    }

    public ProfilePage setTimezone(String zone) {
        PageElement select = elementFinder.find(By.cssSelector("form.cv-profile-form [name='timeZoneId']"));
        // Unlike input, this picks the first option whose visible text contains the given string,
        // so part of a label such as a city name is enough.
        select.find(By.xpath(".//option[contains(., '" + zone + "')]")).select();
        return this;
    }

    public ProfilePage setLanguage(String locale) {
        return input("locale", locale);
    }

    public ProfilePage setAvatar(String file) {
        // Typing a file path into the file input sets the file to be uploaded.
        elementFinder.find(By.cssSelector("form.cv-profile-form input[type='file']")).type(file);
        return this;
    }

    public ProfilePage save() {
        elementFinder.find(By.cssSelector("form.cv-profile-form button[type='submit']")).click();
        // The form closing confirms the save. If the form stays open, the poll times out.
        Poller.waitUntilFalse(elementFinder.find(By.cssSelector("form.cv-profile-form")).timed().isVisible());
        return this;
    }

    public ProfilePage saveAccount() {
        return save();
    }

    public boolean isProfileNotePresent() {
        return elementFinder.find(By.cssSelector(".cv-profile-note")).isPresent();
    }

    public boolean isEmailFieldReadOnly() {
        PageElement email = elementFinder.find(By.cssSelector("form.cv-profile-form [name='email']"));
        // A missing email input counts as read-only, as does an input with any non-null readonly
        // attribute.
        return !email.isPresent() || email.getAttribute("readonly") != null;
    }

    private void redirect(String link) {
        // For example, "change-password" gives ".js-aid-change-password". It only clicks and binds
        // no page, because the browser leaves the portal.
        elementFinder.find(By.cssSelector(".js-aid-" + link)).click();
    }

    public void atlassianIdChangePasswordRedirect() {
        redirect("change-password");
    }

    public void atlassianIdChangeNameRedirect() {
        redirect("change-name");
    }

    public void atlassianIdChangeAvatarRedirect() {
        redirect("change-avatar");
    }

    public ChangePasswordDialog changePassword() {
        elementFinder.find(By.cssSelector(".js-change-password")).click();
        // The dialog is bound only after the click, so binding waits for it to open.
        return pageBinder.bind(ChangePasswordDialog.class);
    }
}
